package app.media

/** A running media step and the progress dialog shown meanwhile, which closes once the step is done. */
class MediaProgress(@JvmField var dialog: Any?)
