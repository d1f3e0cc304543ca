// The project's own view binding, one class shared by three screens (the AirMsg chat, the
// calculator lock and the recipient input). Each constructor takes one screen's views; the fields
// a to i hold them as that screen reads them.
package app.databinding

import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class SharedViewBinding private constructor(@JvmField val root: ConstraintLayout) {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var f: Any? = null
    @JvmField var g: Any? = null
    @JvmField var h: Any? = null
    @JvmField var i: Any? = null

    val rootLayout: ConstraintLayout get() = root

    /** AirMsg chat (activity_airmsg_chat). */
    constructor(
        root: ConstraintLayout, reconnectButton: Button, background: ConstraintLayout, keyboardFrame: FrameLayout,
        offlinePanel: LinearLayout, statusText: TextView, toolbar: Toolbar
    ) : this(root) {
        a = root
        b = reconnectButton
        c = statusText
        d = background
        f = keyboardFrame
        g = offlinePanel
        i = toolbar
    }

    /** Calculator lock screen. */
    constructor(
        root: ConstraintLayout, adContainer: FrameLayout, keys: RecyclerView, camera: SurfaceView, statusText: TextView,
        codeInput: EditText, title: TextView
    ) : this(root) {
        a = root
        b = adContainer
        c = statusText
        d = keys
        f = camera
        g = codeInput
        i = title
    }

    /** Recipient input screen. */
    constructor(
        root: ConstraintLayout, container: FrameLayout, clearButton: ImageButton, dialpadButton: ImageButton,
        keyboardButton: ImageButton, input: EditText, fragmentContainer: FrameLayout, inputLine: View
    ) : this(root) {
        a = container
        c = clearButton
        d = keyboardButton
        f = dialpadButton
        g = input
        h = fragmentContainer
        i = inputLine
    }
}
