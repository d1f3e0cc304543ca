/*
 * Builds the avatar settings screen: it inflates the layout, finds each required view in turn and
 * wraps them in a SettingsAvatarBinding, which becomes the content with its toolbar as the action
 * bar. Both switches are set from the single stored emojiAvatar flag. Each switch gets an
 * AvatarEmojiClickListener built with its own index. syncEmojiAvatarSwitches reads binding, so it
 * can only run after onCreate has assigned it; earlier it fails as an uninitialized lateinit.
 */
package com.soltetix.messenger.main

import app.actions.BaseActivity
import app.actions.Prefs
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.ContextUtils
import com.soltetix.messenger.R
import databinding.SettingsAvatarBinding
import app.contacts.AvatarEmojiClickListener

class SettingsAvatarActivity : BaseActivity() {
    lateinit var binding: SettingsAvatarBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(R.layout.activity_settings_avatar, null, false)
        // Id of the view looked up last, reported when it is missing
        var id = R.id.adContainer
        // Views are looked up in a fixed order, each guarded by a null check. id moves forward
        // before each lookup, so the final throw names the first view that is absent.
        val layout = view.findViewById<View>(R.id.adContainer) as FrameLayout?
        if (layout != null) {
            id = R.id.switchAvatarLetters
            val avatarSwitch = view.findViewById<View>(R.id.switchAvatarLetters) as SwitchCompat?
            if (avatarSwitch != null) {
                id = R.id.switchEmojiAvatar
                val avatarSwitch1 = view.findViewById<View>(R.id.switchEmojiAvatar) as SwitchCompat?
                if (avatarSwitch1 != null) {
                    id = R.id.toolbar
                    val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
                    if (toolbar != null) {
                        val root = view as ConstraintLayout
                        binding = SettingsAvatarBinding(root, layout, avatarSwitch, avatarSwitch1, toolbar)
                        setContentView(root)
                        setSupportActionBar(binding.toolbar)
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        val prefs = app.prefs
                        syncEmojiAvatarSwitches(prefs)
                        binding.avatarSwitch.setOnClickListener(AvatarEmojiClickListener(prefs, this, 0))
                        binding.avatarSwitch1.setOnClickListener(AvatarEmojiClickListener(prefs, this, 1))
                        // Only single-pane layouts set rootView, here to the adContainer frame; in
                        // two-pane mode it is left unchanged.
                        if (!ContextUtils.appContext.resources.getBoolean(R.bool.twoPane)) {
                            rootView = binding.layout
                        }
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    fun syncEmojiAvatarSwitches(prefs: Prefs) {
        // The two switches always show opposite states of one flag. With emojiAvatar never stored
        // (default false), the letters switch is on and the emoji switch is off.
        binding.avatarSwitch.isChecked = !prefs.prefs.getBoolean("emojiAvatar", false)
        binding.avatarSwitch1.isChecked = prefs.prefs.getBoolean("emojiAvatar", false)
    }
}
