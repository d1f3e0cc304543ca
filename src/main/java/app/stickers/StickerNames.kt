package app.stickers

// The sticker classes under the package the download task imports them from.
typealias StickerManager = app.sticker.StickerRepository
typealias StickerUris = app.sticker.StickerImageUris
