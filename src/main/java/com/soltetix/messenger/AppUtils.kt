/*
 * Static helpers used across the app: Logcat debug output, exception reporting to Firebase
 * Crashlytics with a locale key, analytics events built from key/value strings, and a short
 * persistent log kept in the app's preferences. Most helpers reach app state through getApp, which
 * casts the application context to App.
 */
package com.soltetix.messenger

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {
    @JvmStatic
    fun getApp(context: Context) = context.applicationContext as App

    /** Makes sure Firebase, which logException reports to, is set up in this process. */
    @JvmStatic
    fun init(context: Context) {
        FirebaseApp.initializeApp(context)
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        Log.d("xxx$tag", msg)
    }

    @JvmStatic
    fun logException(tag: String, th: Throwable) {
        Log.w("xxx$tag", "", th)
        try {
            // A failure while setting the locale key (such as "en-US") is swallowed, so the
            // exception below is still recorded.
            FirebaseCrashlytics.getInstance().setCustomKey("locale", "${Locale.getDefault().language}-${Locale.getDefault().country}")
        } catch (e: Throwable) {
        }
        FirebaseCrashlytics.getInstance().recordException(th)
    }

    @JvmStatic
    fun logEvent(context: Context, event: App.AnalyticsEvent, vararg extras: String) = logEventWithParams(context, event.name, *extras)

    // params are key/value pairs
    @JvmStatic
    fun logEventWithParams(context: Context, eventName: String, vararg params: String) {
        val bundle = Bundle()
        // Reads params in pairs. For ("a","1","b","2"), i is 0 and then 2, storing a=1 and b=2. An
        // odd count fails when it reads the last key's missing value.
        for (i in 0..params.size - 1 step 2) {
            bundle.putString(params[i], params[i + 1])
        }
        getApp(context).analytics?.logEvent(eventName, bundle)
    }

    @JvmStatic
    fun logPersistent(context: Context, msg: String) {
        logDebug("App.logPersistent", msg)
        val logs = getApp(context).prefs.logs
        logs.add("${SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT).format(Date())}: $msg")
        // Keeps only the newest 20 entries by dropping from the front, then saves the whole list
        // as JSON under "logs".
        while (logs.size > 20) logs.removeAt(0)
        getApp(context).prefs.prefs.edit().putString("logs", Gson().toJson(logs)).apply()
    }

    @JvmStatic
    val isRocketCalculatorEnabled: Boolean
        get() = "rocketCalculatorPlus".contains("Calculator", false)
}
