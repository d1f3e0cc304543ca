/*
 * Forwards a picked phone string to ContactListFragment.pickContact.
 */
package app.contacts

class StringCallbackAdapter(private val receiver: ContactListFragment) : (String) -> Unit {
    override fun invoke(phone: String) {
        receiver.pickContact(phone)
    }
}
