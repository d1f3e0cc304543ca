package app.chat.ui

/** The voice message panel (VoiceRecordKeyboardFragment, in ChatVoiceFragment.kt) under the name its Kotlin callers give it. */
typealias ChatVoiceFragment = VoiceRecordKeyboardFragment
