package app.contacts

import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import com.soltetix.messenger.db.Provider

class ContactLookupTask(private val t: Any, private val id: Long, private val i: Int) : Function0<Any?>
{
    override fun invoke(): Any?
    {
        return when(i) {
            0 -> (t as Context).contentResolver.delete(ContentUris.withAppendedId(Provider.messageUri, id), null, null)
            1 -> {
                val cursor = (t as Context).contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("data1", "data4", "data6"),
                        "contact_id=? AND mimetype=?",
                        arrayOf(id.toString(), "vnd.android.cursor.item/organization"), null)
                var organization: String? = null
                if (cursor != null && cursor.moveToFirst()) {
                    val companyIndex = cursor.getColumnIndex("data1")
                    val titleIndex = cursor.getColumnIndex("data4")
                    val jobDescriptionIndex = cursor.getColumnIndex("data6")
                    // First non-blank of company, title and job description
                    if (companyIndex != -1 && !cursor.isNull(companyIndex) && !cursor.getString(companyIndex).isBlank()) {
                        organization = cursor.getString(companyIndex)
                    } else if (companyIndex != -1 && !cursor.isNull(titleIndex) && !cursor.getString(titleIndex).isBlank()) {
                        organization = cursor.getString(titleIndex)
                    } else if (companyIndex != -1 && !cursor.isNull(jobDescriptionIndex) && !cursor.getString(jobDescriptionIndex).isBlank()) {
                        organization = cursor.getString(jobDescriptionIndex)
                    }
                }
                cursor?.close()
                organization
            }
            // Kind 2 was Fresco's own merged code (an internal ImagePipelineExperiments.Builder
            // member that no public Fresco API offers); nothing creates it.
            else -> null
        }
    }
}
