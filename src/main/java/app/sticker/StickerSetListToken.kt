package app.sticker

import com.google.gson.reflect.TypeToken
import com.soltetix.messenger.sticker.StickerSet

/** Gson type of the sticker set list stored under "json". */
class StickerSetListToken : TypeToken<ArrayList<StickerSet>>()
