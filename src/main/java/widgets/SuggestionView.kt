package widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The sticker suggestion shown in a chat; onSuggestion sends the picked sticker (set and index). */
class SuggestionView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var onSuggestion: ((Any?, Int) -> Any?)? = null
}
