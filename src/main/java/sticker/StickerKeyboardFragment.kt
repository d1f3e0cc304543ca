package sticker

/** The sticker panel of the chat screens. */
typealias StickerKeyboardFragment = app.sticker.StickerTabsFragment
