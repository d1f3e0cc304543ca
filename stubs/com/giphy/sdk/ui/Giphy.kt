// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui), which no registry here serves. There is no
// GIF service to reach, so configuring only keeps the API key.
package com.giphy.sdk.ui

import android.content.Context

object Giphy {
    var apiKey: String? = null
        private set

    fun configure(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
