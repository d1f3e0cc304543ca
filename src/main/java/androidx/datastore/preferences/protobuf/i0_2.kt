package androidx.datastore.preferences.protobuf

/** Shared static helpers under the name the code uses. */
object i0_2 {
    /** Rethrows errors that must never be swallowed (VM errors, thread death, linkage errors). */
    @JvmStatic
    fun o(error: Throwable) {
        when (error) {
            is VirtualMachineError -> throw error
            is ThreadDeath -> throw error
            is LinkageError -> throw error
        }
    }

    /** Reports an error that the caller goes on after (a failed close ...): it is logged. */
    @JvmStatic
    fun f(error: Throwable) {
        com.soltetix.messenger.AppUtils.logException("Error", error)
    }
}
