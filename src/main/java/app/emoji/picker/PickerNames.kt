package app.emoji.picker

// Names the emoji keyboard's code also uses for these classes.
typealias EmojiKeyboardFragment = EmojiTabsFragment
typealias EmojiPagerAdapter = MultiPageAdapter
typealias EmojiTabsClickListener = DeleteKeyClickListener
typealias EmojiDownloadState = EditTextInputConnection
typealias ItemViewHolder = AppComponent
