/*
 * A multi-role helper. Each instance acts as a Glide GIF encoder that writes the drawable's source
 * bytes to a file, as a pool factory that hands out empty lists, and as a menu presenter callback
 * that takes no action. Its static members turn files and strings into okio paths and filter out
 * .class paths. Other static helpers fetch downloaded translation models, show a language picker
 * dialog with recent languages first, and add or remove blur overlays in a view's parent.
 */
package app.ui.media

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuPresenter
import app.actions.DialogClickHandler
import app.backup.SettingsDialogClickListener
import app.backup.UploadListener
import app.listener.CallbackAdapter
import app.translate.Translator
import app.translate.UiCallback
import app.ui.BlurPromptLayout
import app.ui.GlobalLayoutDispatcher
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.util.ByteBufferUtil
import com.bumptech.glide.util.pool.FactoryPools
import okio.Path
import okio.Path.Companion.toPath
import java.io.File
import java.io.IOException
import com.soltetix.messenger.R

class MediaHelper(@JvmField val mode: Int) : ResourceEncoder<GifDrawable>, FactoryPools.Factory<Any>, MenuPresenter.Callback {

    /**
     * 64 is PackageManager.GET_SIGNATURES. An unknown package throws NameNotFoundException, and
     * the returned array can be null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? = packageManager.getPackageInfo(packageName, 64).signatures

    companion object {

        @JvmStatic
        fun fromFile(file: File): Path {
            return fromString(file.toString(), false)
        }

        @JvmStatic
        fun fromString(s: String, normalize: Boolean): Path {
            return s.toPath(normalize)
        }

        /**
         * The check ignores case, so both "A.class" and "B.CLASS" return false.
         */
        @JvmStatic
        fun isNotClassFile(path: Path): Boolean {
            return !path.name.endsWith(".class", true)
        }

        /**
         * Queries the translation models that are already downloaded.
         */
        @JvmStatic
        fun downloadTranslationModels(activity: ComponentActivity, callback: (Any?) -> Unit) {
            // The call is asynchronous and returns at once. Success reaches the callback through
            // the UI wrapper, and failure reaches it through the upload listener.
            RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener(CallbackAdapter(UiCallback(activity, callback, 1), 19))
                .addOnFailureListener(UploadListener(callback))
        }

        @JvmStatic
        fun showLanguagePicker(activity: Activity, titleResId: Int, currentLanguage: String?, recentLanguages: List<*>, callback: (Any?) -> Unit) {
            val languages = Translator.LANGUAGES
            val languageList = languages.toMutableList()

            // recentCount is the insertion point for the next pinned entry. The "original"
            // pseudo-language takes slot 0 only when a current language is given.
            var recentCount = 0
            if (currentLanguage != null) {
                val name = activity.getString(R.string.language_original)
                languageList.add(0, Pair("original", name))
                recentCount++
            }

            // Each recent code must be a String and is moved to the next pinned slot; codes
            // missing from LANGUAGES are skipped. For example, current "de" and recent
            // ["es","xx","fr"] give original, es, fr, then the rest.
            for (i in 0 until recentLanguages.size) {
                val code = recentLanguages[i] as String
                for (j in 0 until languages.size) {
                    if (languages[j].first == code) {
                        val recentEntry = languages[j]
                        languageList.remove(recentEntry)
                        languageList.add(recentCount++, recentEntry)
                        break
                    }
                }
            }

            // An entry with an empty code and label separates the pinned part from the full list,
            // and is added only when something was pinned.
            if (recentCount > 0) {
                languageList.add(recentCount, Pair("", ""))
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(titleResId)
            val names = ArrayList<String>(languageList.size)
            for (entry in languageList) {
                names.add(entry.second)
            }
            // The handler receives the same list the labels came from, so a tapped index maps to
            // its code, including "original" and the separator.
            builder.setItems(names.toTypedArray(), DialogClickHandler(2, callback, languageList))
            builder.setNegativeButton(R.string.action_cancel, SettingsDialogClickListener(callback, 3))
            builder.show()
        }

        @JvmStatic
        fun applyBlur(blurView: View) {
            val state = BlurPromptLayout.DEFAULT_STATE
            val parent = blurView.parent as ViewGroup
            // When the parent already holds a blur overlay, it is blurred again and reused, so
            // repeated calls do not stack overlays.
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (child is BlurPromptLayout) {
                    BlurPromptLayout.blurBackground(child)
                    return
                }
            }
            val overlay = BlurPromptLayout(blurView.context)
            overlay.expanded = true
            overlay.setupViews()
            overlay.contentView = blurView
            // -1 is MATCH_PARENT, so the overlay covers the parent, and the Z of 100 draws it
            // above siblings with lower elevation.
            parent.addView(overlay, ViewGroup.LayoutParams(-1, -1))
            overlay.translationZ = 100f
            BlurPromptLayout.blurBackground(overlay)
            val observer = GlobalLayoutDispatcher(overlay, 0)
            blurView.viewTreeObserver.addOnGlobalLayoutListener(observer)
        }

        @JvmStatic
        fun removeBlurViews(parent: ViewGroup) {
            // Looping from the end means each removal shifts only children already visited. For
            // example, [A, blur, blur] removes index 2, then 1, and keeps A.
            var i = parent.childCount - 1
            while (i >= 0) {
                if (parent.getChildAt(i) is BlurPromptLayout) {
                    parent.removeViewAt(i)
                }
                i--
            }
        }
    }

    private fun ignore(value: Any?) {}

    /**
     * Each pool miss gets a fresh empty list.
     */
    override fun create(): Any = ArrayList<Any?>()

    /**
     * SOURCE tells Glide that the cached bytes are the original GIF data, not a re-encoded
     * resource.
     */
    override fun getEncodeStrategy(options: Options): EncodeStrategy = EncodeStrategy.SOURCE

    override fun encode(data: Resource<GifDrawable>, file: File, options: Options): Boolean {
        val drawable = data.get()
        return try {
            ByteBufferUtil.toFile(drawable.buffer, file)
            true
        } catch (e: IOException) {
            // Level 5 is Log.WARN. The failure returns false, so Glide treats the cache write as
            // failed.
            if (Log.isLoggable("GifEncoder", 5)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
            false
        }
    }

    /**
     * Returning false leaves submenu handling to the menu itself.
     */
    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean = false

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}
}
