/*
 * Checks under Robolectric how Ringtone reads a stored "kind:uri" string: the kind flags it, and
 * the notification Uri is what remains once the kind prefix is dropped.
 */
package com.soltetix.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingtoneTest {
    @Test
    fun notificationUriDropsTheKindPrefix() {
        val system = Ringtone("system:content://media/internal/audio/media/12", "Chime")
        // With the "system:" prefix the tone counts as a system one.
        assertTrue(system.isSystem())
        assertEquals("content://media/internal/audio/media/12", system.getNotificationUri().toString())
        // A five-letter kind ("music:") is cut at its own colon, not at the one of "content:".
        assertEquals("content://media/external/audio/media/3", Ringtone("music:content://media/external/audio/media/3").getNotificationUri().toString())
        // A null string is the default tone and yields no Uri.
        assertTrue(Ringtone(null).isDefault)
        assertNull(Ringtone(null).getNotificationUri())
    }
}
