package stickers

/** The sticker set page under the name the purchase panel's listener casts to. */
typealias StickerSetsFragment = app.sticker.StickerSetFragment
