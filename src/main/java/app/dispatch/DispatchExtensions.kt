package app.dispatch

import app.secretchat.SecretChatDeleteScheduler
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment

/** The chat's input (ChatActivity.chatInputFragment) in getter form. */
internal fun ChatActivity.getChatInputFragment(): ChatInputFragment? = chatInputFragment

/** A secret chat keeps its own plain background: no video wallpaper plays behind it. */
internal fun SecretChatDeleteScheduler.isVideoWallpaper(chatId: Long): Boolean = isSecretChat(chatId)

/** A font request's result: the loaded typeface, or a load failure when there is none. */
internal fun androidx.core.content.res.ResourcesCompat.FontCallback.onFontRetrieved(typeface: android.graphics.Typeface?) {
    if (typeface != null) onFontRetrieved(typeface)
    else onFontRetrievalFailed(androidx.core.provider.FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR)
}
