package app.backup

/** The backup screen's progress callback (BackupProgressCallback), under the name ActionTask uses. */
typealias UiCallback = BackupProgressCallback
