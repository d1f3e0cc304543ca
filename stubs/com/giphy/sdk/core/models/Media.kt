// Stand-in for the Giphy SDK model (com.giphy.sdk.core.models.Media): one GIF with its renditions
// (size in bytes and address of each).
package com.giphy.sdk.core.models

class Media(val images: Images) {
    class Images(
        val original: Image?,
        val downsizedSmall: Image?,
        val fixedHeight: Image?,
        val fixedHeightDownsampled: Image?
    )

    class Image(
        val gifUrl: String?,
        val gifSize: Int,
        val mp4Url: String?,
        val mp4Size: Int
    )
}
