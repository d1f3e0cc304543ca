package callback

/** A task without an argument, run in the background by App.runInBackground (ChatActionCallback). */
interface Invokable : () -> Any?
