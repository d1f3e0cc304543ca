package dialogs

import android.app.Activity
import com.soltetix.messenger.App

/** The prompt that turns on the free messages (the Telegram transport): the app and the screen it is shown on. */
class ProviderPrompt(val app: App, val activity: Activity)
