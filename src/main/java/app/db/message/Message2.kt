/*
 * Holds one message row and turns it into preview text, a status label and, on demand, its
 * attachments. A row usually arrives through the Cursor constructor, which tolerates missing
 * columns. getSnippet and getStatusText only read fields, while loadParts fills the mutable body,
 * mimeType and parts from the system MMS part provider or from app files, chosen by transportType.
 * loadPartsThen wraps loadParts so a caller gets the message back once parts exist, and a non-null
 * parts list stops any further loading. Equality rests on ids rather than on every field, which is
 * why hashCode is constant.
 */
package app.db.message

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import ezvcard.Ezvcard
import mime.MimeTypes
import java.io.File
import java.util.Collections
import java.util.regex.Pattern

/**
 * body, mimeType and parts are var because loadParts rewrites them; equals and hashCode are
 * replaced below, while the generated copy and toString still cover every constructor field.
 */
data class Message2(val id: Long,
                    val threadId: Long,
                    val address: String?,
                    val date: Long,
                    var body: String?,
                    val transportType: Int,
                    val type: Int = 0,
                    val status: Int = 0,
                    val read: Boolean = true,
                    val systemId: Long = 0,
                    val favourite: Boolean = false,
                    val subId: Int,
                    var mimeType: String? = null,
                    var parts: List<MessageMedia>? = null) {

    /**
     * Reads a column only if the cursor has it, so partial projections work: a missing column
     * yields 0, null, sub id -1, read true or favourite false. mms_type feeds mimeType, and parts
     * is never read from the cursor, so it starts null.
     */
    constructor(cursor: Cursor)
            : this(if (cursor.getColumnIndex("_id") != -1) cursor.getLong(cursor.getColumnIndex("_id")) else 0,
            if (cursor.getColumnIndex("thread_id") != -1) cursor.getLong(cursor.getColumnIndex("thread_id")) else 0,
            if (cursor.getColumnIndex("address") != -1) cursor.getString(cursor.getColumnIndex("address")) else null,
            if (cursor.getColumnIndex("date") != -1) cursor.getLong(cursor.getColumnIndex("date")) else 0,
            if (cursor.getColumnIndex("body") != -1) cursor.getString(cursor.getColumnIndex("body")) else null,
            if (cursor.getColumnIndex("transport_type") != -1) cursor.getInt(cursor.getColumnIndex("transport_type")) else 0,
            if (cursor.getColumnIndex("type") != -1) cursor.getInt(cursor.getColumnIndex("type")) else 0,
            if (cursor.getColumnIndex("status") != -1) cursor.getInt(cursor.getColumnIndex("status")) else 0,
            cursor.getColumnIndex("read") == -1 || cursor.getInt(cursor.getColumnIndex("read")) != 0,
            if (cursor.getColumnIndex("system_id") != -1) cursor.getLong(cursor.getColumnIndex("system_id")) else 0,
            cursor.getColumnIndex("favourite") != -1 && cursor.getInt(cursor.getColumnIndex("favourite")) != 0,
            if (cursor.getColumnIndex("sub_id") != -1) cursor.getInt(cursor.getColumnIndex("sub_id")) else -1,
            if (cursor.getColumnIndex("mms_type") != -1) cursor.getString(cursor.getColumnIndex("mms_type")) else null)

    /** The row id under the name most callers use. */
    @JvmField
    val messageId: Long = id

    val messageType: Int
        get() = type

    val timestamp: Long
        get() = date

    val media: List<MessageMedia>?
        get() = parts

    /** favourite, under the name the MMS viewer reads. */
    val isFavourite: Boolean
        get() = favourite

    /** [hasMedia], as the share actions call it. */
    fun hasMedia(): Boolean = hasMedia

    /**
     * Rests only on mimeType, which loadParts can fill from the first non-text MMS part, so the
     * answer may change after loading.
     */
    val hasMedia: Boolean
        get() = !mimeType.isNullOrEmpty()

    /**
     * Appends the row id to Provider.CONTENT_URI, so id 42 gives that URI with 42 as its last path
     * segment.
     */
    val uri: Uri
        get() = ContentUris.withAppendedId(Provider.CONTENT_URI, id)

    fun getSnippet(context: Context): String {
        // Get the text of the message
        var snippet = if ((body?.length ?: 0) > 256) body?.substring(0, 256) + "…"
            else body ?: ""

        if (hasMedia) {
            if (mimeType?.lowercase() == "text/x-vcard") return "🙋 $snippet"
            else if (mimeType?.lowercase() == "text/vcard") return "🙋 $snippet"
        }

        if (hasMedia && mimeType == "application/json+lottie") {
            // Lottie
            snippet = snippet + " " + context.getString(R.string.message_part_lottie)
        } else if (hasMedia && mimeType?.startsWith("audio/") == true) {
            // Audio
            snippet = "📢 " + context.getString(R.string.message_part_audio)
        } else if (hasMedia && mimeType?.startsWith("video/") == true) {
            // Video
            snippet = "🎬 " + context.getString(R.string.message_part_video)
        } else if (hasMedia && mimeType == "image/gif") {
            // Animated GIF
            snippet = "🎬 " + context.getString(R.string.message_part_animated_gif)
        } else if (hasMedia && mimeType?.startsWith("image/") == true) {
            // Image
            snippet = "📸 " + context.getString(R.string.message_part_image)
        } else if (hasMedia) {
            // Other
            snippet = context.getString(R.string.message_part_attachment, "📸")
        } else if (body?.startsWith("https://www.google.com/maps/", true) == true
                || body?.startsWith("https://maps.google.com/", true) == true) {
            // Location
            snippet = "\uD83D\uDDFA\uFE0F " + snippet
        }

        return snippet
    }

    /**
     * Takes the first matching case, so order decides. Status 32 with a date now or earlier gives
     * scheduled. Any future date gives will-send whatever the status, so status 32 with a future
     * date lands there too. Status 0 gives pending and 2048 gives unsent, with a separate string
     * when transportType is 4. Anything else yields null.
     */
    fun getStatusText(context: Context): String? {
        return when {
            status == 32 && date <= System.currentTimeMillis() ->
                context.getString(R.string.message_status_scheduled)
            date > System.currentTimeMillis() ->
                context.getString(R.string.message_status_will_send)
            status == 0 ->
                context.getString(R.string.message_status_pending)
            status == 2048 ->
                context.getString(if (transportType == 4) R.string.message_status_unsent_telegram
                else R.string.message_status_unsent)
            else -> null
        }
    }

    /**
     * Calls back at once when parts is already set. Otherwise it hands a full load (metaDataOnly
     * false) and the callback to App.runInBackground, so the callback receives this same instance
     * after its parts are filled.
     */
    fun loadPartsThen(context: Context, callback: (Message2) -> Any?) {
        if (parts != null) callback(this)
        else {
            AppUtils.getApp(context)
            App.runInBackground({ loadParts(context, false) }, { callback(this) })
        }
    }

    /**
     * Does nothing for transport types 0 and 2, or when parts is already set. With metaDataOnly,
     * only body and possibly mimeType change and parts stays null, so a later full load still
     * runs.
     */
    fun loadParts(context: Context, metaDataOnly: Boolean) {
        if (transportType != 0 && transportType != 2 && parts == null) {
            if (transportType == 1) {
                // Parse multi-part MMS
                val mmsText = StringBuilder()
                // mmsText gathers the new body: text parts joined by line breaks, an audio
                // duration, or a name taken from an attachment.
                val mmsParts = ArrayList<MessageMedia>()

                // Get all the parts of this MMS message
                context.contentResolver.query(Uri.parse("content://mms/part"),
                        null, "mid=$systemId", null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Each row of the part table whose mid equals systemId is one part, and ct
                        // gives its content type.
                        val contentType = cursor.getString(cursor.getColumnIndex("ct"))

                        // A throw while handling one part skips just that part; the loop continues
                        // with the next row.
                        try {
                            val mmsIsText = contentType == "text/plain"
                            var partText: String? = null

                            if (mmsIsText) {
                                // A non-null _data column means the text is stored in a file, read
                                // through the part's own content URI and decoded as UTF-8.
                                val cid = cursor.getString(cursor.getColumnIndex("_data"))

                                if (cid != null) {
                                    partText = ""

                                    // This part of the message is stored as a file
                                    context.contentResolver.openInputStream(Uri.parse("content://mms/part/"
                                            + cursor.getString(cursor.getColumnIndex("_id"))))?.use {
                                        partText = String(it.readBytes(), Charsets.UTF_8)
                                    }
                                } else {
                                    // This part of the message is included directly in the "text" column
                                    partText = cursor.getString(cursor.getColumnIndex("text"))
                                }
                            } else if (contentType == "application/smil") {
                                // Ignore SMIL metadata
                                continue
                            } else {
                                // The first non-text, non-SMIL part sets mimeType when the cursor
                                // gave none, even if that part is later skipped as unsupported.
                                if (mimeType == null) mimeType = contentType

                                val partUri = Uri.parse("content://mms/part/" + cursor
                                        .getString(cursor.getColumnIndex("_id")))

                                // Try to load this part as an attachment
                                if (MimeTypes.isSupportedMime(contentType) && (!metaDataOnly
                                                || mmsText.isEmpty())) {
                                    // Supported types are read in full loads, or in metadata mode
                                    // only while no text has been gathered, so the snippet can
                                    // still be filled.
                                    context.contentResolver.openInputStream(partUri)?.use {
                                        val data = it.readBytes()
                                        val message = MessageMedia(contentType!!, data, partUri)

                                        // The part is added to the list before the name is parsed,
                                        // so a parse throw loses only the snippet text, not the
                                        // attachment.
                                        if (!metaDataOnly) mmsParts += message

                                        if (mmsText.isEmpty()) // Use vCard full name as snippet
                                            mmsText.append(Ezvcard.parse(String(data, Charsets.UTF_8))
                                                    .first().formattedName.value)
                                    }
                                } else if (!metaDataOnly && (contentType?.startsWith("image/") == true
                                                || contentType?.startsWith("video/") == true
                                                || contentType == "application/json+lottie")) {
                                    // Add image/video/Lottie attachments
                                    context.contentResolver.openInputStream(partUri)?.use {
                                        // Images, videos and Lottie data outside the supported set
                                        // are kept only in full loads and add nothing to the text.
                                        val data = it.readBytes()
                                        mmsParts += MessageMedia(contentType!!, data, partUri)
                                    }
                                } else if (contentType?.startsWith("audio/") == true) {
                                    // The duration is read even in metadata mode, so an audio
                                    // message can still get a text body. A failure here is only
                                    // logged, and the part is still loaded in full mode.
                                    try {
                                        // Determine the duration of the audio message
                                        val retr = MediaMetadataRetriever()
                                        val durationStr = try {
                                            retr.setDataSource(context, partUri)
                                            retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                        } finally {
                                            // release sits in finally so the retriever is freed
                                            // even when setDataSource throws.
                                            retr.release()
                                        }
                                        // A missing or non-numeric duration becomes 0, which shows
                                        // as 00:00.
                                        val duration = durationStr?.toLongOrNull() ?: 0L

                                        // Show duration of the audio message in a format that's user-friendly
                                        val minutes = (duration / 60000).toString()
                                        // For 125000 ms, minutes is 2 and seconds is 125 % 60 = 5,
                                        // shown as 02:05. Minutes are not capped, so 3600000 ms
                                        // shows as 60:00.
                                        val seconds = (duration / 1000 % 60).toString()

                                        mmsText.append(minutes.padStart(2, '0')).append(":").append(seconds.padStart(2, '0'))
                                    } catch (e: Exception) {
                                        AppUtils.logException("Message.loadMmsParts", e)
                                    }

                                    if (!metaDataOnly) {
                                        context.contentResolver.openInputStream(partUri)?.use {
                                            val data = it.readBytes()

                                            mmsParts += MessageMedia(contentType!!, data, partUri)
                                        }
                                    }
                                } else {
                                    // Other types add nothing; the debug line is written only in
                                    // full loads.
                                    if (!metaDataOnly) AppUtils.logDebug("Message.loadMmsParts", "Unsupported MMS part content type: $contentType")
                                }
                            }

                            if (mmsIsText) {
                                // Append the text of this part to our message snippet
                                if (mmsText.isNotEmpty()) mmsText.append("\n")
                                // Text parts are joined in cursor order, so parts "Hi" and "there"
                                // give the two lines "Hi" and "there".
                                mmsText.append(partText)
                            }
                        } catch (parseException: Throwable) {
                            // Skip parts that fail to load
                        }
                    }
                }

                // body is replaced even when nothing was gathered, which leaves it empty.
                body = mmsText.toString()

                // parts is set even when empty, so a full load is not repeated.
                if (!metaDataOnly) parts = mmsParts
            } else if (transportType == 3 && mimeType != null && !metaDataOnly) {
                // Load a single part stored in a file
                try {
                    // Transport type 3 reads one file from the app's files directory, named by
                    // MessageHelper.getMmsFileName, wholly into memory; if reading throws, parts
                    // stays null.
                    parts = Collections.singletonList(MessageMedia(
                            mimeType!!,
                            File(context.filesDir, MessageHelper.getMmsFileName(id))))
                } catch (e: Exception) {
                    // Leave the parts unset if the file can't be read
                }
            } else if (transportType == 4 && mimeType != null && !metaDataOnly) {
                // Load a single Telegram part
                try {
                    // Transport type 4 does the same with the file named telegram followed by the
                    // id and .mms.
                    parts = Collections.singletonList(MessageMedia(mimeType!!,
                            File(context.filesDir, "telegram$id.mms")))
                } catch (e: Exception) {
                    // Leave the parts unset if the file can't be read
                }
            }
        }
    }

    /**
     * Returns a number only when it is the sole distinct match in the body. For "call 555 1234 or
     * 555 1234" it returns "555 1234". If a different match such as "555 9999" also appears, it
     * returns null, as it does for a null body or for no match.
     */
    fun findPhoneNumber(context: Context): String? {
        val matcher = PHONE_PATTERN.matcher(body?.lowercase() ?: return null)

        // Check if we can find a valid phone number
        if (matcher.find()) {
            val number = matcher.group()

            // Only accept the number if no different number follows
            while (matcher.find()) {
                if (matcher.group() != number) return null
            }

            return number
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        // Messages are equal when their ids match, or when both a set systemId and transportType match.
        if (other !is Message2) return false

        // Because && binds tighter than ||, this reads: the ids match, or systemId is non-zero and
        // both systemId and transportType match. Two rows with ids 5 and 9 and systemId 0 are not
        // equal.
        if (other.id == id
                || systemId != 0L
                && other.systemId == systemId
                && other.transportType == transportType) return true

        return false
    }

    override fun hashCode(): Int {
        // Equality can rest on the id alone or on systemId and transportType alone, so no field
        // can be hashed without giving equal messages different hash codes.
        return 0
    }

    companion object {
        val URL_PATTERN = Pattern.compile("https?:\\/\\/(?:www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b(?:[-a-zA-Z0-9()@:%_\\+.~#?&\\/=]*)")
        /**
         * One digit, then two or more digits, spaces or hyphens, then a digit, so every match is
         * at least four characters: "123" fails while "12-3" matches.
         */
        val PHONE_PATTERN = Pattern.compile("[0-9][0-9 -]{2,}[0-9]")
    }

}
