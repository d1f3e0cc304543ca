// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui): the options the GIF picker is opened with.
package com.giphy.sdk.ui

import com.giphy.sdk.ui.drawables.ImageFormat
import com.giphy.sdk.ui.themes.GPHTheme

class GPHSettings {
    var theme: GPHTheme = GPHTheme.Automatic
    var mediaTypeConfig: Array<GPHContentType> = arrayOf(GPHContentType.gif)
    var imageFormat: ImageFormat = ImageFormat.GIF
}
