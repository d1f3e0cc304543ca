package com.soltetix.messenger.chat

import android.os.Bundle
import android.view.View
import app.actions.BaseActivity
import app.chat.ui.WalkingModeClickListener
import com.soltetix.messenger.R

/**
 * Introduction to walking mode (the camera behind the messages), shown as a dialog. Cancel acts as
 * back; OK records that the introduction was seen and finishes with RESULT_OK.
 */
class WalkingModeDialog : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_walking_mode)
        findViewById<View>(R.id.walking_cancel).setOnClickListener(WalkingModeClickListener(this, 0))
        findViewById<View>(R.id.walking_ok).setOnClickListener(WalkingModeClickListener(this, 1))
    }
}
