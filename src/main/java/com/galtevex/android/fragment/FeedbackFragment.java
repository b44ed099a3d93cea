/*
 * Shows a feedback form with a text field, a submit button, a back button and a link row. Shortly
 * after the view is built, the field gets a synthetic tap so it takes focus as if touched.
 * Submitting trims the text and refuses it when empty. Otherwise it hands the text to MailHelper
 * with the feedback address from AppPrefs, confirms with a toast and leaves the screen. Pausing
 * hides the soft keyboard tied to the field.
 */
package com.galtevex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import app.res.styleable.AppPrefs;
import app.ui.lock.BaseNavigationFragment;
import app.mail.MailHelper;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;

public class FeedbackFragment extends BaseNavigationFragment {

    /**
     * Bound in onCreateView; the delayed tap, the submit handler and onPause all read it, so each
     * relies on onCreateView having run first.
     */
    public EditText feedbackEdit;

    @Override
    public String getTitle() {
        return requireActivity().getResources().getString(R.string.feedback);
    }

    public void initBackButton(View view) {
        view.findViewById(R.id.navigation_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = getView();
                if (v != null) {
                    Navigation.findNavController(v).navigateUp();
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        feedbackEdit = view.findViewById(R.id.feedback_edit);

        // The Handler is tied to the calling thread's looper, here the main thread. The 50 ms
        // delay lets the returned view be attached before the tap is sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A down event followed by an up event at the field's local origin, both with the
                // current time, reads to the EditText as a tap.
                MotionEvent downEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        0
                );
                feedbackEdit.dispatchTouchEvent(downEvent);

                MotionEvent upEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0
                );
                feedbackEdit.dispatchTouchEvent(upEvent);

                // Obtained events come from a shared pool and are given back here, so neither may
                // be used after recycle.
                downEvent.recycle();
                upEvent.recycle();
            }
        }, 50);

        View submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes text of only spaces count as empty, e.g. three spaces
                // produce the empty-field toast.
                String feedback = feedbackEdit.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.feedback_empty_tip),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Send the feedback by e-mail
                    String subject = getResources().getString(R.string.email_feedback_subject);
                    AppPrefs prefs = AppPrefs.getInstance(ThisApplication.getInstance());
                    // The success toast and navigation follow straight after sendAsync is called,
                    // with no result checked from it.
                    MailHelper.sendAsync(ThisApplication.getInstance(), prefs.getFeedbackAddress(), feedback, subject);

                    Toast.makeText(getContext(),
                            getResources().getString(R.string.feedback_success),
                            Toast.LENGTH_SHORT).show();

                    View v1 = getView();
                    if (v1 != null) {
                        Navigation.findNavController(v1).navigateUp();
                    }
                }
            }
        });
        initBackButton(view);
        view.findViewById(R.id.textv_telegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed link through whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token identifies the window whose keyboard is hidden, so the keyboard
        // doesn't stay up after submit or back leaves the screen.
        imm.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), 0);
    }
}
