package com.soltetix.messenger.run

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric creates a new App for each test in one JVM but keeps the libraries' statics, so the
 * LocalBroadcastManager would stay bound to the first test's App (and hand that App, not the
 * current one, to every receiver, with the receivers of earlier tests still registered). A process
 * starts without one: this clears it before each test's App is created.
 */
class FreshLocalBroadcasts : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
    }
}
