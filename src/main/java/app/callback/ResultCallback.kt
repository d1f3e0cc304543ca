package app.callback

/** The result callback under the name the chat and sticker code imports (see callbacks.ResultCallback). */
interface ResultCallback : callbacks.ResultCallback
