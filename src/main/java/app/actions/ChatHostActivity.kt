package app.actions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.tasks.TaskRunnable

/**
 * Screen with a message input and a panel under it. chatMode names what is open below the input:
 * 0 nothing, 1 the soft keyboard, 2 to 5 the panel fragment that createFragment makes for it.
 */
abstract class ChatHostActivity : BaseActivity() {
    /** What is open below the input (see above). */
    @JvmField var currentPanel = 0
    var chatMode: Int
        get() = currentPanel
        set(value) {
            currentPanel = value
        }
    var messageInput: EditText? = null
    var keyboardContainer: FrameLayout? = null
    private val panels = HashMap<Int, Fragment>()

    /** The view that takes the typed message (the window itself until the input is set). */
    fun inputField(): View = messageInput ?: window.decorView

    /** Panel fragment for a mode, made on first use. */
    open fun createFragment(tabPosition: Int): Fragment? = null

    /** Refreshes the input bar after the mode changed. */
    open fun updateAttachmentMenu(tabPosition: Int) {}

    open fun onPickerClosed() {}

    open fun closeChat() {
        finish()
    }

    /** What is open below the input (chatMode); setPanelState opens another, 0 closes it. */
    val panelState: Int get() = chatMode

    fun setPanelState(mode: Int) = showPanel(mode)

    fun fragmentAt(mode: Int): Fragment? = getFragment(mode)

    fun getFragment(mode: Int): Fragment? {
        return panels[mode] ?: supportFragmentManager.findFragmentByTag("panel$mode")
    }

    /** Opens what belongs to mode, closing the keyboard or the panel that was open before. */
    fun showPanel(mode: Int) {
        chatMode = mode
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val input = messageInput
        val container = keyboardContainer
        if (mode == 1 && input != null) {
            input.requestFocus()
            imm.showSoftInput(input, 0)
            // The keyboard height is read once the keyboard is up, to size the panels like it.
            input.postDelayed(TaskRunnable(this, 2), 500L)
        } else if (input != null) {
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        }
        if (container != null) {
            var fragment = getFragment(mode)
            if (fragment == null && mode >= 2) {
                fragment = createFragment(mode)
                if (fragment != null) panels[mode] = fragment
            }
            val transaction = supportFragmentManager.beginTransaction()
            for ((key, panel) in panels) {
                if (key != mode && panel.isAdded) transaction.hide(panel)
            }
            if (fragment != null && mode >= 2) {
                if (!fragment.isAdded) transaction.add(container.id, fragment, "panel$mode") else transaction.show(fragment)
                val height = app.prefs.prefs.getInt("keyboardHeight", 0)
                if (height > 0) container.layoutParams = container.layoutParams.apply { this.height = height }
                container.visibility = View.VISIBLE
            } else {
                container.visibility = View.GONE
            }
            transaction.commitAllowingStateLoss()
        }
        updateAttachmentMenu(mode)
    }

    /** A sheet opened over the keyboard (mode 1) gives the keyboard back when it closes. */
    open fun onDialogDismissed(mode: Int) {
        showPanel(mode)
    }

    // The mode and panel members above under the other names their callers use.
    val mode: Int get() = chatMode
    val panelMode: Int get() = chatMode
    fun setMode(mode: Int) = showPanel(mode)
    fun showPage(mode: Int) = showPanel(mode)
    fun setPage(mode: Int) = showPanel(mode)
    fun findFragment(mode: Int) = getFragment(mode)
    fun getPanelFragment(mode: Int) = getFragment(mode)

    /** Redraws the input bar for the open panel, e.g. when a voice recording starts or stops. */
    fun refreshPanel(mode: Int) = updateAttachmentMenu(mode)
}
