package databinding

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Views of layout fragment_conversations (ChatListFragment).
 */
class ConversationsBinding(val root: FrameLayout, val list: RecyclerView, val actionButton: FloatingActionButton)
