// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui.drawables): the rendition format the picker shows.
package com.giphy.sdk.ui.drawables

enum class ImageFormat {
    GIF
}
