package app.broadcast

/** In-app broadcasts (androidx LocalBroadcastManager), under the name MultiTask uses. */
typealias LocalBroadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager
