package binding

/** The field-by-field view holder of app.databinding, under the name the voice panel gives it. */
typealias EmojiTabsBinding = app.databinding.EmojiTabsBinding
