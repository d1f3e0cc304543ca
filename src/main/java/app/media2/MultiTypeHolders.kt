package app.media2

import android.content.Context
import app.media.MultiTypeHolder

/** The highlight dialog, built with the argument names the confirm dialog gives. */
fun MultiTypeHolder(context: Context, iconId: Int, title: String, message: CharSequence): MultiTypeHolder =
    app.media.MultiTypeHolder(context, iconId, title, message)

/** The main button, set with the argument names the confirm dialog gives. */
fun MultiTypeHolder.setupButtonWithIcon(buttonText: String, icon: Int, listener: (() -> Any?)?) =
    setupButtonWithIcon(buttonText, icon, listener)
