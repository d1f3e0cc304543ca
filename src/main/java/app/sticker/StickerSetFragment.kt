/*
 * Shows one sticker set, chosen by the "setId" Long argument, either as a four-column grid of its
 * stickers or, while the set is locked, as a download panel with preview, name, price and a
 * button. onCreateView inflates the layout and builds the binding. onViewCreated sets the grid's
 * layout manager and fills the panel. refreshSetState runs from onActivityCreated and again on
 * every onResume; it picks which of the two views is visible and attaches the adapter once the set
 * is unlocked. The binding is shared state: it is null before onCreateView and after
 * onDestroyView, and both methods that read it return early then.
 */
package app.sticker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ActivityBinding
import app.util2.AppUtils as ProgressDrawables
import app.emoji.EmojiListBinding
import app.view.ViewFinder
import app.wifidirect.DialogClickListener
import com.bumptech.glide.Glide
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.DailyGiftSet
import com.soltetix.messenger.sticker.StickerSet

class StickerSetFragment : Fragment() {
    var binding: ActivityBinding? = null
    fun refreshSetState() {
        // Returns without doing anything when no view exists, because the binding is null.
        val binding: ActivityBinding = this.binding ?: return
        val context: Context = (binding.root as ConstraintLayout).getContext()
        val manager: StickerManager =
            AppUtils.getApp(context).stickerManager
        // A missing arguments bundle throws. A missing "setId" key is read by getLong as 0. If
        // findStickerSet returns null, no view is changed.
        val arg: Bundle = getArguments()
            ?: throw RuntimeException("setId argument not supplied to StickerSetFragment")
        val stickerSet: StickerSet? = manager.findStickerSet(arg.getLong("setId"))
        if (stickerSet != null) {
            val unlocked: Boolean = manager.isUnlocked(stickerSet)
            val recyclerView: RecyclerView = binding.recyclerView as RecyclerView
            // Exactly one of the grid and the download panel is visible: an unlocked set shows the
            // grid, and a locked set shows the panel.
            recyclerView.setVisibility(if (unlocked) View.VISIBLE else View.GONE)
            val emojiBinding: EmojiListBinding = binding.emojiBinding as EmojiListBinding
            (emojiBinding.root as ConstraintLayout).setVisibility(if (unlocked) View.GONE else View.VISIBLE)
            if (unlocked) {
                // A new adapter is set on every call, so a set unlocked since the last call gets
                // its grid at the next onResume.
                recyclerView.setAdapter(StickerAdapter(stickerSet, manager))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshSetState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val parent = getLayoutInflater().inflate(R.layout.sticker_set, container, false)
        // id of the child view that is looked up next, reported when it is missing
        var missingId = R.id.recyclerView
        val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, parent) as RecyclerView?
        if (recyclerView != null) {
            // missingId is moved on before the second lookup, so the exception below names the
            // view that was not found.
            missingId = R.id.viewEmojiDownload
            val emojiView = ViewFinder.findChildViewById(R.id.viewEmojiDownload, parent)
            if (emojiView != null) {
                val emojiBinding = EmojiListBinding.bind(emojiView)
                val layout = parent as ConstraintLayout
                binding = ActivityBinding(layout, 10, recyclerView, emojiBinding)
                return layout
            }
        }
        // Reached only when a required child view is absent; the id is turned into its resource
        // name for the message.
        val resourceName = parent.getResources().getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Cleared so the fragment holds no views once its view is destroyed; later calls to
        // refreshSetState return early.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        refreshSetState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context: Context = view.getContext()
        val binding: ActivityBinding = this.binding ?: return
        val manager: StickerManager =
            AppUtils.getApp(context).stickerManager
        val arg: Bundle = getArguments()
            ?: throw RuntimeException("setId argument not supplied to StickerSetFragment")
        val stickerSet: StickerSet? = manager.findStickerSet(arg.getLong("setId"))
        if (stickerSet != null) {
            // The layout manager is set here, which comes before refreshSetState attaches an
            // adapter from onActivityCreated.
            val layoutManager = GridLayoutManager(context, 4)
            (binding.recyclerView as RecyclerView).setLayoutManager(layoutManager)
            // A DailyGiftSet never gets its panel filled here, though refreshSetState still shows
            // the panel if that set is locked.
            if (stickerSet !is DailyGiftSet && !manager.isUnlocked(stickerSet)) { // user has not acquired the set yet
                val emojiBinding: EmojiListBinding = binding.emojiBinding as EmojiListBinding
                // The first sticker's medium image previews the set, with a progress drawable
                // shown until it loads; indexing 0 needs the set to hold at least one sticker.
                Glide.with(context).load((stickerSet.stickers[0] as StickerImageUris).mediumImageUri).placeholder(ProgressDrawables.createProgressDrawable(context)).into(emojiBinding.image as ImageView)
                (emojiBinding.title as TextView).setText(stickerSet.name)
                (emojiBinding.price as TextView).setText(if (stickerSet.price == 0) view.getContext().getString(R.string.free) else stickerSet.price.toString())
                (emojiBinding.progress as ProgressBar).setVisibility(View.GONE)
                (emojiBinding.button as Button).setOnClickListener(DialogClickListener(
                    this@StickerSetFragment,
                    9,
                    context,
                    stickerSet
                ))
            }
        }
    }
}
