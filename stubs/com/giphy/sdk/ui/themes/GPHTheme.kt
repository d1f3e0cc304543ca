// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui.themes): the picker's colour themes.
package com.giphy.sdk.ui.themes

enum class GPHTheme {
    Light, Dark, Automatic
}
