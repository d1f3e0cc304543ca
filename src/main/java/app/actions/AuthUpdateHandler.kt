/*
 * Acts as a ResultCallback whose behaviour is chosen by the kind given at construction. Most kinds
 * only cast the TDLib result and discard it, and kind 5 logs errors. Kinds 10 and the fallback
 * return a value instead of Unit: a parsed Uri or a null test. Kind 9 returns what close returns.
 */
package app.actions

import callbacks.ResultCallback
import android.net.Uri
import com.facebook.fresco.vito.source.ImageSourceProvider
import com.soltetix.messenger.AppUtils
import java.io.Closeable
import org.drinkless.tdlib.TdApi

class AuthUpdateHandler(val kind: Int) : ResultCallback {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val state = p1 as TdApi.Object

                // ignore
            }
            1 -> {
                val success = p1 as Boolean

                // ignore
            }
            2 -> {
                val state = p1 as TdApi.Object

                // ignore
            }
            3 -> {
                val state = p1 as TdApi.Object

                // ignore
            }
            4 -> {
                val result = p1 as TdApi.Object
            }
            5 -> {
                val response = p1 as TdApi.Object

                if (response is TdApi.Error) {
                    // Only a TdApi.Error is logged, with the response appended; successful
                    // responses are discarded.
                    AppUtils.logDebug("Telegram.onAuthorizationStateUpdate", "<- ERROR $response")
                }
            }
            6 -> {
                val state = p1 as TdApi.Object

                // ignore
            }
            7 -> {
                val result = p1 as TdApi.Object
            }
            8 -> {
                val result = p1 as TdApi.Object
            }
            9 -> {
                // close returns Unit, so this branch returns Unit like the others.
                return (p1 as Closeable).close()
            }
            10 -> {
                // The parsed Uri is returned; a null argument fails the String cast.
                return Uri.parse(p1 as String)
            }
            else -> {
                // Any unknown kind returns a Boolean telling whether the argument is null.
                return p1 == null
            }
        }

        return Unit
    }
}
