package app.provider

import android.net.Uri
import app.notify.MessageHelper

/** URIs of the app's message provider, under the name the favourites list uses. */
object ProviderUris {
    /** The favourite messages of a thread, or of every thread for id 0. */
    @JvmStatic
    fun favouritesUri(threadId: Long): Uri = MessageHelper.getFavouritesUri(threadId)
}
