/*
 * Holds a user record whose four fields are written to and read from JSON under short keys through
 * Gson's SerializedName annotations.
 */
package com.soltetix.messenger.telegram

import com.google.gson.annotations.SerializedName

class Telegram {

    data class User(
		
		@SerializedName("uid")
		var userId: Long = 0,
		
		@SerializedName("nm")
		var name: String = "",
		
		@SerializedName("pn")
		var phoneNumber: String = "",
		
		@SerializedName("tid")
		var threadId: Long = 0
    )

}
