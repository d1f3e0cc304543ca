/*
 * Static helpers for build-variant flags, HTTP timeouts, contact avatars, contact cursors, gated
 * logging and small map builders. appContext is lateinit and must be assigned before any variant
 * flag is read, or the read throws. The avatar code is layered: createAvatarDrawable tints a
 * placeholder, createAvatarBitmap renders it and synchronously overlays a saved file or URI image,
 * and loadAvatar binds the same sources to an ImageView asynchronously through Glide. The map
 * builders share calculateHashMapCapacity to presize storage and putAllPairs to fill it.
 */
package app.util

import app.ui.AdIconLoadListener
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.loader.content.CursorLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import org.apache.http.params.AbstractHttpParams
import org.apache.http.params.HttpParams
import org.apache.http.util.Args
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.NoSuchElementException

object ContextUtils {

    /**
     * Set once at startup. Every variant flag below reads its bool resource through this context.
     */
    lateinit var appContext: App

    // Variant flags of this build (bool resources): the privacy variant shows the chat tabs and
    // the folder switch, the search variant the search tab and the clear-chat button.
    fun isPrivacyVariant() = appContext.resources.getBoolean(R.bool.variantPrivacy)

    fun hasSearchTab() = appContext.resources.getBoolean(R.bool.variantSearch)

    fun isClearHidden() = appContext.resources.getBoolean(R.bool.variantClearHidden)

    fun isFreeCoinsHidden() = appContext.resources.getBoolean(R.bool.variantFreeCoinsHidden)

    fun isTabletLayout() = appContext.resources.getBoolean(R.bool.variantTabletLayout)

    var actionBarMethodLookedUp = false

    var onMenuKeyEventMethod: Method? = null

    var dialogListenerLookedUp = false

    var dialogOnKeyListenerField: Field? = null

    var dialogOnKeyListenerFieldAlt: Field? = null

    var keyCodeFieldLookedUp = false

    var cachedClass: Class<*>? = null

    var fieldLookedUp = false

    var cachedField: Field? = null

    var secondFieldLookedUp = false

    var cachedFieldAlt: Field? = null

    var cachedFieldLookedUp = false

    /**
     * Returns the connection-manager timeout if one is set, otherwise the int connection timeout,
     * otherwise 0. Args.notNull rejects a null params with IllegalArgumentException.
     */
    fun getConnectionTimeout(params: HttpParams): Long {
        Args.notNull(params, "HTTP parameters")
        // If set, this parameter must be stored as a Long. When it is absent, params must be an
        // AbstractHttpParams, or the cast below throws ClassCastException.
        val timeoutObj = params.getParameter("http.conn-manager.timeout") as Long?
        return timeoutObj ?: (params as AbstractHttpParams).getIntParameter("http.connection.timeout", 0).toLong()
    }

    fun convertDuration(duration: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
        // TimeUnit.convert truncates and saturates on overflow, so 1500 milliseconds converted to
        // seconds gives 1.
        return targetUnit.toTimeUnit().convert(duration, sourceUnit.toTimeUnit())
    }

    /**
     * Returns a tinted placeholder. The color is i if given, or else R.color.avatar_background1
     * offset by str2's chat color index, so those color resources must have consecutive ids; index
     * 2 picks the id two past avatar_background1.
     */
    fun createAvatarDrawable(context: Context, str: String, str2: String, i: Int?): Drawable {
        // 检查是否使用emoji头像
        val avatarDrawable: Drawable?
        val a = App.mutableFlag
        // With the emojiAvatar preference off, or the emoji drawable missing, the default avatar
        // resource is used instead.
        if (AppUtils.getApp(context).prefs.prefs.getBoolean("emojiAvatar", false)) {
            val drawable = ContextCompat.getDrawable(context, R.drawable.avatar_emoji)
            avatarDrawable = drawable?.mutate()
        } else {
            avatarDrawable = null
        }
        // mutate() gives the drawable its own state, so the color filter below does not tint other
        // users of the same resource.
        val mutate = avatarDrawable ?: context.resources.getDrawable(R.drawable.avatar).mutate()

        // 头像背景颜色
        val color = i ?: ResourcesCompat.getColor(
            context.resources,
            R.color.avatar_background1 + AppUtils.getApp(context).prefs.getChatColorIndex(str2),
            null
        )

        // 设置着色模式为 SRC_ATOP，进行颜色填充
        mutate.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        // 返回处理后的头像 Drawable
        return mutate
    }

    /**
     * Builds a square 64dp avatar bitmap: the tinted placeholder first, then the file saved under
     * str2 if it exists, then the str3 URI image if that loads. Glide's submit().get() blocks, so
     * call this off the main thread.
     */
    fun createAvatarBitmap(
        context: Context,
        str: String?,
        str2: String,
        str3: String?,
    ): Bitmap {
        // 创建头像 Drawable
        val createAvatarDrawable = createAvatarDrawable(context, str ?: str2, str2, null)

        // 计算Dp转换为 Px
        val f = 64f * context.resources.displayMetrics.density
        // Truncates toward zero: density 2.625 gives f = 168.0 and a 168x168 bitmap.
        val i = f.toInt()

        // 创建 ARGB_8888 位图
        var createBitmap: Bitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888)

        // 将创建的 Drawable 绘制到 Bitmap 的 Canvas 上
        val canvas = Canvas(createBitmap)
        // Bounds are the intrinsic size and the canvas scale maps that size to f. A 48px drawable
        // at density 2.0 is scaled by 128/48.
        createAvatarDrawable.setBounds(
            0, 0, createAvatarDrawable.intrinsicWidth,
            createAvatarDrawable.intrinsicHeight
        )

        canvas.save()

        // 缩放为 64dp 绘制到 Canvas 上
        canvas.scale(
            f / createAvatarDrawable.intrinsicWidth,
            f / createAvatarDrawable.intrinsicHeight
        )
        createAvatarDrawable.draw(canvas)
        canvas.restore()

        // 判断是否包含用户自定义头像
        val file = File(context.filesDir, avatarFileName(str2))
        // This load sits outside the try, so a failure here reaches the caller instead of falling
        // back.
        if (file.exists()) {
            // 使用 Glide 同步加载本地头像文件
            val t = Glide.with(context).asBitmap().load(Uri.fromFile(file))
                .apply(RequestOptions().fallback(BitmapDrawable(context.resources, createBitmap))).submit().get()

            // 64dp 对应的像素大小
            val d = context.resources.displayMetrics.density * 64
            val i = d.toInt()

            // 根据提供的参数创建位图的缩放版本，并将其指定为新建 Bitmap
            createBitmap = Bitmap.createScaledBitmap(t, i, (d * 1).toInt(), true)
        }
        // Any exception from the URI load, including a null result, returns the bitmap built so
        // far.
        try {
            // 当传递的头像以 URI 的形式存在时
            val t = if (str3 != null) {
                Glide.with(context).asBitmap().load(Uri.parse(str3))
                    .apply(RequestOptions().fallback(BitmapDrawable(context.resources, createBitmap))).submit().get()
            } else {
                createBitmap
            }
            // 空值检查，如果为空抛出异常
            return t!!
        } catch (ignored: Exception) {
            return createBitmap
        }
    }

    /**
     * Loads phone rows with contact id, primary name, number and photo URI.
     */
    fun createContactsLoader(context: Context, selection: String?, selectionArgs: Array<String>?, i: Int): CursorLoader {
        // 标志位 4 表示不使用 selectionArgs
        var selectionArgs: Array<String>? = selectionArgs

        // Other bits of i have no effect here.
        if (i and 4 != 0) {
            selectionArgs = null
        }

        // Sorting by lower() keeps names in case-insensitive order. A contact with several numbers
        // gives several rows.
        return CursorLoader(
            context,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            ),
            selection,
            selectionArgs,
            "lower(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + ") ASC"
        )
    }

    /**
     * Tells a key mapped to null, which returns null, apart from an absent key, which throws.
     */
    fun getValueOrThrow(key: String, map: HashMap<String, Any?>): Any? {
        val value = map[key]

        if (value != null) return value

        if (!map.containsKey(key)) throw NoSuchElementException("Key $key is missing in the map.")

        return value
    }

    /**
     * Pairs are inserted in order, so a later duplicate key overwrites an earlier value.
     */
    fun createHashMap(vararg pairs: Pair<Any?, Any?>): HashMap<Any?, Any?> = HashMap<Any?, Any?>(calculateHashMapCapacity(pairs.size)).apply { putAllPairs(this, pairs) }

    /**
     * Levels 2 and 5 are Log.VERBOSE and Log.WARN, so each message is written only when that tag
     * is loggable at that level.
     */
    fun logVerbose(str: String) {
        if (Log.isLoggable("InstallReferrerClient", 2)) {
            Log.v("InstallReferrerClient", str)
        }
    }

    fun logWarning(str: String) {
        if (Log.isLoggable("InstallReferrerClient", 5)) {
            Log.w("InstallReferrerClient", str)
        }
    }

    // 根据键值对预估哈希容量
    fun calculateHashMapCapacity(i: Int): Int = when {
        // A negative count is passed through unchanged. HashMap rejects a negative capacity with
        // IllegalArgumentException.
        i < 0 -> i
        // 0, 1 and 2 pairs get capacities of 1, 2 and 3.
        i < 3 -> i + 1
        // Sized so that i entries fit under the 0.75 load factor: 5 gives (6.67 + 1).toInt() = 7.
        i < 1073741824 -> (i / 0.75f + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }

    // 单项键值对映射
    fun toMapCopy(pair: Pair<Any?, Any?>): Map<Any?, Any?> {
        // The result is immutable, so put throws UnsupportedOperationException.
        return Collections.singletonMap(pair.first, pair.second)
    }

    // 复制映射
    fun copyToLinkedHashMap(map: Map<Any?, Any?>): LinkedHashMap<Any?, Any?> {
        // Keeps the source's iteration order in a mutable copy.
        val copy = LinkedHashMap<Any?, Any?>().apply { map.forEach{ put(it.key, it.value) } }
        return copy
    }

    // 按映射大小返回空映射、单项映射或副本
    fun toOptimizedMap(map: Map<Any?, Any?>): Map<Any?, Any?> = when (map.size) {
        0 -> emptyMap()
        // For one entry, returns an immutable singleton. Only maps with two or more entries come
        // back mutable.
        1 -> map.entries.iterator().next().let { Collections.singletonMap(it.key, it.value) }
        else -> copyToLinkedHashMap(map)
    }

    // 一组键值对映射
    fun mapOfPairs(vararg pairs: Pair<Any?, Any?>): Map<Any?, Any?> {
        // A LinkedHashMap keeps first-insertion order, so a repeated key updates its value but
        // keeps its first position.
        return if (pairs.size > 0) LinkedHashMap<Any?, Any?>(calculateHashMapCapacity(pairs.size)).apply { putAllPairs(this, pairs) } else emptyMap()
    }

    // 复制到内存单元格
    fun copyToMemoryCell(cursor: Cursor, os: Array<Any?>?): MatrixCursor {
        // The contact id goes into the _ID column. The four columns match those of
        // createContactsLoader.
        val matrixCursor = MatrixCursor(
            arrayOf(
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            )
        )
        // os, when given, becomes the first row. It must hold exactly four values, or addRow
        // throws IllegalArgumentException.
        if (os != null) matrixCursor.addRow(os)
        // Rewinds before the first row, so the walk always starts at the top whatever position the
        // cursor was left in.
        cursor.moveToPosition(-1)
        var lastSeq = -1L
        while (cursor.moveToNext()) {
            val seq = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
            // Skips only adjacent rows with the same contact id. Ids 7, 7, 9 give rows 7 and 9,
            // but 7, 9, 7 gives three rows.
            if (seq != lastSeq) {
                matrixCursor.addRow(
                    arrayOf(
                        seq,
                        cursor.getString(
                            cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
                            )
                        ),
                        cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        ),
                        cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                        )
                    )
                )
                lastSeq = seq
            }
        }

        return matrixCursor
    }

    // 归并键值对缓冲到映射
    fun putAllPairs(map: HashMap<Any?, Any?>, pairs: Array<out Pair<Any?, Any?>>) = pairs.forEach { map.put(it.first, it.second) }

    // File name of a contact's own avatar picture in filesDir, from the address's letters and digits.
    fun avatarFileName(address: String) = "avatar_" + address.filter { it.isLetterOrDigit() } + ".png"

    /**
     * Sets the name on fontIconView and chooses the image source in this order: the str3 URI, then
     * str2's saved file, then nothing for an empty name, else the generated drawable.
     */
    fun loadAvatar(
        fontIconView: TextView?,
        imageView: ImageView?,
        str: String?,
        str2: String,
        str3: String?,
        i: Int?,
    ) {
        // 设置联系人名称
        fontIconView?.text = str ?: ""

        if (imageView != null) {
            // 本地头像文件
            val file = File(imageView.context.filesDir, avatarFileName(str2))
            // The generated avatar serves as the placeholder while the URI loads.
            if (str3 != null) {
                val request = Glide.with(imageView).load(Uri.parse(str3))
                    .placeholder(createAvatarDrawable(imageView.context, str ?: str2, str2, i))
                    .apply(RequestOptions()).listener(AdIconLoadListener(imageView, fontIconView, file, i, str, str2))

                // 绑定图片 View
                request.into(imageView)
            } else if (file.exists()) {
                // Recurses with the file's URI, which takes the str3 branch, so the recursion goes
                // one level deep.
                loadAvatar(
                    fontIconView, imageView, str, str2,
                    Uri.fromFile(file).toString(),
                    i
                )
            } else if (str == null || str == "") {
                // 空头像绑定图片 View
                Glide.with(imageView).load(null as Drawable?).into(imageView)
            } else {
                // 取消加载后直接显示生成的头像
                Glide.with(imageView).clear(imageView)
                // Clearing first cancels any pending request for this view, so a late result
                // cannot replace the drawable set here.
                imageView.setImageDrawable(createAvatarDrawable(imageView.context, str, str2, i))
            }
        }
    }

    /**
     * Reads attribute i from the platform Animation_Activity style and returns its resource id, or
     * -1 if it is unset. The TypedArray is recycled only after the read.
     */
    fun getStyleResourceId(context: Context, i: Int): Int {
        return context.obtainStyledAttributes(
            android.R.style.Animation_Activity, intArrayOf(i)
        ).let { it.getResourceId(0, -1).also { _ -> it.recycle() } }
    }

    // 键值对列表转为映射
    fun listToMap(list: ArrayList<Pair<Any?, Any?>>): Map<Any?, Any?> = when (list.size) {
        // Like toOptimizedMap, 0 or 1 pairs give immutable maps and more give a mutable
        // LinkedHashMap in list order.
        0 -> emptyMap()
        1 -> toMapCopy(list[0])
        else -> LinkedHashMap<Any?, Any?>(calculateHashMapCapacity(list.size)).apply { for (pair in list) put(pair.first, pair.second) }
    }

}
