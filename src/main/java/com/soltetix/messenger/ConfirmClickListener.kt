package com.soltetix.messenger

/** The confirm buttons of dialogs, handled by kind in DialogClickHandler (kind 1: register the Telegram user). */
typealias ConfirmClickListener = app.actions.DialogClickHandler
