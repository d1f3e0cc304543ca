/*
 * Hosts one emoji category grid and, for the animated category, a looping preview animation inside
 * a download prompt. onCreateView builds the MultiTypeHolder binding, and onActivityCreated then
 * reads the category argument and wires the grid adapter. The download holder's progress receiver
 * is registered in onStart and unregistered in onStop. onDestroyView drops the binding so it no
 * longer refers to the destroyed views.
 */
package app.emoji.picker

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieCompositionFactory as AnimCompositionFactory
import com.airbnb.lottie.LottieDrawable as AnimationView

import app.actions.ActivityActionListener
import app.media.MultiTypeHolder
import app.ui.DownloadItemHolder
import bindings.EmojiListBinding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.R
import views.ViewLookup

class EmojiListFragment : Fragment() {
    var adapter: EmojiGridAdapter? = null
    var animation: DownloadItemHolder? = null
    var binding: MultiTypeHolder? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Returns quietly when onCreateView did not set a binding. A missing ARG_EMOJI_TYPE key
        // reads as 0, the recent list, while missing arguments give null and an empty grid.
        val binding = binding ?: return
        val emojiType = arguments?.getInt("ARG_EMOJI_TYPE")
        adapter = EmojiGridAdapter(requireContext(), emojiType)

        (binding.payload as GridView).apply {
            // Column width uses the same 60dp or 45dp as the adapter's cells, so each column
            // matches one cell's width.
            this.columnWidth = (context.resources.displayMetrics.density * (if (emojiType == 1) 60 else 45)).toInt()
            this.adapter = this@EmojiListFragment.adapter
        }

        if (emojiType == 1) {
            // Loads the animation synchronously on the calling thread. If loading fails, value is
            // null and no download prompt is created.
            AnimCompositionFactory.fromAssetSync(context, "emoji.json", "asset_emoji.json").value?.let { composition ->
                val drawable = AnimationView()
                drawable.setComposition(composition)
                drawable.repeatCount = ValueAnimator.INFINITE
                drawable.playAnimation()

                animation = DownloadItemHolder(
                    (binding.secondary as EmojiListBinding).container as ConstraintLayout,
                    "animated.zip",
                    drawable,
                    getString(R.string.lbl_animated_emoji),
                    R.string.lbl_download
                ).apply {
                    onRetry = ActivityActionListener(this@EmojiListFragment, 4)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflate(R.layout.emoji_list, container, false)
        // Holds the id of the first child view that could not be found
        var missingId = R.id.payload
        // Each lookup first stores its id in missingId, so leaving run early names the absent view
        // in the thrown exception.
        run {
            val grid = ViewLookup.findChild(missingId, view) as GridView? ?: return@run
            missingId = R.id.secondary
            val secondaryView = ViewLookup.findChild(missingId, view) ?: return@run

            val secondary = EmojiListBinding.bind(secondaryView)
            val root = view as ConstraintLayout
            binding = MultiTypeHolder(root, grid, secondary, 5)
            return root
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        animation?.registerProgressReceiver()
    }

    override fun onStop() {
        super.onStop()

        animation?.let { LocalBroadcastManager.getInstance(it.itemView.context).unregisterReceiver(it.progressReceiver) }
    }
}
