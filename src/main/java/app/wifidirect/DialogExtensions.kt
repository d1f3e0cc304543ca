package app.wifidirect

import android.content.Intent
import android.os.Bundle
import app.actions.BaseActivity
import app.actions.Prefs
import app.chat.ui.ConversationAdapter
import app.db.message.Message2
import app.sticker.StickerRepository
import app.telegram.TelegramManager
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.ChatMenuFragment
import com.soltetix.messenger.main.ProfileActivity

// Members that DialogClickListener calls in another form than the classes declare them.

/** Whether the chat with address is marked (stored per address like the other chat flags). */
internal fun Prefs.isMarked(address: String): Boolean = prefs.getBoolean("chatMarked$address", false)

/** Marks or unmarks the chat; false removes the key, as for the other chat flags. */
internal fun Prefs.setMarked(address: String, marked: Boolean) {
    if (marked) prefs.edit().putBoolean("chatMarked$address", true).apply()
    else prefs.edit().remove("chatMarked$address").apply()
}

/** Closes the chat's menu panel (open is false); an open request leaves it as it is. */
internal fun ChatInputFragment.setMenuOpen(open: Boolean) {
    val chat = activity as? ChatActivity ?: return
    if (!open && chat.isPanelShown) chat.togglePanel()
}

internal fun ChatActivity.getMenuFragment(): ChatMenuFragment? = menuFragment

/** Refreshes the menu's buttons for the chat's state. */
internal fun ChatMenuFragment.update(activity: ChatActivity) {
    updateActionButton(activity)
    updateBlockButton(activity)
}

/** Whether messages are being selected. */
internal fun ConversationAdapter.isSelecting(): Boolean = hasSelectedMessages()

/** A conversation's title: the address it is with. */
internal val Message2.title: String? get() = address

internal fun BaseActivity.openConversation(extras: Bundle?, title: String) = openChat(extras, title)

/** Whether the free messages (the Telegram transport) are turned on. */
internal fun App.isProviderEnabled(): Boolean = prefs.isTelegramOn

/** The free-message transport: the Telegram client. */
internal fun App.getMessageProvider(): TelegramManager = telegram

internal fun TelegramManager.isInitialized(): Boolean = isConfigured

/** The free messages are off: the profile screen opens on their switch. */
internal fun BaseActivity.onProviderDisabled() {
    startActivity(Intent(this, ProfileActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_OPEN", "freeMessages"))
}

/** The sticker store's preferences and set list. */
internal fun App.getStickerPreferences(): StickerRepository = stickerManager
