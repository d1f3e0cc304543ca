package app.broadcast

/** In-app broadcasts (androidx LocalBroadcastManager), under the name the hubs use. */
typealias LocalBroadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager
