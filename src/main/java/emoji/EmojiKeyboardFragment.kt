package emoji

/** The emoji panel of the chat screens. */
typealias EmojiKeyboardFragment = app.emoji.picker.EmojiTabsFragment
