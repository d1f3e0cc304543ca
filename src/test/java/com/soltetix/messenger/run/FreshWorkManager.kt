package com.soltetix.messenger.run

import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import app.db.message.MessageDatabase
import com.google.android.gms.auth.api.signin.internal.Storage
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric creates a new App for each test in one JVM but keeps the libraries' statics, so
 * WorkManager would stay bound to the first test's App. A process starts without one: this clears
 * it before each test's App is created, and the App's first call makes one from its own configuration.
 * The same goes for the program's message store (MessageDatabase.instance), which the Provider takes
 * when it is created: left over, it would be the last test's database in the last test's data folder.
 * And for Play services' signed-in account, which its sign-in store keeps per process (both holders
 * are obfuscated statics of play-services-auth 21.4.0 / play-services-base 18.11.1). And for androidx
 * FileProvider's roots, which it keeps per authority: they would be the first test's app folders.
 */
class FreshWorkManager : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        MessageDatabase.instance = null
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.gms.auth.api.signin.internal.zbn"), "zbd", null)
        ReflectionHelpers.setStaticField(Storage::class.java, "zab", null)
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Crashlytics ends the process on an uncaught exception when no default handler came before it;
        // a device's runtime has one, the test JVM not. A library thread left from an ended test (WorkManager's
        // start-up check) must not end the whole run: it is printed instead.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught on " + thread.name); e.printStackTrace() }
    }
}
