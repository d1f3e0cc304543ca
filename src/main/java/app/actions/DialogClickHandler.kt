/*
 * Serves as one dialog click listener whose action is chosen by kind, with item and path holding
 * kind-specific objects that are cast only when a click arrives. Kind 0 opens a mail chooser
 * reporting a failed premium purchase with device details, and kind 1 swaps the button for a
 * progress bar and sends a TdApi.RegisterUser request built from the typed names. Any other kind
 * dismisses the dialog and passes the clicked entry's first value to a callback. Passing the wrong
 * objects for a kind surfaces as a ClassCastException on click.
 */
package app.actions

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import app.media.RegisterViews
import bindings.PairBinding
import app.util.ContextUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.premium.PremiumActivity.Companion.PurchaseValidatorResponse
import com.soltetix.messenger.telegram.RegisterActivity
import org.drinkless.tdlib.TdApi
import java.util.ArrayList
import java.util.Locale

/**
 * kind 0 expects a BaseActivity in item and a PurchaseValidatorResponse in path. kind 1 expects
 * the PairBinding and the RegisterActivity. Any other kind expects a (CharSequence?) -> Unit and a
 * list of pairs indexed by the clicked position.
 */
class DialogClickHandler(private val kind: Int, private val item: Any?, private val path: Any?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (this.kind) {
            0 -> {
                // Opens a mail chooser to report a failed premium purchase
                val intent = Intent("android.intent.action.SENDTO")
                intent.setData(Uri.parse("mailto:"))
                val context = ContextUtils.appContext
                // The EMAIL extra is put as a String array, which is the form mail apps read for
                // recipients.
                val recipients: Array<String> = arrayOf(context.getString(R.string.developer_email))
                intent.putExtra("android.intent.extra.EMAIL", recipients)
                intent.putExtra("android.intent.extra.SUBJECT", "Premium purchase failed")
                val msg = (this.path as PurchaseValidatorResponse).msg
                val activity = this.item as BaseActivity
                // The body is the validator message followed by a blank line, the app name, fixed
                // version text, Android release, API level and the default locale's display name.
                intent.putExtra("android.intent.extra.TEXT", msg + "\r\n\r\nSent from " + activity.getString(R.string.app_name) + " v3.26.2/231 Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT + " " + Locale.getDefault().getDisplayName())
                val chooser = Intent.createChooser(intent, activity.getString(R.string.send_email_chooser))
                // Started through the BaseActivity's startActivityTimed with null as the second
                // argument.
                activity.startActivityTimed(chooser, null)
            }
            1 -> {
                // Visibility 4 is View.INVISIBLE and 0 is View.VISIBLE, so the button keeps its
                // layout space while the progress bar shows.
                val views = this.item as PairBinding
                (views.button as Button).setVisibility(4)
                (views.progress as ProgressBar).setVisibility(0)
                val activity = this.path as RegisterActivity
                val request = TdApi.RegisterUser((views.firstName as EditText).getText().toString(), (views.lastName as EditText).getText().toString(), true)
                // The button and progress bar are not restored here; the reply is delivered to
                // ActionHandler(activity, 18).
                activity.app.telegram.send(request, ActionHandler(activity, 18))
                AppUtils.logEvent(activity, App.AnalyticsEvent.TelegramEnteredName)
            }
            else -> {
                // The dialog must be non-null for this kind, since !! throws otherwise.
                dialog!!.dismiss()
                // which is the clicked position and indexes the list directly, so the list order
                // must match the dialog items.
                val entry = (this.path as ArrayList<*>).get(which) as Pair<*, *>
                val name = entry.first as CharSequence
                // An empty first value becomes null, so ("", x) delivers null to the callback
                // while ("Work", x) delivers "Work".
                val selected: CharSequence? = if (name.length != 0) name else null

                (this.item as (CharSequence?) -> Unit).invoke(selected)
            }
        }
    }
}
