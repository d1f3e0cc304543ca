/*
 * Runs a chat screen for one address, built on ChatBaseActivity's message, input and
 * keyboard-panel fragments. onCreate accepts only an sms, smsto or mmsto intent URI and uses its
 * address both as the query and to build an AirMsgPeer. It then tints the toolbar, status bar,
 * bubbles and input with the AirMsg colours. Whether the chat is live is worked out on each read
 * of isActiveChat from app.airMsg's status and peer. updateChatLayout and onPrepareOptionsMenu use
 * that flag to show or hide the input fragment and to play or stop the Lottie status icon.
 * onResume refreshes the layout and registers statusReceiver, onPause unregisters it, and all
 * sending is handed to App.runInBackground as a task plus a callback.
 */
package com.soltetix.messenger.airmsg

import app.actions.DismissCallback
import app.actions.MessengerCallback
import shared.SelectionUpdate
import app.actions.ActivityActionListener
import shared.MenuUtils
import app.actions.MultiActionReceiver
import app.wifidirect.AirMsgChatCallback
import airchat.AirMsgSendTask
import airchat.ChatRunnable
import app.wifidirect.LottieListener
import app.wifidirect.AirMsgPeer
import airchat.ChatClickListener
import app.chat.ui.ConversationAdapter
import app.chat.ui.SelectionListener
import app.chat.ui.ChatBaseActivity
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.databinding.SharedViewBinding
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.ChatMessagesFragment
import com.soltetix.messenger.utils.ConversationContactCache
import sticker.StickerKeyboardFragment
import emoji.EmojiKeyboardFragment
import app.util.ListUtils
import compat.CompatUtils
import androidx.core.content.ContextCompat
import phone.PhoneRegionUtil
import animation.ColorConstants
import animation.AnimationListener
import animpath.AnimationKeyPath
import broadcast.LocalBroadcaster
import broadcast.register
import broadcast.unregister
import views.Views

class AirMsgChatActivity : ChatBaseActivity(), SelectionListener {
    /**
     * Assigned once in onCreate from views looked up by id; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SharedViewBinding
    /**
     * Registered in onResume and unregistered in onPause, so it only receives status broadcasts
     * while the activity is resumed.
     */
    val statusReceiver = MultiActionReceiver(this, 3)
    /**
     * Stays null until the options menu is created, or if styleMenuItem returns something else;
     * every use below is null-safe for that reason.
     */
    var animationView: LottieAnimationView? = null

    override fun sendText(text: String) {
        // Empty text is dropped before the sound, the background send and the clearing of the
        // input.
        if (text.length == 0) return
        playSound(R.raw.sent)
        // The send is only queued here; the input is cleared right away, without waiting for the
        // background result.
        App.runInBackground(DismissCallback(2, text, this), AirMsgChatCallback(this, 2))
        val fragment: ChatInputFragment? = this.chatInputFragment
        fragment?.setInputText("")
    }

    override fun sendAttachment(fileName: String?, mimeType: String, data: ByteArray) {
        playSound(R.raw.sent)
        // Unlike sendText there is no empty check, so a zero-length data array is still queued.
        App.runInBackground(AirMsgSendTask(mimeType, this, fileName, data), MessengerCallback(2, this, mimeType))
    }

    // True while an AirMsg client is connected and it is the peer of this chat
    val isActiveChat: Boolean
        get() {
            // Only status 3 can make the chat active; any other status returns false without
            // looking at the peer.
            if (this.app.airMsg.status == 3) {
                val query: String = this.query
                val peer: AirMsgPeer? = this.app.airMsg.peer
                // With no peer, the token becomes "x" and still goes through the same number
                // comparison against the query.
                val token: String = peer?.token ?: "x"
                // The query and token are compared with PhoneRegionUtil.isSameNumber instead of
                // plain string equality.
                return PhoneRegionUtil.isSameNumber(query, token)
            }
            return false
        }

    fun updateChatLayout() {
        // Read once so the fragment visibility and the panel check below agree; the menu refresh
        // reads it again later in onPrepareOptionsMenu.
        val isActiveChat: Boolean = this.isActiveChat
        // Leads to onPrepareOptionsMenu, which plays or cancels the status animation to match.
        invalidateOptionsMenu()
        val chatInputFragment: ChatInputFragment? = this.chatInputFragment
        if (chatInputFragment != null) {
            // The input fragment is hidden rather than removed, so it stays attached while the
            // chat is inactive and can be shown again.
            val transaction = supportFragmentManager.beginTransaction()
            if (isActiveChat) {
                transaction.show(chatInputFragment)
            } else {
                transaction.hide(chatInputFragment)
            }
            transaction.commit()
        }
        val binding: SharedViewBinding = binding
        (binding.g as LinearLayout).setVisibility(if ((app.airMsg.status == 3)) 8 else 0)
        // With the chat inactive and a panel open (any non-zero panelState), a ChatRunnable is
        // posted to the root view 10 ms later instead of running inline.
        if (!isActiveChat && this.panelState != 0) {
            (binding.a as ConstraintLayout).postDelayed(ChatRunnable(this, 1), 10L)
        }
    }

    override fun onSelectionAction(list: List<*>, selectionMode: Boolean) {
        // Selection actions run off the main thread; the list and selectionMode are passed through
        // unchanged.
        App.runInBackground(SelectionUpdate(list, this, selectionMode, 1), AirMsgChatCallback(this, 0))
    }

    /** Never asked: the AirMsg chat's attach menu leaves out scheduled sending (see createFragment). */
    override fun onScheduleClicked() {}

    override fun closeChat() {
        finish()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Only the input fragment is touched: its hint goes in as a "hint" argument while it
        // attaches, and setArguments replaces any earlier bundle.
        if (fragment.id == R.id.chat_input_fragment) {
            val bundle: Bundle = Bundle()
            bundle.putString("hint", getString(R.string.airmsg_input_hint))
            fragment.setArguments(bundle)
        }
    }

    override fun onBackPressed() {
        // Back first closes an open panel and only leaves the screen once panelState is 0.
        if (this.panelState != 0) {
            this.setPanelState(0)
        } else {
            super.onBackPressed()
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Inflated without a parent; the root must be a ConstraintLayout, because it is cast to
        // one when the binding is built.
        val view: View = getLayoutInflater().inflate(R.layout.activity_airmsg_chat, null, false)
        // Each required child is looked up by id, and a missing one fails at once with a
        // NullPointerException naming the resource, so a layout that loses an id crashes here.
        val findViewById: Button? = Views.findChildViewById(R.id.btnReconnect, view) as Button?
        if (findViewById == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.btnReconnect))
        }
        val findViewById2: FrameLayout? = Views.findChildViewById(R.id.frameKeyboard, view) as FrameLayout?
        if (findViewById2 == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.frameKeyboard))
        }
        val findViewById3: LinearLayout? = Views.findChildViewById(R.id.layoutOffline, view) as LinearLayout?
        if (findViewById3 == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.layoutOffline))
        }
        val findViewById4: TextView? = Views.findChildViewById(R.id.textStatus, view) as TextView?
        if (findViewById4 == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.textStatus))
        }
        val findViewById5: TextView? = Views.findChildViewById(R.id.textPeer, view) as TextView?
        if (findViewById5 == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.textPeer))
        }
        val findViewById6: Toolbar? = Views.findChildViewById(R.id.toolbar, view) as Toolbar?
        if (findViewById6 == null) {
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.toolbar))
        }
        // The same root ConstraintLayout fills two positions of the binding.
        this.binding = SharedViewBinding(
            view as ConstraintLayout,
            findViewById,
            view as ConstraintLayout,
            findViewById2,
            findViewById3,
            findViewById4,
            findViewById6
        )
        super.setContentView(view)
        setSupportActionBar(this.binding.i as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val scheme: String? = getIntent().getData()?.getScheme()
        // Any other scheme, including a missing URI whose scheme is null, is logged and the
        // activity finishes before anything else is set up.
        if (scheme != "sms" && scheme != "smsto" && scheme != "mmsto") {
            AppUtils.logDebug(
                "ChatActivity.onCreate",
                "Intent missing address in URI " + (getIntent().getData() ?: "null")
            )
            finish()
            return
        }
        // The scheme-specific part is the address, e.g. "smsto:12345" gives "12345".
        val address: String = getIntent().getData()?.getSchemeSpecificPart() ?: ""
        this.query = address
        // The peer built from the address supplies the label used for the title, the contact and
        // the offline text.
        val airMsgPeer: AirMsgPeer = AirMsgPeer(address)
        val label: String? = airMsgPeer.label
        // A thread id in the intent goes into pendingTime for the reload further down; without
        // one, a background task is queued instead.
        if (getIntent().hasExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID")) {
            this.pendingTime = getIntent().getLongExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", 0L)
        } else {
            App.runInBackground(ActivityActionListener(this, 1), AirMsgChatCallback(this, 1))
        }
        supportActionBar?.title = label
        supportActionBar?.subtitle = getString(R.string.airmsg_chat_subtitle)
        val chatMessagesFragment: ChatMessagesFragment? = this.chatMessagesFragment
        // Bubble and background tints are set before reloadMessages, so the reloaded rows are
        // drawn with them.
        if (chatMessagesFragment != null) {
            val color: Int = ContextCompat.getColor(this, R.color.airmsg_accent)
            val adapter: ConversationAdapter = chatMessagesFragment.adapter
            adapter.defaultBackgroundColor = color
            adapter.incomingBubble.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            adapter.outgoingBubble.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            chatMessagesFragment.reloadMessages()
        }
        val chatInputFragment: ChatInputFragment? = this.chatInputFragment
        if (chatInputFragment != null) {
            chatInputFragment.tintColor = ContextCompat.getColor(this, R.color.airmsg_accent)
            chatInputFragment.updateButtonTints()
        }
        // The status bar below darkens each channel of this colour with integer division, e.g. a
        // channel of 200 becomes 160 and 201 becomes 160 as well (804 / 5).
        val color2: Int = ContextCompat.getColor(this, R.color.airmsg_toolbar)
        (this.binding.i as Toolbar).setBackground(ColorDrawable(color2))
        // Status bar gets the toolbar colour with each channel darkened to 4/5
        getWindow().setStatusBarColor(
            ((((color2 shr 16) and 0xff) * 4 / 5) shl 16) - 16777216 +
                ((((color2 shr 8) and 0xff) * 4 / 5) shl 8) + ((color2 and 0xff) * 4 / 5)
        )
        val color3: Int = ContextCompat.getColor(this, R.color.airmsg_background)
        (this.binding.d as ConstraintLayout).setBackgroundColor(color3)
        val chatInputFragment2: ChatInputFragment? = this.chatInputFragment
        if (chatInputFragment2 != null) {
            this.messageInput = chatInputFragment2.inputField!!
        }
        this.keyboardContainer = this.binding.f as FrameLayout?
        val chatMessagesFragment2: ChatMessagesFragment? = this.chatMessagesFragment
        // With no peer label, the contact gets an empty name.
        chatMessagesFragment2?.setContact(ConversationContactCache.Contact(this.query, label ?: ""))
        // A non-zero pendingTime makes the message list reload at that point; zero skips this.
        if (this.pendingTime != 0L) {
            val chatMessagesFragment3: ChatMessagesFragment? = this.chatMessagesFragment
            chatMessagesFragment3?.reloadMessages(this.pendingTime)
        }
        (this.binding.c as TextView).setText(getString(R.string.airmsg_peer_offline, label))
        (this.binding.b as Button).setOnClickListener(ChatClickListener(this, 0))
        // Shared content is taken only on a fresh start, not when restoring from a saved bundle,
        // so it is not sent or inserted a second time.
        if (bundle == null) {
            if (this.app.airMsg.status == 3) {
                // Intent extras are used only when status is 3 and the connected peer equals the
                // peer built from this chat's address; otherwise they are ignored.
                if (this.app.airMsg.peer == airMsgPeer) {
                    val inputMethodManager: InputMethodManager =
                        getSystemService("input_method") as InputMethodManager
                    inputMethodManager.showSoftInput(this.chatInputFragment?.inputField, 0)
                    var charSequenceExtra: CharSequence? =
                        getIntent().getCharSequenceExtra("android.intent.extra.TEXT")
                    // Text comes from EXTRA_TEXT, with the "sms_body" extra as the fallback.
                    if (charSequenceExtra == null) {
                        charSequenceExtra = getIntent().getStringExtra("sms_body")
                    }
                    var uri: Uri? = getIntent().getParcelableExtra<Uri>("android.intent.extra.STREAM")
                    // A single EXTRA_STREAM Uri is used first; failing that, only the first Uri of
                    // a stream list is taken.
                    if (uri == null) {
                        val parcelableArrayListExtra: ArrayList<Uri>? =
                            getIntent().getParcelableArrayListExtra<Uri>("android.intent.extra.STREAM")
                        if (parcelableArrayListExtra != null) {
                            uri = ListUtils.first(parcelableArrayListExtra) as Uri?
                        }
                    }
                    // A stream is sent at once and any text is then dropped; text alone goes into
                    // the input, and a ChatRunnable is posted 500 ms later.
                    if (uri != null) {
                        sendMultimedia(uri)
                    } else if (charSequenceExtra != null) {
                        val chatInputFragment3: ChatInputFragment? = this.chatInputFragment
                        chatInputFragment3?.setInputText(charSequenceExtra.toString())
                        (this.binding.a as ConstraintLayout).postDelayed(ChatRunnable(this, 0), 500L)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The base result is overwritten, so this returns true unconditionally.
        var onCreateOptionsMenu: Boolean = super.onCreateOptionsMenu(menu)
        val menuInflater2 = getMenuInflater()
        menuInflater2.inflate(R.menu.menu_airmsg_chat, menu)
        val findItem = menu?.findItem(R.id.action_airmsg_status)
        // The result is kept only if it is a LottieAnimationView; otherwise animationView becomes
        // null and the setup below does nothing.
        val animationView2: LottieAnimationView? =
            MenuUtils.styleMenuItem(this, findItem, 0, null, 14) as? LottieAnimationView
        animationView = animationView2
        if (animationView2 != null) {
            // 0.0625 is 1/16, applied to both axes.
            animationView2.setScaleX(0.0625f)
        }
        val animationView3: LottieAnimationView? = animationView
        if (animationView3 != null) {
            animationView3.setScaleY(0.0625f)
        }
        val animationView4: LottieAnimationView? = animationView
        if (animationView4 != null) {
            animationView4.setAnimation(R.raw.airmsg_status)
        }
        val animationView5: LottieAnimationView? = animationView
        if (animationView5 != null) {
            // A repeat count of -1 loops the animation until onPrepareOptionsMenu cancels it.
            animationView5.setRepeatCount(-1)
        }
        val animationView6: LottieAnimationView? = animationView
        if (animationView6 != null) {
            animationView6.setOnClickListener(ChatClickListener(this, 1))
        }
        onCreateOptionsMenu = true
        return onCreateOptionsMenu
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume.
        LocalBroadcaster.getInstance(this).unregister(statusReceiver)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after each invalidateOptionsMenu call. The animation plays only for the active
        // chat, and every call adds a colour-filter callback on all layers ("**") that receives
        // the same flag.
        val isActiveChat: Boolean = this.isActiveChat
        var animationView2: LottieAnimationView? = animationView
        if (isActiveChat) {
            animationView2?.playAnimation()
        } else {
            animationView2?.cancelAnimation()
        }
        animationView2 = animationView
        if (animationView2 != null) {
            animationView2.addValueCallback(
                AnimationKeyPath("**"), ColorConstants.COLOR_FILTER, AnimationListener(
                    LottieListener(
                        this,
                        isActiveChat,
                        0
                    ), 0
                )
            )
        }
        return super.onPrepareOptionsMenu(menu)
    }

    public override fun onResume() {
        super.onResume()
        // The layout is brought up to date with the current status before statusReceiver is
        // registered for status-change broadcasts.
        updateChatLayout()
        LocalBroadcaster.getInstance(this).register(
            statusReceiver,
            IntentFilter("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED")
        )
    }

    override fun createFragment(i: Int): Fragment? {
        val createFragment: Fragment? = super.createFragment(i)
        // Only fragment index 4 gets arguments, and setArguments replaces any bundle the base
        // class gave it; a null fragment is returned as it is.
        if (i == 4 && createFragment != null) {
            val bundle: Bundle = Bundle()
            bundle.putBoolean("showSchedule", false)
            createFragment.setArguments(bundle)
        }
        return createFragment
    }

    override fun updateAttachmentMenu(i: Int) {
        super.updateAttachmentMenu(i)
        // Index 2 must hold an EmojiKeyboardFragment and index 3 a StickerKeyboardFragment, or
        // these casts throw ClassCastException.
        if (i == 2) {
            val emojiFragment: EmojiKeyboardFragment = this.fragmentAt(2) as EmojiKeyboardFragment
            emojiFragment.setIndicatorColor(ContextCompat.getColor(this, R.color.airmsg_accent))
        }
        if (i == 3) {
            val stickerFragment: StickerKeyboardFragment =
                this.fragmentAt(3) as StickerKeyboardFragment
            val color: Int = ContextCompat.getColor(this, R.color.airmsg_accent)
            stickerFragment.selectedTabColor = color
            // When the sticker binding is null, only selectedTabColor is set, and the tab
            // indicator and button tints are skipped.
            val binding = stickerFragment.binding
            if (binding != null) {
                (binding.secondView as TabLayout).setSelectedTabIndicatorColor(color)
            }
            val binding2 = stickerFragment.binding
            if (binding2 != null) {
                CompatUtils.setBackgroundTint(
                    color,
                    binding2.firstView as ImageButton
                )
            }
        }
    }

    companion object {
        @JvmField
        val DEFAULT_VALUE: Int = 0
    }
}
