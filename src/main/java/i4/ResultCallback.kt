package i4

/** The result callback under the name the translation code imports (see callbacks.ResultCallback). */
interface ResultCallback : callbacks.ResultCallback
