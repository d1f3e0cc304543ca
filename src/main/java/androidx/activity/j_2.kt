package androidx.activity

/**
 * ComponentActivity's report-fully-drawn step under its shrunk name (library code, TaskRunnable's
 * last kind): [b] is the pending report, run once and then cleared.
 */
class j_2(@JvmField var b: Runnable?)
