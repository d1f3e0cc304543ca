// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui): the kinds of content the picker offers.
package com.giphy.sdk.ui

enum class GPHContentType {
    gif
}
