/*
 * Makes an EditText that tells input methods it accepts images and wraps its input connection so
 * committed content goes through a CallbackAdapter. It also lets imeListener intercept keys before
 * the input method handles them.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import app.listener.CallbackAdapter

class ImeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    companion object {
        const val NO_FLAGS = 0
    }

    var imeListener: ((Int, KeyEvent?) -> Boolean)? = null
    var richContentListener: ((Uri) -> Unit)? = null

    /** Content an input method committed (an image ...) goes to richContentListener as its Uri. */
    val contentListener: ((androidx.core.view.inputmethod.InputContentInfoCompat) -> Unit)?
        get() = richContentListener?.let { listener -> { info -> listener(info.contentUri) } }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
        // Declares every image MIME type as accepted, so keyboards may offer to insert images into
        // this field.
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/*"))
        val callback = CallbackAdapter(this, 23)
        val ic = super.onCreateInputConnection(editorInfo)
        // Returns null when the base class gives no connection, since there is nothing to wrap.
        return if (ic != null)
            InputConnectionCompat.createWrapper(
                ic, editorInfo, callback
            ) else null
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // When imeListener is set, its result decides alone; the default handling runs only when
        // imeListener is null.
        return imeListener?.invoke(keyCode, event) ?: super.onKeyPreIme(keyCode, event)
    }

}
