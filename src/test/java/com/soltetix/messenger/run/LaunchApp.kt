package com.soltetix.messenger.run

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the program the way its user does, with Robolectric as the Android host: the launcher activity of
 * the manifest (with -Dapp.link=URI as its data, or -Dapp.activity=CLASS instead, with the link, if any, as its
 * data), then every activity the program starts. Each screen's view tree is printed and a PNG written to -Dapp.screens (default target/screens).
 * -Dapp.actions="tap:ID;type:ID=text;tab:ID=N;item:ID=N;back;wait:MS" acts on the screen in front, ID being a
 * view id name (tab:ID=N taps the N-th tab, from 0, of a TabLayout; item:ID=N the N-th item, from 0, of the
 * RecyclerView ID that is on screen).
 * -Dapp.drive signs in a local Google account and points the Drive backup at a local Drive (LocalDrive).
 * Not part of the normal test run:  mvn test -Dtest=LaunchApp [-Dapp.actions=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = File(System.getProperty("app.screens", "target/screens"))
    private var shots = 0
    private var lastDialog: Dialog? = null
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** Screens that a check (package allow-list, permissions) finished in onCreate: they run behind it. */
    private val behindCheck = HashSet<Activity>()

    @Test
    fun launch() {
        val link = System.getProperty("app.link")
        val named = System.getProperty("app.activity")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        val intent = when {
            named != null -> Intent().setClassName(app, named).setData(link?.let(Uri::parse))
            // as the program's own links (its notification's buttons): the launcher activity with the link as data
            link != null -> Intent().setComponent(launcher.component).setData(Uri.parse(link))
            else -> launcher
        }
        if (System.getProperty("app.drive") != null) {
            (app as com.soltetix.messenger.App).prefs.prefs.edit().putString("driveRootUrl", LocalDrive().rootUrl).apply()
            LocalGoogleSignIn.signIn(app)
        }
        open(intent)
        for (action in System.getProperty("app.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("== action $action")
            act(action)
            settle()
        }
    }

    private fun open(intent: Intent) {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) } ?: error("nothing handles $intent")
        println("== start ${component.flattenToShortString()} ${intent.dataString ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent.setComponent(component)).create()
        if (controller.get().isFinishing) behindCheck += controller.get()
        stack += controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        settle()
    }

    /** Runs what is due, follows started activities, prints and shoots what is in front. */
    private fun settle() {
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity ?: stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity }
        if (started != null && started.component?.packageName == app.packageName) {
            showFront() // the screen that starts the next one is shown too
            return open(started)
        }
        if (started != null) println("== leaves the program: $started")
        showFront()
    }

    /** The dialog or screen in front; finished screens leave the stack, the last one stays. */
    private fun showFront() {
        stack.removeAll { it.get().isFinishing && it.get() !in behindCheck && it !== stack.last() }
        val front = stack.last().get()
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            show("dialog", dialog.window!!.decorView)
        } else show(front.javaClass.simpleName + if (front.isFinishing) " (finishing)" else "", front.window.decorView)
    }

    private fun act(action: String) {
        val root = lastDialog?.takeIf { it.isShowing }?.window?.decorView ?: stack.last().get().window.decorView
        val verb = action.substringBefore(':')
        val arg = action.substringAfter(':', "")
        when (verb) {
            "tap" -> find(root, arg).performClick()
            "type" -> (find(root, arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "back" -> if (lastDialog?.isShowing == true) lastDialog!!.onBackPressed()
                else stack.last().get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    .also { stack.last().get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
                    // a screen behind a check can't tell its own finish apart: back leaves it
                    .also { if (stack.size > 1 && stack.last().get() in behindCheck) stack.removeAt(stack.size - 1) }
            "tab" -> ((find(root, arg.substringBefore('=')) as com.google.android.material.tabs.TabLayout)
                .getTabAt(arg.substringAfter('=').toInt()) ?: error("no tab $arg")).view.performClick()
            "item" -> ((onScreen(root, arg.substringBefore('=')) as RecyclerView).findViewHolderForAdapterPosition(arg.substringAfter('=').toInt())
                ?: error("no item $arg on screen")).itemView.performClick()
            "wait" -> ShadowLooper.idleMainLooper(arg.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            else -> error("unknown action $action")
        }
    }

    private fun find(root: View, name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return root.findViewById(id) ?: error("no view #$name on the screen in front")
    }

    /** The view [name] that is on screen: the pages of a ViewPager beside the shown one may hold the same id. */
    private fun onScreen(root: View, name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        fun all(v: View): List<View> = listOf(v).filter { it.id == id } + ((v as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
        return all(root).firstOrNull { it.getGlobalVisibleRect(Rect()) } ?: error("no view #$name on screen")
    }

    private fun show(title: String, root: View) {
        println("== screen $title")
        print(dump(root, 0))
        if (root.width <= 0 || root.height <= 0) return
        screens.mkdirs()
        val out = File(screens, "%02d-%s.png".format(++shots, title.substringBefore(' ')))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== png ${out.path}")
    }

    private fun dump(v: View, depth: Int): String {
        if (v.visibility == View.GONE) return ""
        val id = if (v.id != View.NO_ID) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val sb = StringBuilder("  ".repeat(depth) + v.javaClass.simpleName + id + text +
            (if (v.visibility == View.INVISIBLE) " (invisible)" else "") + "\n")
        if (v is ViewGroup) for (i in 0 until v.childCount) sb.append(dump(v.getChildAt(i), depth + 1))
        return sb.toString()
    }
}
