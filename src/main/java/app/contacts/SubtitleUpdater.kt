package app.contacts

import android.view.View

/**
 * Shows the organization found by ContactLookupTask in the row's secondary text, unless the row
 * has been rebound to another contact meanwhile.
 */
class SubtitleUpdater(private val holder: ContactViewHolder, private val contactId: Long) : (String?) -> Unit {

    override fun invoke(organization: String?) {
        val text = holder.secondaryText ?: return
        if (holder.boundId == contactId && !organization.isNullOrEmpty()) {
            text.text = organization
            text.visibility = View.VISIBLE
        }
    }
}
