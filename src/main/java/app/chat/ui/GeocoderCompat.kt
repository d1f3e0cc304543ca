package app.chat.ui

/** The API 33 geocoder and back-callback helpers, under the name the map screen uses. */
typealias GeocoderCompat = GeocoderUtils
