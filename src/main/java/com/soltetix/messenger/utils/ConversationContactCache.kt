/*
 * Defines a contact record whose number, name and optional photo URI are stored in JSON under
 * short keys through Gson's SerializedName.
 */
package com.soltetix.messenger.utils

import com.google.gson.annotations.SerializedName

class ConversationContactCache {

    data class Contact(


        @SerializedName("num")
        var number: String = "",

        @SerializedName("nm")
        var name: String = "",

        @SerializedName("ph")
        var photoUri: String? = null
    )

}
