/*
 * One class that plays many unrelated roles, chosen by the integer kind that each constructor
 * fixes. Depending on kind, payload and secondary hold the objects for that role: a dialog's root
 * view and later its shown AlertDialog, gradient color and stop arrays, an Rx downstream observer
 * and its hook, an HTML output builder and settings, a key and value pair, a preference database,
 * a work processor and executor, or a scheduled task and its future. Most methods cast the slots
 * to the types their kind stores, so they must only be called on an instance from a matching
 * constructor; otherwise they throw ClassCastException. Dialog setup calls such as the button
 * binders, setExtraView and disableClosing must come before showAlert, which reads closable once
 * and overwrites secondary with the dialog.
 */
package app.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.datastore.preferences.protobuf.i0_2
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.Preference
import app.actions.ActionClickListener
import app.actions.ItemClickListener
import app.collections.ValuePair
import app.content.ContextColors
import app.data.ChatDraft
import app.data.DataEntry
import app.data.DataException
import app.data.DataIterator
import app.data.DataMap
import app.data.DataValue
import app.databinding.EmojiTabsBinding
import androidx.appcompat.app.AlertDialog
import app.dispatch.ChatHost
import app.dispatch.SqlQuery
import app.errors.UncheckedException
import app.html.nodes.Node
import app.html.nodes.OutputSettings
import app.html.visit.NodeVisitor
import app.lazy.LazyValue
import app.particles.EmitterConfig
import app.particles.ParticleConfig
import app.particles.ParticleShape
import app.particles.ParticleSize
import app.particles.ParticleSystem
import app.particles.PositionRange
import app.particles.RelativePosition
import app.res.ColorResolver
import app.res.ColorResolverDrawables
import app.rx.MaybeObserver
import app.rx.SingleObserver
import app.rx.disposable.Disposable
import app.rx.functions.Consumer
import app.rx.internal.DisposableHelper
import app.rx.operators.CallbackObserver
import app.rx.single.DoOnSuccessSingle
import app.solver.GoalRow
import app.solver.GoalVariable
import app.sync.CancellableRunnable
import app.ui.AdViewHolder
import app.util.CollectionUtils
import app.util.ListUtils
import app.util.tracing.StreamUtils
import app.wifidirect.WifiDirectManager
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.StopWorkRunnable
import com.google.common.base.Preconditions
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.xml.KonfettiView

// Shared holder whose behaviour is selected by [kind]; [payload] and [secondary] hold the objects that kind works on.
open class MultiTypeHolder : NodeVisitor, MaybeObserver<Any>, SingleObserver<Any>, DataEntry {
  /**
   * The main object of the role, for example the dialog root View, the Processor, the
   * WorkDatabase_Impl or the downstream observer.
   */
  @JvmField
  var payload: Any? = null
  @JvmField
  var secondary: Any? = null
  /**
   * Fixed for the life of the object. handle, onSuccess, onError, getValue, getKey and toString
   * branch on it, and any value other than the one they test falls into their else branch.
   */
  @JvmField
  val kind: Int

  /**
   * Kind 1, with both slots left null for the caller to fill.
   */
  constructor() {
    kind = 1
  }

  /**
   * The caller picks the kind. For kind 6, payload is the downstream MaybeObserver and secondary
   * the CallbackObserver that handle feeds.
   */
  constructor(type: Int, first: Any?, second: Any?) {
    kind = type
    payload = first
    secondary = second
  }

  /**
   * The group goes to payload and the value to secondary, which the recyclerView and toolbar
   * getters read back.
   */
  constructor(layout: ConstraintLayout, group: ViewGroup, value: Any?, i: Int) {
    kind = i
    payload = group
    secondary = value
  }

  /**
   * The arguments arrive in the opposite order to the generic constructor: second is stored in
   * secondary and first in payload.
   */
  constructor(second: Any?, i: Int, first: Any?, flag: Boolean) {
    kind = i
    secondary = second
    payload = first
  }

  /**
   * Kind 2: inflates the highlight layout with no parent and keeps its root in payload, which
   * every dialog method later looks up by view id.
   */
  constructor(context: Context, i: Int, s: String, sequence: CharSequence) {
    kind = 2
    val view = LayoutInflater.from(context).inflate(com.soltetix.messenger.R.layout.view_highlight, null)
    payload = view
    view.findViewById<ImageView>(com.soltetix.messenger.R.id.image)
            .setImageResource(i)
    view.findViewById<TextView>(com.soltetix.messenger.R.id.title)
            .apply {
              text = s
              // An empty title hides the title view, so only the icon and the description show.
              if (s.isEmpty()) visibility = View.GONE
            }
    view.findViewById<TextView>(com.soltetix.messenger.R.id.desc)
            .text = sequence
    // Taps on the whole item go to ItemClickListener with code 0; resetColors removes this
    // listener again.
    view.findViewById<View>(com.soltetix.messenger.R.id.item).setOnClickListener(ItemClickListener(this, 0))
  }

  override fun toString(): String {
    // Only kind 17 is formatted; every other kind prints the default identity string.
    if (kind != 17) return super.toString()
    return buildString {
      append("[ ")
      val variable = payload as GoalVariable?
      if (variable != null)
        // Prints the first nine strength entries, e.g. "[ 0.0 1.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 ] "
        // followed by the variable. With a null payload the brackets stay empty and "null"
        // follows.
        for (i in 0 until 9)
          append((payload as GoalVariable).strengthVector[i]).append(" ")
      append("] ").append(payload as GoalVariable?)
    }
  }

  constructor(database: WorkDatabase_Impl) {
    // Kind 0: insertItem writes through the BottomSheetAction built on the same database, and
    // getLongPreference queries the database directly.
    kind = 0; payload = database; secondary = BottomSheetAction(database, 1)
  }

  constructor(row: GoalRow) {
    // Kind 17 keeps the row in secondary only; payload stays null until it is assigned.
    kind = 17
    secondary = row
  }

  constructor(processor: Processor, taskExecutor: TaskExecutor) {
    // Kind 10: enqueueWork needs both the processor and the executor.
    kind = 10; payload = processor; secondary = taskExecutor
  }

  constructor(activity: SplashActivity) {
    kind = 8
    payload = activity
    // Kind 8: the container is created lazily. addRootView, getContainer and removeFromParent all
    // force it.
    secondary = StreamUtils.lazyOf(ChatHost(this, 2))
  }

  @Throws(DataException::class)
  constructor(pair: ValuePair) {
    // Kind 11: advances each iterator by exactly one step, taking the key from the first and the
    // value from the second; a DataException from either escapes.
    kind = 11
    payload = (pair.first as DataIterator).next()
    secondary = (pair.second as DataIterator).next()
  }

  // Colors and their stop positions.
  constructor(colors: ArrayList<*>, positions: ArrayList<*>) {
    // Kind 3: fills parallel color and stop arrays. Each element must be an Int or a Float, and a
    // positions list shorter than colors throws IndexOutOfBoundsException.
    kind = 3
    val len = colors.size
    val iarr = IntArray(len)
    payload = iarr
    secondary = FloatArray(len)
    for (i in 0 until len) {
      iarr[i] = colors[i] as Int
      (secondary as FloatArray)[i] = positions[i] as Float
    }
  }

  constructor(startColor: Int, endColor: Int) {
    kind = 3
    payload = intArrayOf(startColor, endColor)
    // Two colors placed at the ends, 0 and 1.
    secondary = floatArrayOf(0.0f, 1.0f)
  }

  constructor(runnable: CancellableRunnable, future: ScheduledFuture<*>) {
    kind = 14
    // Kind 14: checkNotNull throws NullPointerException with the given name if either argument is
    // null.
    payload = Preconditions.checkNotNull<CancellableRunnable>(runnable, "runnable")
    secondary = Preconditions.checkNotNull<ScheduledFuture<*>>(future, "future")
  }

  constructor(startColor: Int, centerColor: Int, endColor: Int) {
    kind = 3
    payload = intArrayOf(startColor, centerColor, endColor)
    // Three colors with the center one at the midpoint, 0.5.
    secondary = floatArrayOf(0.0f, 0.5f, 1.0f)
  }

  public override fun handle(disposable: Disposable) {
    when (kind) {
      // Kind 6 passes the disposable to DisposableHelper.setOnce on the CallbackObserver. Other
      // kinds forward it to the downstream SingleObserver so it can dispose the chain.
      6 -> DisposableHelper.setOnce(secondary as CallbackObserver, disposable)
      else -> (payload as SingleObserver<Any>).handle(disposable)
    }
  }

  public fun refreshLayout() {
    val i = App.mutableFlag

    val root = (payload as View)
    // Ad-free users keep whatever the ad group already holds.
    if (AppUtils.getApp(root.context).prefs.isAdFree())
      return
    val holder = (root.findViewById<View>(com.soltetix.messenger.R.id.adview_group) as ViewGroup)
            .run {
              AdViewHolder(
                      this,
                      root.context.let { it.resources.displayMetrics.heightPixels / it.resources.displayMetrics.density } > 800.0f
              )
            }.apply {
              loadAd()
              collapse()
            }
    root.findViewById<ViewGroup>(com.soltetix.messenger.R.id.adview_group)
            .apply {
              // Clears earlier content, including a view placed by setExtraView, then shows the
              // group only if the ad holder produced a view.
              removeAllViews()
              holder.itemView?.let { addView(it) }
              visibility = if (holder.itemView != null) View.VISIBLE else View.GONE
            }
  }

  public fun setupButtonWithIcon(
          s: String,
          i: Int,
          onClick: (() -> Any?)?
  ) {
    val root = payload as View
    val button = root.findViewById<Button>(com.soltetix.messenger.R.id.button3)
            .apply {
              text = s
              setCompoundDrawablesRelativeWithIntrinsicBounds(i, 0, 0, 0)
              // Adds the icon's intrinsic width to the end padding to balance the start icon. An
              // unresolvable drawable adds 0.
              if (i != 0) {
                root.context.resources.let { res ->
                  val width = ColorResolverDrawables.getDrawable(res, i, null)?.intrinsicWidth ?: 0
                  setPaddingRelative(paddingStart, paddingTop, paddingEnd + width, paddingBottom)
                }
              }
            }
    // Click code 0 identifies this button to ActionClickListener; the other buttons use 1, 2 and
    // 3.
    button.setOnClickListener(ActionClickListener(this, onClick, 0))
  }

  public fun setupCancelButton(
          s: String,
          onClick: (() -> Any?)?
  ) {
    val button = (payload as View).findViewById<Button>(com.soltetix.messenger.R.id.button)
            .apply { text = s; setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0) }

    button.setOnClickListener(ActionClickListener(this, onClick, 3))
    button.visibility = View.VISIBLE
  }

  public fun addRootView() {
    val rootView = (payload as SplashActivity)
            .findViewById<ViewGroup>(android.R.id.content).rootView?.let { it as? ViewGroup }
    rootView?.addView(((secondary as LazyValue).value as ViewGroup))
  }

  public fun enqueueWork(workSpecId: StartStopToken, reason: Int) {
    // Does not enqueue anything: it posts a StopWorkRunnable for the token and reason, so the stop
    // runs on the executor rather than on the caller's thread.
    val command = StopWorkRunnable(payload as Processor, workSpecId, false, reason)
    (secondary as TaskExecutor).execute(command)
  }

  public fun setupCloseButton(onClick: (() -> Any?)?) {
    run {
      (payload as View)
              .findViewById<ImageButton>(com.soltetix.messenger.R.id.close)
              .apply {
                // Click code 2 is used for the close button.
                visibility = View.VISIBLE
              }
    }.setOnClickListener(ActionClickListener(this, onClick, 2))
  }

  // Kind 4 (a list screen: the group is the list, the value the toolbar) under the binding's names.
  val recyclerView: Any? get() = payload
  val toolbar: Any? get() = secondary

  public fun showAlert(onDismiss: (() -> Any?)? = null, onCancel: (() -> Any?)? = null) {
    val root = (payload as View)
    // The shown dialog replaces whatever secondary held before. cancelable takes the current
    // closable value, and an Android cancel also dismisses, so after onCancel the onDismiss
    // callback runs too.
    secondary = (AlertDialog.Builder(root.context, R.style.DialogStyle))
            .apply {
              setView(root)
              setCancelable(closable)
              setOnDismissListener { onDismiss?.invoke() }
              setOnCancelListener { onCancel?.invoke() }
            }.show()
  }

  public fun cancelTask() {
    (payload as CancellableRunnable).cancelled = true
    (secondary as ScheduledFuture<*>).cancel(false)
  }

  /**
   * With a binding, its trialContainer is returned as is. With a null payload, secondary must be a
   * WifiDirectManager whose field is cast instead.
   */
  public fun getTrialContainer(): FrameLayout = (payload as EmojiTabsBinding?).let { binding ->
    if (binding != null) binding.trialContainer
    else (secondary as WifiDirectManager).discoveryTimeoutTask
  } as FrameLayout

  /**
   * The safe call also falls back to the WifiDirectManager when the binding exists but its field
   * is null; the same holds for the terms, terms2 and button getters.
   */
  public fun getTrialDescView(): TextView = (payload as EmojiTabsBinding?)?.trialDesc as TextView?
          ?: (secondary as WifiDirectManager).statusView as TextView

  public fun getTrialTermsView(): TextView = (payload as EmojiTabsBinding?)?.trialTerms as TextView?
          ?: (secondary as WifiDirectManager).p2pChannel as TextView

  /**
   * The same button3 that setupButtonWithIcon and addButton configure.
   */
  public fun getButton(): Button = (payload as View).findViewById<Button>(com.soltetix.messenger.R.id.button3)

  public fun getTrialTerms2View(): TextView = (payload as EmojiTabsBinding?)?.trialTerms2 as TextView?
          ?: (secondary as WifiDirectManager).dnsSdListener as TextView

  public fun getTrialButton(): Button = (payload as EmojiTabsBinding?)?.trialButton as Button?
          ?: (secondary as WifiDirectManager).broadcastReceiver as Button

  public fun removeFromParent() {
    (getContainer().parent as? ViewGroup)?.removeView(this.getContainer())
  }

  public fun getContainer() = (secondary as LazyValue).value as ViewGroup

  public fun showConfetti() {
    // Emits particles in one default shape and one size, using six theme colors.
    val konfetti = (payload as View).findViewById<KonfettiView>(com.soltetix.messenger.R.id.konfetti)
    val iter = ListUtils.singletonList(ParticleShape.DEFAULT)
    val delta = ListUtils.singletonList(ParticleSize(0f, 8, 6))
    val colors = CollectionUtils.asList(arrayOf<Int>(
        ContextColors.getColor(konfetti.context, R.color.boke_colorPrimary),
        ContextColors.getColor(konfetti.context, R.color.boke_colorPrimaryLight),
        ContextColors.getColor(konfetti.context, R.color.boke_colorAccent),
        ContextColors.getColor(konfetti.context, R.color.chat_primary),
        ContextColors.getColor(konfetti.context, R.color.chat_primary_dark),
        ContextColors.getColor(konfetti.context, R.color.chat_accent)
    ))

    val origin = RelativePosition(0.0, -0.01)
    val area = RelativePosition(1.0, -0.01)
    // Spans the full width at y -0.01, just above the top edge, so particles enter from above.
    val range = PositionRange(origin, area)

    val unit = TimeUnit.MILLISECONDS
    val emitter = EmitterConfig()
    // Converting milliseconds to milliseconds leaves Long.MAX_VALUE unchanged, so the emitter
    // effectively never stops.
    emitter.duration = unit.convert(java.lang.Long.MAX_VALUE, unit)
    // 1.0f / 100 evaluates to 0.01.
    emitter.spawnInterval = 1.0f / 100

    konfetti.apply {
      val src = ParticleSystem(
          ParticleConfig(delta, colors, iter, range, emitter)
      )
      start(src.party)
      // Forces a redraw so the started system appears at once.
      invalidate()
    }
  }

  @Throws(DataException::class)
  override fun getValue(): DataValue {
    return when (kind) {
      // Kind 11 returns the value read at construction. Other kinds look up the draft's string in
      // the map held as the second element of the pair in secondary.
      11 -> secondary as DataValue
      else -> ((this.secondary as ValuePair).second as DataMap).get((this.payload as ChatDraft).asString)
    }
  }

  public fun insertItem(preference: Preference) {
    val db = payload as WorkDatabase_Impl
    // Fails if the caller is inside a suspending transaction. Success is marked only after the
    // insert, so an exception skips it and endTransaction rolls back.
    db.assertNotSuspendingTransaction()
    db.beginTransaction()
    try {
      (secondary as BottomSheetAction).insert(preference)
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  public fun getLongPreference(s: String?): Long? {
    val query = SqlQuery.acquire(1, "SELECT long_value FROM Preference where `key`=?")
    // A null key binds SQL NULL, and `key`=NULL matches no row in SQL, so the result is null.
    if (s == null) query.bindNull(1) else query.bindString(1, s)
    val db = payload as WorkDatabase_Impl
    db.assertNotSuspendingTransaction()
    val cursor = db.query(query)
    return try {
      // Returns null when no row matches or when long_value is NULL, otherwise the stored long.
      return if (cursor.moveToFirst()) {
        if (cursor.isNull(0)) null else cursor.getLong(0)
      } else {
        null
      }
    } finally {
      // Closing the cursor and releasing the query happen even when reading throws.
      cursor.close()
      query.release()
    }
  }

  override fun head(node: Node, depth: Int) {
    try {
      // payload must be a StringBuilder. An IOException is rethrown as UncheckedException with
      // code 11.
      node.appendHead((payload as CharSequence) as StringBuilder, depth, secondary as OutputSettings)
    } catch (error: IOException) {
      throw UncheckedException(error, 11)
    }
  }

  override fun tail(node: Node, depth: Int) {
    // Text nodes write no closing part; every other node appends its tail.
    if (node.nodeName() != "#text") {
      try {
        node.appendTail((payload as CharSequence) as StringBuilder, depth, secondary as OutputSettings)
      } catch (error: IOException) {
        throw UncheckedException(error, 11)
      }
    }
  }

  override fun onSuccess(value: Any) {
    when (kind) {
      // Kind 6 forwards the value unchanged to the downstream Maybe observer.
      6 -> (payload as MaybeObserver<Any>).onSuccess(value)
      else -> {
        val observer = payload as SingleObserver<Any>
        try {
          ((secondary as DoOnSuccessSingle).consumer as Consumer<Any>).accept(value)
        } catch (error: Throwable) {
          i0_2.o(error)
          // If the consumer throws, the error goes to i0_2.o and then downstream as onError, and
          // onSuccess is skipped.
          observer.onError(error)
          return
        }
        observer.onSuccess(value)
      }
    }
  }

  override fun onError(error: Throwable?) {
    when (kind) {
      // Both branches only relay the error downstream.
      6 -> (payload as MaybeObserver<Any>).onError(error)
      else -> (payload as SingleObserver<Any>).onError(error)
    }
  }

  override fun onComplete() {
    (payload as MaybeObserver<Any>).onComplete()
  }

  public fun bindButton(
          s: String,
          onClick: (() -> Any?)? = null
  ) {
    (payload as View).findViewById<Button>(com.soltetix.messenger.R.id.button2)
            .apply {
              text = s
              setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
              // Click code 1 identifies this button.
              setOnClickListener(ActionClickListener(this@MultiTypeHolder, onClick, 1))
              visibility = View.VISIBLE
            }
  }

  override fun getKey(): DataValue {
    return when (kind) {
      // Kind 11 returns the key read at construction; other kinds return the draft itself as the
      // key.
      11 -> payload as DataValue
      else -> payload as ChatDraft
    }
  }

  public fun resetColors() {
    val root = payload as View
    root.findViewById<View>(com.soltetix.messenger.R.id.item)
            .apply {
              // Grey background, and the item listener from the constructor is removed, so taps do
              // nothing.
              setBackgroundColor(ColorResolver.getColor(context.resources, R.color.grey_10, null))
              setOnClickListener(null)
            }
    root.findViewById<View>(com.soltetix.messenger.R.id.cardContext)
            .apply {
              // Resource 0 clears the card background.
              setBackgroundResource(0)
            }
    root.findViewById<TextView>(com.soltetix.messenger.R.id.title)
            .apply {
              setTextColor(ColorResolver.getColor(root.context.resources, R.color.theme_primary_dark, null))
            }
    root.findViewById<TextView>(com.soltetix.messenger.R.id.desc)
            .apply {
              setTextColor(ColorResolver.getColor(root.context.resources, R.color.theme_primary_dark, null))
            }
  }

  /** Shows view in the dialog's extra slot (the ad group) instead of an ad; null leaves the slot empty and hidden. */
  public fun setExtraView(view: View?) {
    val group = (payload as View).findViewById<ViewGroup>(com.soltetix.messenger.R.id.adview_group)
    // Clears any loaded ad as well as a previous extra view.
    group.removeAllViews()
    if (view != null) group.addView(view)
    group.visibility = if (view != null) View.VISIBLE else View.GONE
  }

  /** showAlert under the names the dialogs' callers use; onClose and onDismiss both run on dismiss. */
  public fun showDialog(onClose: (() -> Any?)? = null, onDismiss: (() -> Any?)? = null) {
    // Only the dismiss path is wired: onClose runs before onDismiss, and no separate cancel
    // callback is set.
    showAlert({ onClose?.invoke(); onDismiss?.invoke() })
  }

  public fun show() {
    // Shows the dialog with no callbacks.
    showAlert()
  }

  /**
   * Read only when showAlert builds the dialog, so changing it after showing has no effect on
   * cancelability.
   */
  private var closable = true

  /** Keeps the dialog open until a button is pressed: no close button, no back or outside tap. */
  public fun disableClosing() {
    closable = false
    (payload as View).findViewById<View>(com.soltetix.messenger.R.id.close).visibility = View.GONE
  }

  /** refreshLayout under the name the translation's download prompt uses. */
  public fun finishSetup() {
    refreshLayout()
  }

  public fun addButton(s: String, i: Int, onClick: (() -> Any?)?) {
    // An icon id of 0 gives a plain button with no padding change.
    setupButtonWithIcon(s, i, onClick)
  }

  /** Celebrates the dialog's news with confetti. */
  public fun emphasize() {
    showConfetti()
  }

  companion object {
    /** showAlert with a default-argument mask: bit 0 drops onDismiss, bit 1 drops onCancel. */
    @JvmStatic
    public fun showDialog(holder: MultiTypeHolder, onDismiss: (() -> Any?)?, onCancel: (() -> Any?)?, mask: Int) {
      // For example, mask 1 passes null for onDismiss but keeps onCancel, and mask 3 passes null
      // for both.
      holder.showAlert(if (mask and 1 != 0) null else onDismiss, if (mask and 2 != 0) null else onCancel)
    }

    /** bindButton with a default-argument mask: bit 1 drops onClick. */
    @JvmStatic
    public fun bindButton(holder: MultiTypeHolder, s: String, onClick: (() -> Any?)?, mask: Int) {
      // Bit 0 is ignored, and mask 2 passes null for onClick.
      holder.bindButton(s, if (mask and 2 != 0) null else onClick)
    }
  }
}
