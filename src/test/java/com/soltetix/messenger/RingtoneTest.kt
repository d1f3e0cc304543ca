package com.soltetix.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until App compiles
class RingtoneTest {
    @Test
    fun notificationUriDropsTheKindPrefix() {
        val system = Ringtone("system:content://media/internal/audio/media/12", "Chime")
        assertTrue(system.isSystem())
        assertEquals("content://media/internal/audio/media/12", system.getNotificationUri().toString())
        assertTrue(Ringtone(null).isDefault)
        assertNull(Ringtone(null).getNotificationUri())
    }
}
