/*
 * Shows a full-screen choice between voice message and speech-to-text, with both icons tinted in a
 * given color. onCreate inflates the layout, looks up each of the four required child views in
 * turn, then wires five DialogClickListener instances with action codes 0 to 4. Those listeners
 * dismiss the dialog and forward the choice to callback. If any required view is missing, the
 * first one missing is reported by resource name in a NullPointerException, and nothing is shown.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.view.ViewFinder;
import com.soltetix.messenger.R;

public final class ColorDialog extends Dialog {
    /**
     * Color filter applied to both image buttons in onCreate.
     */
    public final int color;
    /**
     * Receives 1 for a speech-to-text pick and 2 for a voice-message pick through
     * DialogClickListener.
     */
    public final ChatInputCallback callback;

    public ColorDialog(Context context, int color, ChatInputCallback chatInputCallback) {
        super(context, R.style.FullScreenDialogTheme);
        this.color = color;
        this.callback = chatInputCallback;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Set only on the failure paths, to the id of the first missing view, so the error names
        // that view.
        int i;
        super.onCreate(bundle);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_voice_choice, null, false);
        ImageButton imageButton = (ImageButton) ViewFinder.findChildViewById(R.id.btnVoiceMessage, inflate);
        if (imageButton != null) {
            ImageButton imageButton2 = (ImageButton) ViewFinder.findChildViewById(R.id.btnSpeechToText, inflate);
            if (imageButton2 != null) {
                TextView textView = (TextView) ViewFinder.findChildViewById(R.id.textVoiceMessage, inflate);
                if (textView != null) {
                    TextView textView2 = (TextView) ViewFinder.findChildViewById(R.id.textSpeechToText, inflate);
                    if (textView2 != null) {
                        // The layout's root must be a ConstraintLayout, otherwise this cast throws
                        // ClassCastException.
                        ConstraintLayout constraintLayout = (ConstraintLayout) inflate;

                        setContentView(constraintLayout);
                        Window window = getWindow();
                        if (window != null) {
                            // -1 is MATCH_PARENT for both width and height, so the dialog covers
                            // the whole window.
                            window.setLayout(-1, -1);
                        }
                        int color = this.color;
                        imageButton2.setColorFilter(color);
                        imageButton.setColorFilter(color);
                        // A tap on the background uses action 0, which cancels without calling
                        // back. The speech-to-text label and button use actions 1 and 2, and the
                        // voice label and button use actions 3 and 4.
                        constraintLayout.setOnClickListener(new DialogClickListener(this, 0));
                        textView2.setOnClickListener(new DialogClickListener(this, 1));
                        imageButton2.setOnClickListener(new DialogClickListener(this, 2));
                        textView.setOnClickListener(new DialogClickListener(this, 3));
                        imageButton.setOnClickListener(new DialogClickListener(this, 4));
                        return;
                    }
                    i = R.id.textSpeechToText;
                } else {
                    i = R.id.textVoiceMessage;
                }
            } else {
                i = R.id.btnSpeechToText;
            }
        } else {
            i = R.id.btnVoiceMessage;
        }
        // Turns the numeric id into its full resource name for the exception message.
        String resourceName = inflate.getResources().getResourceName(i);
        StringBuilder sb = new StringBuilder("Missing required view with ID: ");
        sb.append(resourceName);
        throw new NullPointerException(sb.toString());
    }
}
