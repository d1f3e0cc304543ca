package app.tasks

/** AndroidX ActivityCompat (permission requests and rationale), under the name the permission prompts use. */
typealias PermissionRequester = androidx.core.app.ActivityCompat
