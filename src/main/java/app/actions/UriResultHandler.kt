package app.actions

import android.net.Uri

/** A callback handed a picked or saved Uri (ActionHandler kind 7 forwards the result to it). */
typealias UriResultHandler = (Uri) -> Any?
