/*
 * Records a voice message into a cache file, lets the user pick an effect from a horizontal
 * carousel, and runs ffmpeg with that effect to produce an mp3 that is handed to a callback. The
 * carousel item nearest the screen center sets presetIndex, which applyEffect uses to pick the
 * arguments. The recorder field is non-null only while recording, and recordFile is set once a
 * recording exists; hasRecording and isRecording are derived from these two fields. updateProgress
 * polls every 25 ms, driving the timer and progress bar, and ends recording at 60 s. The binding
 * exists between onCreateView and onDestroyView, and most methods return early without it.
 */
package app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity

import app.actions.ActionClickListener
import app.actions.ActionHandler
import app.actions.ChatHostActivity
import app.view.ViewFinder
import binding.EmojiTabsBinding

import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import kotlin.math.abs

import org.json.JSONObject
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.FFprobe

/**
 * Voice message panel: records audio, shows the effect carousel and
 * applies the selected effect with ffmpeg.
 */
class VoiceRecordKeyboardFragment : Fragment() {

    /**
     * presets keeps insertion order and holds 9 entries; presetIndex indexes its values, the
     * carousel snaps in blocks of this size, and a label is looked up as voice_effect_none plus
     * the index, so the string ids are taken to follow in this order. The {rate} and {name.wav}
     * tokens are filled in by applyEffect.
     */
    companion object {

        /**
         * Voice effects: icon drawable id to ffmpeg arguments.
         * Key 0 with null arguments means no effect.
         */
        val presets = linkedMapOf(
            0 to null,
            R.drawable.ic_voice_effect_fast to "-filter:a \"atempo=1.67\"",
            R.drawable.ic_voice_effect_deep to "-filter:a \"asetrate={rate}*.67,atempo=1/.67\"",
            R.drawable.ic_voice_effect_chipmunk to "-filter:a \"asetrate={rate}*2,atempo=1/2\"",
            R.drawable.ic_voice_effect_monster to "-filter:a \"asetrate={rate}*.75,atempo=1.33/.75\"",
            R.drawable.ic_voice_effect_hall to "-i {reverb.wav} -filter_complex '[0] [1] afir=dry=10:wet=10 [reverb]; [0] [reverb] amix=inputs=2:weights=2 1'",
            R.drawable.ic_voice_effect_slow to "-filter:a \"asetrate={rate}*.75,atempo=.67/.75\"",
            R.drawable.ic_voice_effect_radio to "-i {noise.wav} -i {keying.wav} -filter_complex amix=inputs=3:duration=first",
            R.drawable.ic_voice_effect_helium to "-filter:a \"asetrate={rate}*3,atempo=1/2,atempo=2/3\"",
        )

        /**
         * Apply scale/fade to the round icon/text inside a voice
         * preset card based on its X-position vs screen center.
         */
        fun applyItemScale(fragment: ChatVoiceFragment, view: View, size: Float, index: Int) {
            val icon = view.findViewById<View>(R.id.imageView)
            val text = view.findViewById<View>(R.id.label)
            val params = icon.layoutParams
            // diff is the horizontal distance between the card's center and the screen's center,
            // in pixels.
            val diff = abs((fragment.screenWidth / 2).toFloat() - (size / 2 + view.left))
            // Cards a full item width or more from center get an icon at two thirds of the item
            // size, and their label is hidden.
            if (diff >= size) {
                val v = (2f * size / 3).toInt()
                params.height = v
                params.width = v
                text.alpha = 0f
            } else {
                // Size grows linearly toward center: with size 90, diff 0 gives (2+1)*90/3 = 90,
                // and diff 45 gives 2.5*30 = 75 with label alpha 0.5. Preset 0's label stays
                // hidden.
                val scale = (2f + (size - diff) / size) * size / 3
                val w = scale.toInt()
                params.height = w
                params.width = w
                text.alpha = if (index != 0) 1f - (diff / size) else 0f
            }
            icon.layoutParams = params
        }

        /** Format millis as `mm:ss`. */
        fun formatTime(millis: Long): String {
            // Minutes are not wrapped at 60: 125000 ms gives "02:05" and 3600000 ms gives "60:00".
            val s = (millis / 1000) % 60
            val m = millis / 60000
            return String.format("%02d:%02d", m, s)
        }
    }

    @JvmField var binding: EmojiTabsBinding? = null
    /**
     * Index into presets.values, kept in 0 until the preset count minus one by the modulo in
     * scrollToPreset.
     */
    var presetIndex = 0
    var recorder: MediaRecorder? = null
    var player: MediaPlayer? = null
    /**
     * Set when recording starts and cleared when starting fails or the fragment detaches.
     */
    var recordFile: File? = null
    var recordStartTime: Long = 0L
    /**
     * Read from the display in onViewCreated; card scaling and snapping both measure against its
     * half.
     */
    var screenWidth = 0

    /**
     * Apply the selected preset's ffmpeg filter to the
     * recorded file and pass the output file to `callback`,
     * or null on failure. Substitutes `{rate}` with the original
     * sample rate and replaces inline `{name.wav}` tokens with
     * cached auxiliary audio files copied from assets on
     * first use.
     */
    fun applyEffect(callback: (File?) -> Unit) {
        // Without a context the callback is never called.
        val context = context ?: return
        val value = presets.values.toList()[presetIndex]
        try {
            // With no effect the filter is empty, so ffmpeg only converts the recording to mp3.
            val filter = value ?: ""
            // The sample rate comes from the first stream's properties; a missing recordFile
            // throws here and ends in the catch below with a null result.
            val metaJson: JSONObject = FFprobe.getMediaInformation(recordFile!!.path).streams.first().allProperties
            val sampleRate = if (metaJson.has("sample_rate")) metaJson.optString("sample_rate") else null
            // For a 24000 Hz recording, the deep preset becomes asetrate=24000*.67.
            val filterWithRate = filter.replace("{rate}", sampleRate.toString())

            // The output sits beside the input, e.g. voice.m4a.mp3, and ffmpeg's -y overwrites it
            // each time.
            val outFile = File(recordFile!!.path + ".mp3")
            // Matching runs over filterWithRate while replacements go into filterResolved, so
            // replacing tokens does not shift the matcher's positions.
            val matcher = Pattern.compile("\\{([a-z]+\\.wav)\\}").matcher(filterWithRate)
            var filterResolved = filterWithRate
            while (matcher.find()) {
                val wavName = matcher.group(1) ?: continue
                val wavFile = File(context.cacheDir, wavName)
                // Each asset is copied to cacheDir once and reused by later calls.
                if (!wavFile.exists()) {
                    try {
                        context.assets.open(wavName).use { assetStream ->
                            FileOutputStream(wavFile).use { fos ->
                                assetStream.copyTo(fos)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed copy is logged and the partial file removed, so the next call
                        // copies it again. The token is still replaced by the cache path.
                        AppUtils.logException("VoiceRecordKeyboardFragment.startPlayback", e)
                        wavFile.delete()
                    }
                }
                filterResolved = filterResolved.replace("{$wavName}", wavFile.path)
            }
            // outFile is passed only when ffmpeg succeeds. Otherwise, as in the catch below,
            // callback receives null.
            FFmpeg.executeAsync("-i ${recordFile!!.path} $filterResolved -y $outFile") { _, returnCode ->
                callback(if (returnCode == 0) outFile else null)
            }
        } catch (e: Exception) {
            // Any exception on the way, including from FFprobe, reports null to the callback.
            AppUtils.logException("VoiceRecordKeyboardFragment.startPlayback", e)
            callback.invoke(null)
        }
    }

    /**
     * Snap the carousel to the item nearest the screen center,
     * or to preset `side` when it isn't -1, and show its name.
     */
    fun scrollToPreset(side: Int) {
        // Without a view there is nothing to measure, so the preset stays unchanged.
        val b = binding ?: return
        val recyclerView = b.recyclerView as RecyclerView
        val lm = recyclerView.layoutManager as LinearLayoutManager
        val itemSize = resources.getDimension(R.dimen.voice_effect_item_size)

        var bestPos = -1
        // Starting at a full screen width means any visible card nearer than that wins.
        var bestDist = screenWidth
        var bestView: View? = null
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        if (first <= last) {
            var i = first
            while (true) {
                val v = lm.findViewByPosition(i)
                if (v != null) {
                    val mid = v.left + itemSize / 2
                    // dist is signed: positive when the card's center is right of the screen's
                    // center, which is also the scroll distance that centers it.
                    val dist = mid.toInt() - (screenWidth / 2)
                    if (Math.abs(dist) < Math.abs(bestDist)) {
                        bestPos = i
                        bestView = v
                        bestDist = dist
                    }
                }
                if (i == last) break
                i += 1
            }
        }

        val count = presets.size
        // side picks a preset in the same block of count positions as the nearest card: with count
        // 9, bestPos 905 and side 2 gives 900 + 2 = 902.
        val target = if (side == -1) bestPos else bestPos / count * count + side
        // Switches to the copy of the target in the next or previous block when that is closer:
        // bestPos 901 and side 8 give 908, 7 positions away, more than 4, so 899 is used.
        val snapped = when {
            target - bestPos > count / 2 -> target - count
            bestPos - target > count / 2 -> target + count
            else -> target
        }
        // presetIndex follows the snapped position modulo the count, so 899 % 9 gives 8.
        presetIndex = snapped % count
        val s = getString(presetIndex + R.string.voice_effect_none)
        (b.titleText as TextView).text = s
        if (bestView != null) {
            // Scrolling by bestDist centers the nearest card, and each extra position adds one
            // item width: two positions back with itemSize 90 adds -180.
            val scrollShift = ((snapped - bestPos) * itemSize).toInt()
            recyclerView.smoothScrollBy(bestDist + scrollShift, 0)
        }
    }

    /** True if a finished recording is available. */
    fun hasRecording(): Boolean = recorder == null && recordFile != null

    /** True if currently recording. */
    fun isRecording(): Boolean = recorder != null

    /**
     * On first attach the binding is not yet set, because onCreateView runs later, so this only
     * posts when a binding is still present.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val b = binding ?: return
        val root = b.root as ConstraintLayout
        val runnable = Runnable { scrollToPreset(0) }
        root.post(runnable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each required view is looked up in turn. missingId tracks the id being looked up, so the
        // exception names the first one absent from the layout.
        val inflatedView = getLayoutInflater().inflate(R.layout.keyboard_voice, container, false)
        var missingId = R.id.btnAction
        val btnStart = ViewFinder.findChildViewById(R.id.btnAction, inflatedView) as ImageButton?
        if (btnStart != null) {
            missingId = R.id.progressBar
            val progressBottom = ViewFinder.findChildViewById(R.id.progressBar, inflatedView) as ProgressBar?
            if (progressBottom != null) {
                missingId = R.id.progressBarTop
                val progressTop = ViewFinder.findChildViewById(R.id.progressBarTop, inflatedView) as ProgressBar?
                if (progressTop != null) {
                    missingId = R.id.recyclerView
                    val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, inflatedView) as RecyclerView?
                    if (recyclerView != null) {
                        missingId = R.id.textRecordTime
                        val timeText = ViewFinder.findChildViewById(R.id.textRecordTime, inflatedView) as TextView?
                        if (timeText != null) {
                            missingId = R.id.textName
                            val effectText = ViewFinder.findChildViewById(R.id.textName, inflatedView) as TextView?
                            if (effectText != null) {
                                missingId = R.id.viewRecordIndicator
                                val center = ViewFinder.findChildViewById(R.id.viewRecordIndicator, inflatedView) as View?
                                if (center != null) {
                                    val layout = inflatedView as ConstraintLayout
                                    val viewBinding = EmojiTabsBinding()
                                    viewBinding.root = layout
                                    viewBinding.actionButton = btnStart
                                    viewBinding.progressBar = progressBottom
                                    viewBinding.secondaryBar = progressTop
                                    viewBinding.recyclerView = recyclerView
                                    viewBinding.timeText = timeText
                                    viewBinding.titleText = effectText
                                    viewBinding.indicator = center
                                    binding = viewBinding
                                    return layout
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + inflatedView.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        // Clearing the binding makes posted runnables such as updateProgress and scrollToPreset
        // stop at their null checks.
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        // Clearing recordFile first makes hasRecording false, so an active recorder is stopped;
        // otherwise a playing player is stopped.
        recordFile = null
        if (!hasRecording() && isRecording()) stopRecording()
        else if (player != null) stopPlayback()
        super.onDetach()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val context = context ?: return
        // Request code 1 is the one startRecording uses. The current permission state is checked,
        // so recording starts only if access is granted now.
        if (requestCode == 1 && ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val activity = view.context as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point().also { display.getSize(it) }

        screenWidth = size.x
        val rv = b.recyclerView as RecyclerView
        rv.setHasFixedSize(true)
        val itemSize = resources.getDimension(R.dimen.voice_effect_item_size)
        val manager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rv.layoutManager = manager
        rv.adapter = WallpaperAdapter(this, activity, itemSize)
        rv.addOnScrollListener(ScrollHandler(this, manager, itemSize, 0))
        val lm = rv.layoutManager
        if (lm is LinearLayoutManager) {
            // Starts at position presets.size * 100 = 900, which maps to preset 0 and leaves room
            // to scroll left. The offset centers the card: a 1080 px screen and 90 px item give
            // 495.
            lm.scrollToPositionWithOffset(presets.size * 100, ((screenWidth - itemSize) / 2).toInt())
        }
        // The title matches the starting position, preset 0.
        val s = getString(R.string.voice_effect_none)
        (b.titleText as TextView).text = s
        (b.actionButton as ImageButton).setOnClickListener(ActionClickListener(this, 9))
        val drawable = (b.progressBar as ProgressBar).progressDrawable
        val mode = PorterDuff.Mode.SRC_ATOP
        drawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.voice_recording), mode))
        (b.secondaryBar as ProgressBar).progressDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.voice_playback_progress), mode))
    }

    /** Start a live MediaRecorder; flip UI to recording state. */
    fun startRecording() {
        val context = context ?: return
        val b = binding ?: return
        // Without RECORD_AUDIO the request is made and this method returns;
        // onRequestPermissionsResult calls it again once access is granted.
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 1)
            return
        }
        // Every recording reuses the same cache file and overwrites the previous one.
        recordFile = File(context.cacheDir, "voice.m4a")
        val rec = MediaRecorder()
        rec.setAudioSource(0)
        rec.setOutputFormat(2)
        rec.setAudioEncoder(3)
        // The 24000 Hz rate is what applyEffect later reads back into {rate}.
        rec.setAudioSamplingRate(24000)
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            rec.setOutputFile(recordFile!!)
        } else {
            rec.setOutputFile(recordFile!!.path)
        }
        // If prepare or start fails, the recorder is released and recordFile cleared, so
        // hasRecording stays false and the UI is not switched.
        try {
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            AppUtils.logException("VoiceRecordKeyboardFragment.startRecording", e)
            rec.release()
            recordFile = null
            return
        }
        recorder = rec
        // The start time drives both the running timer and the length shown when recording stops.
        recordStartTime = System.currentTimeMillis()
        val timeText = b.timeText as TextView
        timeText.visibility = View.VISIBLE
        timeText.setTextColor(ResourcesCompat.getColor(resources, R.color.voice_recording, null))
        (b.recyclerView as RecyclerView).visibility = View.INVISIBLE
        (b.indicator as View).visibility = View.VISIBLE
        (b.secondaryBar as ProgressBar).visibility = View.VISIBLE
        val progressBar = b.progressBar as ProgressBar
        progressBar.visibility = View.VISIBLE
        // Progress is counted in tenths of a second, so 600 is the 60 s limit that updateProgress
        // enforces.
        progressBar.max = 600
        (b.actionButton as ImageButton).setImageResource(R.drawable.ic_media_stop)
        // Starts the 25 ms polling loop.
        updateProgress()
        val host = activity as? ChatHostActivity
        host?.refreshPanel(host.panelMode)
    }

    /** Stop playback if any, then hide progress bar and reset the play/stop icon. */
    fun stopPlayback() {
        player?.let {
            it.stop()
            it.release()
        }
        player = null
        // The player is always released, but the views are only reset while the fragment is
        // resumed.
        if (isResumed) {
            val b = binding
            if (b != null) {
                (b.secondaryBar as ProgressBar).visibility = View.GONE
                (b.progressBar as ProgressBar).progress = 0
                // The button shows play when a finished recording exists and record otherwise.
                val iconRes = if (hasRecording()) R.drawable.ic_media_play else R.drawable.ic_voice_record
                (b.actionButton as ImageButton).setImageResource(iconRes)
            }
        }
    }

    /**
     * Stop recording, show the recorded length, bring back the
     * effect carousel and switch to the ready icon.
     */
    fun stopRecording() {
        val rec = recorder
        if (rec != null) {
            try {
                // Errors from stop are ignored so that release still runs.
                rec.stop()
            } catch (_: Exception) {
            }
            rec.release()
        }
        recorder = null
        // When not resumed, or when the binding is gone, the early return leaves the views and
        // recordStartTime untouched.
        if (isResumed) {
            val b = binding ?: return
            val label = (b.timeText as TextView).also {
                it.setTextColor(ResourcesCompat.getColor(resources, R.color.voice_accent, null))
            }
            label.text = formatTime(System.currentTimeMillis() - recordStartTime)
            (b.recyclerView as RecyclerView).visibility = View.VISIBLE
            (b.indicator as View).visibility = View.GONE
            (b.secondaryBar as ProgressBar).visibility = View.GONE
            val progressBar = b.progressBar as ProgressBar
            progressBar.progress = 0
            // The max becomes the recording length in tenths of a second, matching playback
            // progress: 12.3 s gives 123.
            progressBar.max = (System.currentTimeMillis() - recordStartTime).toInt() / 100
            val context = context
            val chatActivity = context as? ChatActivity
            // The chat activity's accent color is used when the context is a ChatActivity, and the
            // resource color otherwise.
            val accent = chatActivity?.accentColor ?: ContextCompat.getColor(progressBar.context, R.color.voice_accent)
            progressBar.progressDrawable.setColorFilter(
                PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP),
            )
            (b.actionButton as ImageButton).setImageResource(R.drawable.ic_media_play)
            val host = activity as? ChatHostActivity
            host?.refreshPanel(host.panelMode)
        }
        recordStartTime = 0L
    }

    /** Update the time label and progress every 25 ms while recording or playing back. */
    fun updateProgress() {
        val b = binding ?: return
        // While recording, the value is elapsed time; otherwise it is the player's position. With
        // neither, current is null and the loop ends.
        val current = if (recorder != null) {
            (System.currentTimeMillis() - recordStartTime).toLong()
        } else {
            player?.currentPosition?.toLong()
        }
        if (current != null) {
            (b.timeText as TextView).text = formatTime(current)
            // Reschedules itself every 25 ms; the loop stops once the binding is gone or nothing
            // is recording or playing.
            val runnable = Runnable { updateProgress() }
            (b.root as ConstraintLayout).postDelayed(runnable, 25L)
            (b.progressBar as ProgressBar).progress = current.toInt() / 100
            // At 60 s recording stops and recorder becomes null, so the next tick reads the player
            // and ends if no playback is running.
            if (isRecording() && current >= 60000L) stopRecording()
        }
    }

    /** applyEffect under the name the send and play buttons use. */
    fun applyPreset(callback: (File?) -> Any?) = applyEffect { callback(it) }

    /** scrollToPreset under the name the carousel items use. */
    fun snapToPreset(side: Int) = scrollToPreset(side)

    /**
     * Plays [file], the recording with its effect, through ActionHandler kind 6: the progress bar
     * follows the playback, which stops at its end (MediaCompletionListener2 kind 2). A null file
     * (the effect failed) plays nothing. The play button's caller passes no follow-up of its own.
     */
    fun startPlayback(file: File?, @Suppress("UNUSED_PARAMETER") onDone: () -> Unit) {
        ActionHandler(this, 6).invoke(file)
    }
}
