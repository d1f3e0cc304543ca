/*
 * Robolectric tests that drive ChatActivity and the screens it opens (the recipient picker, the
 * ringtone picker, the media screen) by taps. Each test checks what reached the shadowed system:
 * SmsManager sends, the clipboard, notification channels, started intents and the app's prefs.
 * setUp installs ChatPhone before every test. Most tests then open the chat on one fixed number
 * and wait for the thread's messages cursor before tapping, since the messages load
 * asynchronously. The voice tests run a real ffmpeg process and sleep in wall-clock time.
 * tapPanel, openVoicePanel, hint and icon are shared by several tests.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.actions.MessageActionTask
import app.contacts.RingtonePickerFragment
import app.chat.ui.MediaAdapter
import app.chat.ui.VoiceRecordKeyboardFragment
import app.db.message.Message2
import app.db.message.MessageMedia
import app.notify.MessageHelper
import com.arthenica.mobileffmpeg.FFprobe
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.main.SettingsRingtoneActivity
import com.soltetix.messenger.run.AddressBook
import com.soltetix.messenger.run.ChatPhone
import com.soltetix.messenger.run.ChatPhone.await
import com.soltetix.messenger.run.ChatPhone.views
import com.soltetix.messenger.run.ChatPhone.sent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.ByteArrayOutputStream
import java.io.File

/** The chat screen (ChatActivity): opened on smsto:, it shows the thread and sends what is typed. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Cast to App so the tests can read and write its prefs.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Used as the smsto: destination and as the suffix of per-chat pref keys such as chatMuted and
     * chatColorIndex.
     */
    private val number = "5551234"

    /**
     * Runs before each test, so every test starts on a freshly installed ChatPhone.
     */
    @Before
    fun setUp() = ChatPhone.install(app)

    /**
     * The bodies seed the thread as received messages; no bodies gives an empty thread.
     */
    private fun openChat(vararg bodies: String) = ChatPhone.openChat(app, number, *bodies)

    @Test
    fun chatOpensOnItsThreadAndSendsTheTypedText() {
        val chat = openChat("Hi", "How are you?")
        // runCatching turns an exception thrown while the fragment is not yet ready into null, so
        // await keeps waiting; the count of 2 matches the two seeded bodies.
        val adapter = await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 2 } }
        val input = chat.findViewById<EditText>(R.id.chat_entry_box)
        // The counter shows what is left of the SMS once 20 characters or fewer remain: 150 of 160 -> "10/1".
        input.setText("x".repeat(150))
        // text_view is the SMS counter beside the input.
        assertEquals("10/1", chat.findViewById<TextView>(R.id.text_view).text.toString())
        input.setText("Fine, thanks")
        // picker_button is the send button while the input holds text.
        chat.findViewById<View>(R.id.picker_button).performClick()
        // sent() looks up the SMS that carries this text; await retries until it exists.
        val sms = await("the SMS") { sent("Fine, thanks") }
        assertEquals(number, sms.destinationAddress)
        // A successful send clears the input.
        assertEquals("", input.text.toString())
        // The sent message joins the thread on screen.
        await("the sent row") { adapter.cursor?.takeIf { it.count == 3 } }
    }

    @Test
    fun simButtonSwitchesTheSimTheTypedTextIsSentOn() {
        // Two active SIMs with subscription ids 3 and 4, so the chat has a SIM to switch to.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setDisplayName("SIM A").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(4).setDisplayName("SIM B").buildSubscriptionInfo())
        val chat = openChat()
        await("the thread") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.cursor }
        val sim = chat.findViewById<ImageButton>(R.id.subscription_button)
        chat.findViewById<EditText>(R.id.chat_entry_box).setText("On the other SIM")
        // Shown once there is text to send: the first SIM is chosen, a tap moves to the next.
        assertEquals(View.VISIBLE to R.drawable.sim_0, sim.visibility to shadowOf(sim.drawable).createdFromResId)
        sim.performClick()
        // infix to binds more loosely than +, so this pair is ("SIM B", sim_0 + 1): the toast
        // names the new SIM, and the icon is the resource id just after sim_0.
        assertEquals("SIM B" to R.drawable.sim_0 + 1, ShadowToast.getTextOfLatestToast() to shadowOf(sim.drawable).createdFromResId)
        chat.findViewById<View>(R.id.picker_button).performClick()
        // Subscription 4 is SIM B, so the text must go out on its manager.
        val radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(4))
        // A short text fits in a single part, so the parts list holds just the typed string.
        val sms = await("the SMS on SIM B") { radio.lastSentMultipartTextMessageParams?.takeIf { it.parts == listOf("On the other SIM") } }
        assertEquals(number, sms.destinationAddress)
    }

    @Test
    fun speechChoiceStartsTheRecogniserWhoseTextFillsTheInput() {
        val chat = openChat()
        await("the thread") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.cursor }
        chat.findViewById<View>(R.id.btn_speech).performClick()
        val dialog = await("the voice choice") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Of the two choices in the voice dialog, this one starts speech recognition.
        dialog.findViewById<View>(R.id.btnSpeechToText).performClick()
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // The recogniser returns two candidates; only the first may end up in the input.
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("See you soon", "Sea you soon")))
        assertEquals("See you soon", chat.findViewById<EditText>(R.id.chat_entry_box).text.toString())
    }

    @Test
    fun optionsSheetItemsRunTheActionTheyName() {
        val chat = openChat("Meet at 5")
        // Waits for the bubble whose text is the seeded message, so that tapping it opens the
        // options sheet.
        val text = await("the message row") { views(chat.window.decorView).firstOrNull { it.id == R.id.messageText && (it as TextView).text.toString() == "Meet at 5" } }
        fun choose(label: String) {
            text.performClick() // a tap on the bubble text opens the sheet
            val sheet = await("the options sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            // Sheet items are found by their label text among all views of the dialog's window.
            views(sheet.window!!.decorView).first { it is TextView && it.text.toString() == label }.performClick()
            // Lets the work that the chosen item posted run before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        choose(chat.getString(R.string.copy_message))
        assertEquals("Meet at 5", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        choose(chat.getString(R.string.forward_message))
        // Forward opens RecipientInputActivity to pick who gets the message.
        assertEquals(RecipientInputActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    /** Taps the menu panel's item [id]; a thread's first load may open the panel by itself, else the toolbar's menu action opens it. */
    private fun tapPanel(chat: ChatActivity, id: Int, closes: Boolean = true) {
        // Opens the panel only when it is not already shown, so the click below always lands on a
        // visible item.
        if (!chat.isPanelShown) shadowOf(chat).clickMenuItem(R.id.action_menu)
        assertEquals(true, chat.isPanelShown)
        chat.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Most items close the panel; callers pass closes = false for items, such as colours, that
        // leave it open.
        assertEquals(!closes, chat.isPanelShown)
    }

    @Test
    fun menuPanelBlocksTheContactAndDialsIt() {
        val chat = openChat("Hello")
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        fun tap(id: Int) = tapPanel(chat, id)
        tap(R.id.block_button)
        // The block is stored per number, and the same button then offers to unblock.
        assertEquals(true, app.prefs.isChatBlocked(number))
        assertEquals(chat.getString(R.string.button_unblock), chat.findViewById<TextView>(R.id.block_button).text.toString())
        tap(R.id.search_button) // the panel's dial item
        // Drains every activity started so far and keeps the last one, skipping anything the chat
        // started earlier.
        val dial = generateSequence { shadowOf(chat).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_DIAL to "tel:$number", dial.action to dial.dataString)
    }

    @Test
    fun menuPanelMutesAndUnmutesTheChat() {
        val chat = openChat("Hello")
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        tapPanel(chat, R.id.action_button) // the panel's mute item
        assertEquals(true, app.prefs.isChatMuted(number))
        assertEquals(chat.getString(R.string.button_unmute), chat.findViewById<TextView>(R.id.action_button).text.toString())
        tapPanel(chat, R.id.action_button)
        // Unmuting removes the pref key rather than storing false.
        assertEquals(false, app.prefs.prefs.contains("chatMuted$number"))
        assertEquals(chat.getString(R.string.button_mute), chat.findViewById<TextView>(R.id.action_button).text.toString())
    }

    @Test
    fun menuPanelColourPickIsStoredAndTintsTheBubbles() {
        val chat = openChat("Hello")
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        tapPanel(chat, R.id.call_button, closes = false) // the panel's colours item: its sheet opens over the panel
        val sheet = await("the colour sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        val grid = sheet.findViewById<ViewGroup>(R.id.grid)
        // The pick is 4 unless 4 is already stored, then 5, so the tap always changes the stored
        // index.
        val pick = if (app.prefs.getChatColorIndex(number) == 4) 5 else 4
        grid.getChildAt(pick).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The default of -1 makes a missing key fail the check.
        assertEquals(pick, app.prefs.prefs.getInt("chatColorIndex$number", -1))
        // The chosen swatch shows the check icon.
        assertEquals(R.drawable.ic_check_white_24dp, shadowOf((grid.getChildAt(pick) as ImageView).drawable).createdFromResId)
        // The rows are drawn again: the contact's name in their header takes the picked colour.
        val colour = ContextCompat.getColor(app, R.color.bubble_friend_first + pick) and 0xFFFFFF
        // Searches the messages fragment for a Spanned text whose foreground span carries that
        // RGB.
        await("the header in the new colour") { views(chat.getMessagesFragment()!!.requireView()).map { (it as? TextView)?.text }.firstOrNull { text ->
            text is Spanned && text.getSpans(0, text.length, ForegroundColorSpan::class.java).any { it.foregroundColor and 0xFFFFFF == colour } } }
    }

    @Test
    fun menuPanelRingtoneItemOpensThePickerWhoseChoiceIsKeptForTheContact() {
        // A ringtone uri with a music: prefix pointing into the app's file provider.
        val song = Ringtone("music:content://com.soltetix.hide.sms.fileprovider/files/ringtones/song.mp3", "song.mp3")
        app.prefs.addMusicRingtone(song) // music the user added earlier
        val chat = openChat("Hello")
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        tapPanel(chat, R.id.media_button) // the panel's ringtone item
        val intent = generateSequence { shadowOf(chat).nextStartedActivity }.last()
        assertEquals(SettingsRingtoneActivity::class.java.name, intent.component!!.className)
        // Robolectric does not start activities by itself, so the picker is built directly from
        // the intent the chat sent.
        val picker = Robolectric.buildActivity(SettingsRingtoneActivity::class.java, intent).setup().get()
        picker.binding.tabLayout.getTabAt(2)!!.select() // the music tab
        // The fragment of type 2 lists music; exactly one row matches the single ringtone added
        // above.
        val list = await("the music row") { picker.supportFragmentManager.fragments.filterIsInstance<RingtonePickerFragment>()
            .firstOrNull { it.type == 2 }?.binding?.recyclerView?.takeIf { it.childCount == 1 } }
        list.getChildAt(0).findViewById<View>(R.id.radioRingtone).performClick()
        // Leaving the picker with back is followed by the check that the choice was stored.
        picker.onBackPressed()
        // Only this contact's ringtone changes; the default, read with null, stays unset.
        assertEquals(song.uri to null, app.prefs.getRingtone(number) to app.prefs.getRingtone(null))
        // This contact's notifications get a channel of their own.
        assertTrue(app.getSystemService(NotificationManager::class.java).notificationChannels.any { it.id == app.prefs.getNotificationChannelName(number) })
    }

    @Test
    fun newMessageScreenFiltersTheContactsAndOpensTheChosenOnesChat() {
        // Installs a fresh address book that the recipient screen lists from.
        val book = AddressBook.install()
        book.add("Alice Smith", "5551234")
        book.add("Bob Jones", "5550001")
        val screen = Robolectric.buildActivity(RecipientInputActivity::class.java).setup().get()
        fun names() = views(screen.window.decorView).filter { it.id == R.id.textName && it.isShown }.map { (it as TextView).text.toString() }
        // Both contacts are listed, in this order, before any filter is typed.
        await("both contacts") { names().takeIf { it == listOf("Alice Smith", "Bob Jones") } }
        screen.findViewById<EditText>(R.id.editSearch).setText("bob")
        // The typed text is offered as a row of its own first, then the matching contacts.
        await("the filtered list") { names().takeIf { "Bob Jones" in it && "Alice Smith" !in it } }
        // The click goes to the row layout that contains Bob's name, not to the name's TextView.
        views(screen.window.decorView).first { row -> row.id == R.id.layoutRow && row.isShown &&
            views(row).any { it.id == R.id.textName && (it as TextView).text.toString() == "Bob Jones" } }.performClick()
        val chat = await("the chat") { shadowOf(screen).nextStartedActivity }
        // The chosen contact's chat opens on their own number.
        assertEquals(ChatActivity::class.java.name to "smsto:5550001", chat.component!!.className to chat.dataString)
    }

    /** The voice panel, opened as the user does: the speech button, then "voice message" in its dialog. */
    private fun openVoicePanel(chat: ChatActivity): VoiceRecordKeyboardFragment {
        // Waits for the thread cursor, so the speech button is tapped on a loaded chat.
        await("the thread") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.cursor }
        chat.findViewById<View>(R.id.btn_speech).performClick()
        val dialog = await("the voice choice") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        dialog.findViewById<View>(R.id.btnVoiceMessage).performClick()
        // The voice panel is the fragment at index 5; it must be resumed and bound before tests
        // use its views.
        return await("the voice panel") { (chat.getFragment(5) as VoiceRecordKeyboardFragment?)?.takeIf { it.isResumed && it.binding != null } }
    }

    /**
     * The hint is shown in the chat's input fragment, not in the voice panel.
     */
    private fun hint(chat: ChatActivity) = chat.chatInputFragment!!.binding!!.textVoiceHint.text.toString()

    /**
     * Resource id of the action button's current icon, which tells play from stop.
     */
    private fun icon(voice: VoiceRecordKeyboardFragment) = shadowOf((voice.binding!!.actionButton as ImageButton).drawable).createdFromResId

    @Test
    fun voicePanelRecordsThenPicksAnEffect() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat()
        val voice = openVoicePanel(chat)
        assertEquals(chat.getString(R.string.hold_to_record), hint(chat))
        val b = voice.binding!!
        // With the permission granted, the first tap starts recording and the next one stops it.
        b.actionButton!!.performClick()
        assertEquals(true, voice.isRecording())
        assertEquals(chat.getString(R.string.swipe_left_to_stop), hint(chat))
        assertEquals(View.INVISIBLE, (b.recyclerView as View).visibility) // no effects while recording
        Thread.sleep(1100) // the recording's length is wall-clock time
        b.actionButton!!.performClick()
        assertEquals(true to false, voice.hasRecording() to voice.isRecording())
        // After about 1.1 s the timer shows between 00:01 and 00:09.
        assertTrue((b.timeText as TextView).text.matches(Regex("00:0[1-9]")))
        assertEquals(chat.getString(R.string.swipe_left_to_cancel), hint(chat))
        assertEquals(R.drawable.ic_media_play, icon(voice))
        // A tap on an effect's card snaps the carousel to it and names it.
        val rv = b.recyclerView as RecyclerView
        val card = await("the effect cards") { views(rv).firstOrNull { it.id == R.id.label && (it as TextView).text.toString() == "Fast" } }
        // Climbs from the label to its ancestor that is a direct child of the carousel, which is
        // the card itself.
        generateSequence(card) { it.parent as? View }.first { it.parent === rv }.performClick()
        // Index 1 is the "Fast" preset.
        assertEquals(1, voice.presetIndex)
        assertEquals("Fast", (b.titleText as TextView).text.toString())
    }

    @Test
    fun voiceRecordingWaitsForTheMicrophonePermission() {
        val chat = openChat()
        val voice = openVoicePanel(chat)
        voice.binding!!.actionButton!!.performClick()
        // Without the permission, the tap only requests it and does not record.
        val request = shadowOf(chat).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(false, voice.isRecording())
        // Granted: recording starts without another tap.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not answer permission requests, so the grant is delivered to the chat
        // directly.
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, voice.isRecording())
    }

    /** The microphone: 3 s of a 440 Hz tone where the recorder's output goes, as the recorder writes it (AAC in MPEG-4, 24 kHz). */
    private fun microphone(file: File) = assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
        "-ar", "24000", "-c:a", "aac", "-y", file.path).inheritIO().start().waitFor())

    @Test
    fun voiceEffectResultIsPreviewedThenSentAsMmsAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media source reports 1000 ms and no preparation delay, so the preview can prepare
        // and end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val chat = openChat("Say it")
        val adapter = await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        val voice = openVoicePanel(chat)
        val button = voice.binding!!.actionButton!!
        button.performClick()
        // Recording is started and stopped at once; its file is then overwritten with a real tone
        // for the effect to work on.
        button.performClick()
        val recording = voice.recordFile!!.also { microphone(it) }
        // snapToPreset(1) picks "Fast" directly, without tapping its card.
        voice.snapToPreset(1) // "Fast", as its card does
        // Play: ffmpeg leaves the effect's result beside the recording, and it plays.
        button.performClick()
        await("the preview") { voice.player?.takeIf { it.isPlaying } }
        val result = File(recording.path + ".mp3")
        // The result must be non-empty and differ from the recording, so the effect has changed
        // it.
        assertTrue(result.length() > 0 && !result.readBytes().contentEquals(recording.readBytes()))
        // "Fast" plays the 3 s at 1.67 times the speed.
        assertTrue(FFprobe.getMediaInformation(result.path)!!.streams.first().allProperties.optDouble("duration") < 2.0)
        assertEquals(R.drawable.ic_media_stop, icon(voice))
        // When the preview ends, the player is released and the icon returns to play.
        await("the preview's end") { (voice.player == null && icon(voice) == R.drawable.ic_media_play).takeIf { it } }
        // The radios outlive a test: an earlier test's last MMS is not this one.
        val radios = listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(3)).map { shadowOf(it) }
        val before = radios.map { it.lastSentMultimediaMessageParams }
        // menu_button is the panel's send button.
        chat.findViewById<View>(R.id.menu_button).performClick() // the panel's send: the effect runs again, its result goes out
        val sent = await("the MMS") { radios.indices.firstNotNullOfOrNull { i -> radios[i].lastSentMultimediaMessageParams?.takeIf { it !== before[i] } } }
        val pdu = String(File(app.cacheDir, sent.contentUri.lastPathSegment!!).readBytes(), Charsets.ISO_8859_1)
        // The PDU must carry the audio/mp3 type and every byte of the result file.
        assertTrue(pdu.contains(number) && pdu.contains("audio/mp3") && pdu.contains(String(result.readBytes(), Charsets.ISO_8859_1)))
        // The sent voice message joins the thread on screen.
        val rows = await("the sent row") { adapter.cursor?.takeIf { it.count == 2 } }
        // (dates are kept in seconds, so the two rows may come in either order)
        assertTrue((0 until rows.count).any { rows.moveToPosition(it); Message2(rows).mimeType == "audio/mp3" })
    }

    /** A stored voice message's bytes (Robolectric's player reads none). */
    private val audio = "ID3".toByteArray() + ByteArray(200) { it.toByte() }

    @Test
    fun mediaItemOfTheMenuShowsTheThreadsPictureAndPlaysItsAudio() {
        // Same media info as the preview test, so the audio row's player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val thread = MessageHelper.getThreadIdForNumber(app, number)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Stored as the chat stores a sent attachment.
        for ((mime, data) in listOf("image/png" to png, "audio/mp3" to audio)) MessageActionTask(app, Message2(0, thread, number, System.currentTimeMillis(), "",
            1, subId = -1, parts = listOf(MessageMedia(mime, data, null))), MessageActionTask.MODE_LOAD_PARTS_IF_NEEDED).invoke()
        // The count of 2 matches the picture and audio messages stored above.
        val chat = openChat()
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 2 } }
        if (!chat.isPanelShown) shadowOf(chat).clickMenuItem(R.id.action_menu)
        chat.findViewById<View>(R.id.wallpaper_button).performClick() // the panel's media item
        // Drains the started activities and keeps the last, which must be MediaActivity.
        val intent = generateSequence { shadowOf(chat).nextStartedActivity }.last()
        assertEquals(MediaActivity::class.java.name, intent.component!!.className)
        // Built directly from the chat's intent, as with the ringtone picker.
        val media = Robolectric.buildActivity(MediaActivity::class.java, intent).setup().get()
        val grid = media.findViewById<RecyclerView>(R.id.recycler)
        // Waits until both rows are laid out in the grid.
        val adapter = await("both rows") { (grid.adapter as MediaAdapter).takeIf { grid.childCount == 2 } }
        // The MMS store keeps seconds, so the two may share a date and come in either order: each row is found by its type.
        fun row(mime: String) = (0 until 2).first { adapter.cursor!!.moveToPosition(it); Message2(adapter.cursor!!).mimeType == mime }
            .let { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        val (picture, sound) = row("image/png") to row("audio/mp3")
        // Waits until the picture row's image is loaded.
        await("the picture") { picture.findViewById<ImageView>(R.id.media_image).drawable }
        // Only the audio row shows the play control.
        assertEquals(View.GONE to View.VISIBLE, picture.findViewById<View>(R.id.attachment_button).visibility to sound.findViewById<View>(R.id.attachment_button).visibility)
        sound.performClick()
        // The adapter owns the player that a tap on an audio row starts.
        val player = await("the audio playing") { adapter.mediaPlayer?.takeIf { it.isPlaying } }
        // The row is looked up again because the adapter may rebind it when playback starts.
        await("the pause icon") { shadowOf(row("audio/mp3").findViewById<ImageView>(R.id.attachment_button).drawable).createdFromResId.takeIf { it == R.drawable.ic_media_pause } }
        sound.performClick() // a second tap pauses
        assertEquals(false, player.isPlaying)
    }
}
