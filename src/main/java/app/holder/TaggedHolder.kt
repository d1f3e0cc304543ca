package app.holder

import app.binding.ActivityBinding
import app.binding.BindingSnapshot
import app.binding.BindingSource
import app.attachment.AttachmentFileHelper
import app.hash.Hashing
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.s1_2
import androidx.appcompat.widget.q0_2
import androidx.core.view.DifferentialMotionFlingTarget
import androidx.core.view.E_2
import androidx.core.widget.NestedScrollView
import androidx.work.impl.WorkDatabase
import app.core.DelegateHost
import app.core.Options
import app.core.ScrollerDelegate
import app.loader.LoaderSpec
import app.loader.ModelLoader
import app.loader.ModelLoaderFactory
import app.loader.MultiModelLoaderRegistry
import app.loader.UriModelLoader
import app.loader.SpecLoader
import app.loader.ResourceStreamLoader
import app.cacheloader.CachedModelLoader
import app.achievement.Achievement
import app.actionbar.ToolbarHost
import app.args.Args
import app.billing.InAppProduct
import app.dispose.CancelHandle
import app.inject.Dependency
import app.peer.PeerFactory
import app.pool.ArrayPool
import app.provide.InstanceProvider
import app.query.QueryProgram
import app.query.StopListener
import app.reactive.ScrollContainer
import app.recycle.PooledItem
import app.slot.HandleSlot
import app.store.ValueStore
import app.tasks.ClipDataBuilder
import app.tasks.TaskState
import app.util.ListUtils
import app.webmessage.PostedMessage
import app.webmessage.PostedMessageListener
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebView
import com.google.android.gms.internal.play_billing.zzco
import com.soltetix.messenger.App
import app.animation.AnimationContext
import app.bridge.DeepLinkHandler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

/** Simple generic container for a single shared object. */
class TaggedHolder(@JvmField var value: Any?, @JvmField val kind: Int) : WebMessageListenerBoundaryInterface, InstanceProvider, StopListener,
        ModelLoaderFactory, ScrollerDelegate, ScrollContainer, DelegateHost, DifferentialMotionFlingTarget, q0_2, MenuBuilder.Callback {
    override fun startDifferentialMotionFling(velocity: Float): Boolean {
        // A zero velocity starts nothing and leaves any running fling untouched.
        if (velocity == 0f) return false
        // Any running fling is aborted before a new one starts.
        stopDifferentialMotionFling()
        (this.value as NestedScrollView).fling(velocity.toInt())
        return true
    }
    override fun getScaledScrollFactor(): Float {
        return -(this.value as NestedScrollView).getVerticalScrollFactorCompat()
    }

    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }
    override fun stopDifferentialMotionFling() {
        (this.value as NestedScrollView).mScroller.abortAnimation()
    }
    override fun onEvent(trigger: QueryProgram) {
    }
    /** Returns the current list of pending achievement keys, empty if none. */
    fun getPendingAchievements(): ArrayList<String> {val value = (value as SharedPreferences).getString("achievementsOrLevelUpsPending", "")
        // An empty stored string means no pending keys; without the length check, splitting it
        // would yield one empty key. "a,b" gives [a, b].
        return if (value != null && value.length > 0) ListUtils.toArrayList(value.split(",")) else ArrayList<String>()
    }

    fun getCountForType(type: Achievement): Int { val pm = (value as SharedPreferences)
        val i = type.ordinal
        // Counters depend on Achievement ordinals, so reordering the enum changes which key is
        // read. Ordinals 7–12 share a daily sent counter, 13–18 "received", 19–24 "appOpened",
        // 25–27 "invites", and the rest are keyed by enum name.
        if (i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            val today = App.dateFormat.format(Date())
            // The daily counter resets to 0 on read when the stored day differs from today's
            // formatted date.
            if (pm.getString("todayForSentCount", "") != today) pm.edit().putString("todayForSentCount", today).putInt("sentCountToday", 0).apply()
            return pm.getInt("sentCountToday", 0)
        } else if (i == 13 || i == 14 || i == 15 || i == 16 || i == 17 || i == 18) return pm.getInt("received", 0)
        else if (i == 19 || i == 20 || i == 21 || i == 22 || i == 23 || i == 24) return pm.getInt("appOpened", 0)
        else if (i == 25 || i == 26 || i == 27) return pm.getInt("invites", 0)
        else return pm.getInt(type.name, 0)
    }

    fun setCountForType(type: Achievement, count: Int) { val pm = (value as SharedPreferences)
        val i = type.ordinal
        if (i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            val editor = pm.edit().putInt("sentCountToday", count)
            // sentCountMax is only ever raised. With a max of 5, setting 3 keeps 5 and setting 7
            // stores 7.
            if (count > pm.getInt("sentCountMax", 0)) editor.putInt("sentCountMax", count)
            editor.apply()
        } else if (i == 13 || i == 14 || i == 15 || i == 16 || i == 17 || i == 18) androidx.concurrent.futures.a_2.x(pm, "received", count)
        else if (i == 19 || i == 20 || i == 21 || i == 22 || i == 23 || i == 24) androidx.concurrent.futures.a_2.x(pm, "appOpened", count)
        else if (i == 25 || i == 26 || i == 27) androidx.concurrent.futures.a_2.x(pm, "invites", count)
        else pm.edit().putInt(type.name, count).apply()
    }

    /** Recycles the object. */
    @Synchronized fun recycle(obj: PooledItem) {
        // References are cleared before pooling so a pooled item does not keep its former contents
        // reachable.
        obj.first = null
        obj.second = null
        (value as ArrayDeque<PooledItem>).offer(obj)
    }

    override fun createLoader(multiFactory: MultiModelLoaderRegistry): ModelLoader<*, *> {
        // The value must match the kind: Resources for 6, Context for 5, LoaderSpec for 4, and
        // ClipDataBuilder for any other kind. Otherwise the cast throws.
        return when (kind) { 6 -> ResourceStreamLoader(value as Resources, multiFactory.buildLoader(Uri::class.java, InputStream::class.java))
            5 -> UriModelLoader(value as Context, 0)
            4 -> SpecLoader(value as LoaderSpec,1)
            else -> CachedModelLoader(value as ClipDataBuilder)
        }
    }

    /** Creates a holder of the given kind without a value. */
    constructor(kind: Int, marker: Char) : this(null, kind)

    /** Creates a holder, instantiating the default value for the given kind. */
    constructor(kind: Int, marker: Byte) : this(when (kind) {
        // Kinds not listed here get a LoaderSpec(7) default.
        8 -> ClipDataBuilder(5)
        // The 4 bytes hold one Int for updateDigest.
        10 -> ByteBuffer.allocate(4)
        12 -> { Hashing.hexChars; ArrayDeque<PooledItem>(0) }
        16 -> AtomicInteger(0)
        22 -> TaskState()
        28 -> ValueStore()
        else -> LoaderSpec(7) }, kind)

    /**
     * The map is copied before being wrapped, so later changes to delegate.content do not show
     * through.
     */
    constructor(delegate: AnimationContext) : this(Collections.unmodifiableMap(HashMap(delegate.content as HashMap<Any?, Any?>)), 21)

    constructor(context: Context) : this(AttachmentFileHelper(context, 0), 2)

    constructor(query: String) : this(query, 3)

    constructor(workDatabase: WorkDatabase) : this(workDatabase, 20)

    constructor(view: View) : this(if (Build.VERSION.SDK_INT >= 30) E_2(view, 13).also { it.c = view } else AnimationContext(view, 13), 18)

    /** Creates a holder backed by a concurrent map, validating the given per-route maximum. */
    constructor(type: Int) : this(ConcurrentHashMap<Any, Any>(), 23) { Args.validate(type, "Default max per route") }


    /** Creates a holder wrapping the given insets controller. */
    constructor(insetsController: WindowInsetsController?) : this(E_2(null as View?, 13).also { compat -> compat.d = insetsController }, 18)


    override fun onComplete() {
      val writer = (value as ActivityBinding).observer as ScrollContainer
       writer.onComplete()
    }

    override fun onError(e: Throwable) { val writer = (value as ActivityBinding).observer as ScrollContainer
      writer.onError(e)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
      return false
    }

    override fun onMenuModeChange(menu: MenuBuilder) { val toolbarWrapper = (value as ToolbarHost)
      if (toolbarWrapper.decor.toolbar.isOverflowMenuShowing()) {
          // While the overflow menu shows, a mode change closes the panel. Otherwise the panel
          // opens only if onPreparePanel accepts it.
          toolbarWrapper.windowCallback.onPanelClosed(108, menu)
      } else if (toolbarWrapper.windowCallback.onPreparePanel(0, null, menu)) toolbarWrapper.windowCallback.onMenuOpened(108, menu)
    }

    override fun buildSnapshot(): Any { val holder = value as s1_2
      return BindingSnapshot(
        (holder.a) as Dependency,
        (holder.b) as Dependency,
        (holder.c) as Dependency,
        (holder.d) as Dependency,
        (holder.f) as BindingSource,
        (holder.g) as BindingSource,
        (holder.i) as ActivityBinding)
    }

    override fun onPostMessage(view: WebView, message: InvocationHandler, sourceOrigin: Uri,
        isMainFrame: Boolean, replyProxy: InvocationHandler) {
        val messageBoundaryInterface = DeepLinkHandler.cast(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface

        val portsInvocationHandlers = messageBoundaryInterface.ports
        // Each incoming port handler is wrapped in the same position.
        val ports = kotlin.arrayOfNulls<AnimationContext>(
                portsInvocationHandlers.size)
        for (i in portsInvocationHandlers.indices) {
            val portInvocationHandler = portsInvocationHandlers[i]
            val port = AnimationContext(9)
            port.content =
                DeepLinkHandler.cast(
                    WebMessagePortBoundaryInterface::class.java,
                    portInvocationHandler
                ) as WebMessagePortBoundaryInterface
            ports[i] = port
        }
        var postMessage: PostedMessage? = null
        // Payload types other than 0 and 1 leave postMessage null, so the listener is not called.
        if (WebFeatures.ARRAY_BUFFER.isSupported()) {
            val messagePayloadBoundaryInterface =
                    DeepLinkHandler.cast(
                        WebMessagePayloadBoundaryInterface::class.java,
                        messageBoundaryInterface.messagePayload
                    ) as WebMessagePayloadBoundaryInterface
            val messagePayloadType = messagePayloadBoundaryInterface.type
            if (messagePayloadType == 0/*STRING*/) {
                postMessage = PostedMessage(messagePayloadBoundaryInterface.getAsString())
            } else if (messagePayloadType == 1/*ARRAY_BUFFER*/) {
                postMessage = PostedMessage(messagePayloadBoundaryInterface.getAsArrayBuffer())
            }
        } else {
            // Without the array-buffer feature, only the plain data form is read.
            postMessage = PostedMessage(messageBoundaryInterface.data)
        }
        if (postMessage != null) {
            val replyProxyBoundaryInterface =
                    DeepLinkHandler.cast(
                        JsReplyProxyBoundaryInterface::class.java,
                        replyProxy
                    ) as JsReplyProxyBoundaryInterface
            val peer = replyProxyBoundaryInterface.getOrCreatePeer(
                PeerFactory(
                    replyProxyBoundaryInterface,
                    1
                )
            ) as ReplyProxy
            val listener = value as PostedMessageListener
            listener.onPostMessage(view, postMessage, sourceOrigin, isMainFrame, peer)
        }
    }




    override fun getName(): String? { return value as String? }
    override fun updateDigest(key: ByteArray, value: Any?, messageDigest: MessageDigest) {
        // A null value adds nothing to the digest, not even the key.
        val intValue: Int = (value as Int?) ?: return
        messageDigest.update(key)
        // All callers share the 4-byte buffer, so access is locked and the position is reset. A
        // second putInt without the reset would overflow. Big-endian order writes 258 as 00 00 01
        // 02.
        synchronized(this.value as ByteBuffer) { (this.value as ByteBuffer).position(0)
            messageDigest.update((this.value as ByteBuffer).putInt(intValue).array())
        }
    }
    override fun encodeToFile(data: Any, file: File, options: Options): Boolean {
        val ins = data as InputStream
        val byteArrayPool = this.value as ArrayPool
        // The 64 * 1024 = 65536-byte buffer is borrowed from the pool and released in finally on
        // every path.
        val buffer = byteArrayPool.obtain(ByteArray::class.java, 64 * 1024) as ByteArray
        var outputStream: OutputStream? = null
        var success = false
        try {
            outputStream = FileOutputStream(file)
            var read: Int
            while ((ins.read(buffer).also { read = it }) != -1) { outputStream.write(buffer, 0, read) }
            // Closing inside the try means a failed close returns false. The quiet close in
            // finally covers earlier failures.
            outputStream.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (outputStream != null) {
                try { outputStream.close() } catch (e: IOException) { /* Do nothing. */ }
            }
            byteArrayPool.release(buffer)
        }
        return success
    }

    fun cancel() {
        val st = this.value as TaskState
        // Cancelling an already completed task throws instead of returning false.
        if (!st.tryCancel()) throw IllegalStateException("Cannot cancel a completed task.")
    }

    fun setResult(result: Any?) {
        if (!(value as TaskState).trySetResult(result)) throw IllegalStateException("Cannot set the result of a completed task.")
    }

    fun setException(e: Exception) {
        val st = value as TaskState
        // Completion, the exception and notifyAll happen under the lock, and listeners run while
        // it is held. Reaching the throw means the task was already complete.
        synchronized(st.lock) { if (!st.complete) { st.complete = true; st.exception = e; (st.lock as java.lang.Object).notifyAll()
                st.notifyListeners(); return } }
        throw IllegalStateException("Cannot set the error on a completed task.")
    }

    override fun deliver(unfrozen: CancelHandle) { ((value as ActivityBinding).slot as HandleSlot).replace(unfrozen) }

    /** Sets given list of products, throws [IllegalArgumentException] if there are no products listed, or the list
     mixes product types other than "play_pass_subs". */
    fun setProductList(result: List<Any?>) {
        // Entries typed "play_pass_subs" are not counted, so they may mix with one other type.
        // ["subs", "play_pass_subs"] passes, but ["subs", "inapp"] throws.
        if (result.isEmpty()) throw IllegalArgumentException("Product list cannot be empty.")
        val products = HashSet<Any?>()

        for (product in result) { val type = (product as InAppProduct).productType
            if ("play_pass_subs" == type) {
                continue
            }; products.add(type)
        }
        if (products.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")

        }; value = zzco.zzk(result)
    }

    override fun toString(): String {
        // For kind 23 the map's contents are printed instead of the identity string.
        return if (kind == 23) value.toString() else super.toString()
    }
}
