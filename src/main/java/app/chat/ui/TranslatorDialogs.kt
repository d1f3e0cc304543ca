package app.chat.ui

import android.app.Activity
import app.translate.Translator

/** The translation error dialog (Translator.showErrorDialog), called on the failed translator. */
internal fun Translator.showErrorDialog(activity: Activity) = Translator.showErrorDialog(activity)
