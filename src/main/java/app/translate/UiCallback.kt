/*
 * A result callback that takes one of three paths chosen by type. Type 0 takes the set of
 * downloaded translation models, appends their language codes to the settings activity's list and
 * refreshes the adapter passed as target. Type 1 turns the same kind of set into a list of codes
 * and hands it to another ResultCallback. Any other type places a banner AdView, or a built-in
 * fallback view when the ad is null, into the host ViewGroup for the AdManager target. It then
 * reschedules the manager's initTask.
 */
package app.translate

import androidx.core.content.ContextCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import app.ui.AdManager
import app.wifidirect.ClickActionListener
import app.wifidirect.ItemAdapter
import com.google.android.gms.ads.AdView
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.MmsDetailActivity
import com.soltetix.messenger.translate.SettingsTranslationActivity
import i4.ResultCallback

internal class UiCallback(
    private val host: KeyEvent.Callback,
    private val target: Any?,
    private val type: Int
) : ResultCallback {
    override fun invoke(obj: Any?): Any? {
        when (type) {
            0 -> {
                // Unchecked cast: the caller must pass a Set of TranslateRemoteModel for this
                // type.
                val it = obj as Set<TranslateRemoteModel>
                val activity = host as SettingsTranslationActivity
                if (!activity.isFinishing) {
                    val arrayList = activity.languages
                    val names = ArrayList<String>(it.size)
                    for (remoteModel in it) {
                        names.add(remoteModel.language)
                    }
                    // Appends to the list without clearing it, so entries already present are
                    // kept.
                    arrayList.addAll(names)
                    (target as ItemAdapter).notifyDataSetChanged()
                }
                return Unit
            }

            1 -> {
                val it2 = obj as Set<TranslateRemoteModel>
                val activity2 = host
                // host must be a ComponentActivity here; the result is dropped once it is
                // finishing.
                if (!(activity2 as ComponentActivity).isFinishing) {
                    val arrayList2 = ArrayList<String>(it2.size)
                    for (remoteModel2 in it2) {
                        arrayList2.add(remoteModel2.language)
                    }
                    (target as ResultCallback).invoke(arrayList2)
                }
                return Unit
            }

            else -> {
                // A null ad means no loaded banner, which leads to the fallback layout below.
                val ad = obj as AdView?
                val viewGroup = host as ViewGroup
                val context = viewGroup.context
                val componentActivity = if (context is ComponentActivity) context else null
                if (componentActivity != null) {
                    // Only a resumed activity gets a banner; every other case falls through to the
                    // log line at the end.
                    if (componentActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        val adManager = target as AdManager
                        // A View can have only one parent, so a previous, different banner is
                        // detached from wherever it sits.
                        if (adManager.bannerView != ad) {
                            if (adManager.bannerView?.parent != null) {
                                val view = adManager.bannerView?.parent as? View
                                val name = view?.context?.javaClass?.simpleName
                                AppUtils.logDebug(
                                    "AdManager.showBannerAd",
                                    "Removing banner from $name"
                                )
                                (adManager.bannerView?.parent as? ViewGroup)?.removeView(adManager.bannerView)
                            }
                        }
                        adManager.bannerView = ad
                        // When the ad is already a child of this group, it is not re-added, logged
                        // or counted again.
                        if (ad != null && ad.parent != viewGroup) {
                            (ad.parent as? ViewGroup)?.removeView(ad)
                            ad.visibility = View.VISIBLE
                            AppUtils.logDebug(
                                "AdManager.showBannerAd",
                                "Attaching banner to " + viewGroup.context.javaClass.simpleName
                            )
                            AppUtils.logEvent(
                                adManager.app,
                                App.AnalyticsEvent.AdEvent,
                                "type",
                                "BannerShown"
                            )
                            // Slot 0's shown counter rises only when a banner is newly attached.
                            adManager.slotStats[0].shownCount++
                            viewGroup.addView(ad, -1, -2)
                        } else {
                            // The fallback view replaces all existing children of the group.
                            if (ad == null) {
                                AppUtils.logDebug(
                                    "AdManager.showBannerAd",
                                    "Attaching own banner to " + viewGroup.context.javaClass.simpleName
                                )
                                viewGroup.removeAllViews()
                                val inflate = LayoutInflater.from(viewGroup.getContext()).inflate(
                                    R.layout.message_translation_ad,
                                    viewGroup,
                                    false
                                )
                                // In MmsDetailActivity the fallback text is forced to white.
                                if (viewGroup.context is MmsDetailActivity) {
                                    (inflate.findViewById<View>(R.id.text) as TextView).setTextColor(
                                        ContextCompat.getColor(
                                            inflate.context,
                                            R.color.white
                                        )
                                    )
                                }
                                inflate.setOnClickListener(ClickActionListener(24, viewGroup, inflate))
                                viewGroup.addView(inflate, -1, -2)
                            }
                        }
                        adManager.mainHandler.let { handler ->
                            handler.removeCallbacks(adManager.initTask)
                            // The pending initTask is removed first so only one stays queued. It
                            // then runs 60 s after bannerLoadTime, but no sooner than 10 ms from
                            // now. For example, a banner loaded 20 s ago gives a 40000 ms delay;
                            // one loaded 90 s ago gives -30000, raised to 10.
                            handler.postDelayed(
                                adManager.initTask,
                                maxOf(
                                    adManager.bannerLoadTime + 60000 - System.currentTimeMillis(),
                                    10L
                                )
                            )
                        }
                        return Unit
                    }
                }
                // Reached when the host's context is not a ComponentActivity or the activity is
                // not resumed.
                AppUtils.logDebug("AdManager.showBannerAd", "Parent activity not resumed, ignoring")
                return Unit
            }
        }
    }
}
