package com.soltetix.messenger.translate

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.translate.Translator
import com.google.mlkit.nl.translate.Models
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Translation: the flow from the identified language to the translated text, and the model settings. */
@RunWith(RobolectricTestRunner::class)
class TranslateTest {

    /** Runs the main looper (where ML Kit's tasks answer) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Picks [name] in the language picker that is showing. */
    private fun pick(name: String) {
        waitFor("the language picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView?.adapter != null }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.performItemClick(null, position, 0)
    }

    private fun translate(text: String, vararg picks: String): Translator {
        // The chat screens finish behind the package check, and the flow stops for a finishing
        // screen; a plain activity hosts it here.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var result: Translator? = null
        Translator(text).detectSourceLanguage(host) { result = it }
        picks.forEach(::pick)
        // German is not downloaded yet: the prompt's button downloads it.
        waitFor("the download prompt") { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.button3) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button3).performClick()
        waitFor("the translation") { result != null }
        return result!!
    }

    @Test
    fun typedTextIsIdentifiedTheModelDownloadedAndTheTextTranslated() {
        val text = "Good morning my friend, how are you today? I hope that you have a wonderful day."
        val done = translate(text, "Deutsche")
        assertEquals("en", done.sourceLang)
        assertEquals("de", done.targetLang)
        // The stand-in's translation gives the text back unchanged.
        assertEquals(text, done.translatedText)
    }

    @Test
    fun anUnidentifiedLanguageIsPickedByTheUser() {
        val done = translate("123 456 789", "English", "Deutsche")
        assertEquals("en", done.sourceLang)
        assertEquals("123 456 789", done.translatedText)
    }

    @Test
    fun settingsTurnTranslationOffAndOnAndDownloadAModel() {
        val settings = Robolectric.buildActivity(SettingsTranslationActivity::class.java).setup().get()
        val prefs = (RuntimeEnvironment.getApplication() as App).prefs.prefs
        settings.binding.switchCompat.performClick()
        assertFalse(prefs.getBoolean("translate", true))
        settings.binding.switchCompat.performClick()
        assertTrue(prefs.getBoolean("translate", true)) // on is the default: the key is removed

        val list = settings.binding.recyclerView
        waitFor("the language list") { list.findViewHolderForAdapterPosition(3) != null }
        assertEquals("български", list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<android.widget.TextView>(R.id.line_1).text)
        list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.check_image).performClick()
        waitFor("the download") { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(Models.modelFile("bg").exists())
    }
}
