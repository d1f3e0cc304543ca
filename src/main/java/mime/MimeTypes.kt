package mime

/** Content types the app handles by name. */
object MimeTypes {

    private val VCARD = setOf("text/x-vcard", "text/vcard")

    /** vCards, whose contact name stands for the message text. */
    @JvmStatic
    fun isSupportedMime(contentType: String?) = contentType?.lowercase() in VCARD

    /** Attachments shown as a named document rather than as media: the vCards. */
    @JvmStatic
    fun isDocument(contentType: String?) = isSupportedMime(contentType)
}
