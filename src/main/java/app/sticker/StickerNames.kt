package app.sticker

// Names the sticker code also uses for these classes.
typealias StickerManager = StickerRepository
typealias StickerSetActivityCallback = StickerSetCallback
