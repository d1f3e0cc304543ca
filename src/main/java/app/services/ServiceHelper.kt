package app.services

/** androidx ServiceCompat (startForeground with a service type), under the name MultiTask uses. */
typealias ServiceHelper = androidx.core.app.ServiceCompat
