package com.soltetix.messenger.bubble

import com.soltetix.messenger.chat.ChatActivity

/**
 * The chat shown in a notification bubble: from Android 11 a conversation's chat head is a bubble
 * (ChatHeadService.isAndroidR) that opens this screen instead of the overlay service. It is the
 * chat screen itself; the activity tracker leaves its start alone (no deep-link handling).
 */
class BubbleActivity : ChatActivity()
