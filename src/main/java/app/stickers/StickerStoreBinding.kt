package app.stickers

/** The sticker store's view binding under the package the span lookup imports it from. */
typealias StickerStoreBinding = app.databinding.StickerStoreBinding
