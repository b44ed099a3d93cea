/*
 * Holds the prompt frame, texts and pinpad of a passcode layout and redraws them for a given
 * state. bind must run before showPrompt, because showPrompt writes to the views that bind looks
 * up.
 */
package app.ui.lock;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galtevex.android.R;
import com.galtevex.android.widget.PinpadView;

public class PromptView {

    public TextView promptText, subtitleText;
    public PinpadView pinpad;
    public View promptFrame;

    public void bind(View view) {
        promptFrame = view.findViewById(R.id.prompt_frame);
        promptText = view.findViewById(R.id.prompt);
        subtitleText = view.findViewById(R.id.prompt_subtitle);
        pinpad = view.findViewById(R.id.pinpad);
    }

    /**
     * A positive subtitleID shows the subtitle and moves the prompt to the bottom centre above it;
     * 0 or less hides the subtitle and centres the prompt. Error true tints the frame, and false
     * makes it transparent.
     */
    public void showPrompt(Context context, int promptID, int subtitleID, boolean error, boolean showMessage, int wrond) {
        Resources res = context.getResources();

        if (error) {
            promptFrame.setBackgroundColor(context.getColor(R.color.bottom_back_color));
        } else {
            promptFrame.setBackgroundColor(context.getColor(R.color.transparent));
        }

        if (subtitleID > 0) {
            subtitleText.setVisibility(View.VISIBLE);
            // The erase warning replaces the subtitle resource only when showMessage is set and
            // wrond is above 6.
            if (showMessage && wrond > 6) {
                String erase_message = "";
                // after 10 wrong attempts the data has been erased
                if (wrond >= 10) {
                    erase_message = res.getString(R.string.wrong_password_erased_hint);
                } else {
                    // For example, wrond 8 gives the erase hint, then 2 (10 minus 8), then the
                    // hint_times text, joined by spaces.
                    erase_message = res.getString(R.string.wrong_password_erase_hint) + " " +
                            (10 - wrond) + " " + res.getString(R.string.hint_times);
                }
                subtitleText.setText(erase_message);
            } else {
                subtitleText.setText(res.getString(subtitleID));
            }
            promptText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else {
            subtitleText.setVisibility(View.GONE);
            promptText.setGravity(Gravity.CENTER);
        }

        promptText.setText(res.getString(promptID));
    }
}
