package bindings

import android.view.View

/** Views of the emoji keyboard (emoji_tabs), set field by field by EmojiTabsFragment. */
class EmojiTabsBinding {
    var actionButton: View? = null
    var imageButton: View? = null
    var container: View? = null
    var progressBar: View? = null
    var tabs: View? = null
    var statusText: View? = null
    var pager: View? = null
    var divider: View? = null
}
