/*
 * Collects a six-digit PIN from ten digit buttons and a backspace, with a '*' in one echo view per
 * entered digit. The sixth digit starts a VerifyTask on a parallel executor, which sets busy to
 * block input and passes the PIN to the listener's verify. The task paces echo animations with
 * published steps and sleeps, then hands the result to handleResult, unlocks the pad and clears
 * it. A listener must be set before the sixth digit, since the task calls it without a null check.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.util2.Stopwatch;

import com.galtevex.android.R;
import com.galtevex.android.service.fetcher.AsyncTask;

import java.lang.ref.WeakReference;

public class PinpadView extends LinearLayout {

    /**
     * These are the steps doInBackground publishes; onProgressUpdate acts on BEGIN_PROCESS_ANIM,
     * BEGIN_SUCCESS_ANIM and END_FAILED_ANIM, and the other two change nothing on screen.
     */
    public enum Progress {
        BEGIN_PROCESS_ANIM,
        BEGIN_FAILED_ANIM,
        END_FAILED_ANIM,
        BEGIN_SUCCESS_ANIM,
        END_SUCCESS_ANIM,
    }

    /**
     * CONTINUE takes neither delay branch, so the task returns at once and onPostExecute blanks
     * the echoes with char 0.
     */
    public enum Result {
        CONTINUE,
        FAILED,
        SUCCESS,
    }

    /**
     * Maps each digit button's view id to its character; setupKeypad wires every key from it, and
     * the click handler looks the clicked id up here.
     */
    public static final SparseArray<Character> buttonChars = new SparseArray<>(10);
    static {
        buttonChars.append(R.id.pin_pad_1, '1');
        buttonChars.append(R.id.pin_pad_2, '2');
        buttonChars.append(R.id.pin_pad_3, '3');
        buttonChars.append(R.id.pin_pad_4, '4');
        buttonChars.append(R.id.pin_pad_5, '5');
        buttonChars.append(R.id.pin_pad_6, '6');
        buttonChars.append(R.id.pin_pad_7, '7');
        buttonChars.append(R.id.pin_pad_8, '8');
        buttonChars.append(R.id.pin_pad_9, '9');
        buttonChars.append(R.id.pin_pad_0, '0');
    }

    /**
     * Six echoes, matching the PIN length of 6 in appendDigit; echoViews is indexed by the current
     * length, so this array must not be shorter.
     */
    public static final int[] echoIds = new int[] {
            R.id.pin_pad_echo_1,
            R.id.pin_pad_echo_2,
            R.id.pin_pad_echo_3,
            R.id.pin_pad_echo_4,
            R.id.pin_pad_echo_5,
            R.id.pin_pad_echo_6,
    };

    public PinpadView.OnClickListener listener;

    public static class VerifyTask extends AsyncTask<String, Progress, Result> {

        /**
         * Held weakly so a pending task does not keep the view alive, and each callback returns
         * early once it is gone. The reference never revives, so a null result from doInBackground
         * never reaches the switch in onPostExecute.
         */
        public WeakReference<PinpadView> viewRef;

        public VerifyTask(PinpadView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            PinpadView view = viewRef.get();
            if (view != null) {
                view.lock();
            }
        }

        @Override
        public Result doInBackground(String... params) {
            PinpadView view = viewRef.get();
            if (view == null) {
                return null;
            }

            // Started before verify so that a success lasts at least getDelay in total. With a
            // delay of 500 and verify taking 120 ms, the pause is 380 ms; a slower verify skips
            // the pause.
            Stopwatch clock = new Stopwatch();

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            publishProgress(Progress.BEGIN_PROCESS_ANIM);

            Result result = view.listener.verify(params[0]);
            switch (result) {
                case SUCCESS: {
                    int delay = view.listener.getDelay(result);
                    int diff = clock.getElapsedMillis();
                    if (diff < delay) {
                        pause(delay - diff);
                    }

                    publishProgress(Progress.BEGIN_SUCCESS_ANIM);
                    pause(100);
                    publishProgress(Progress.END_SUCCESS_ANIM);
                    break;
                }
                case FAILED: {
                    // Unlike success, the failure delay is slept in full whatever time verify
                    // already took, followed by 320 ms more after the end animation.
                    int delay = view.listener.getDelay(result);
                    publishProgress(Progress.BEGIN_FAILED_ANIM);
                    pause(delay);

                    // Let the failure animation play before the result is delivered.
                    publishProgress(Progress.END_FAILED_ANIM);
                    pause(320);
                }
            }

            return result;
        }

        @Override
        public void onProgressUpdate(Progress... values) {
            PinpadView view = viewRef.get();
            if (view == null) {
                return;
            }

            switch (values[0]) {
                case BEGIN_PROCESS_ANIM: {
                    for (int i = 0; i < PinpadView.getEchoIds().length; ++i) {
                        PinpadView.getEchoViews(view)[i].startAnimation("1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ@#$%*+-/=?&<>");
                    }
                    break;
                }
                case BEGIN_SUCCESS_ANIM: {
                    PinpadView.animateEchoes(view, '*');
                    break;
                }
                case END_FAILED_ANIM: {
                    PinpadView.animateEchoes(view, '$');
                    break;
                }
            }
        }

        @Override
        public void onPostExecute(Result result) {
            PinpadView view = viewRef.get();
            if (view == null) {
                return;
            }

            // handleResult runs while the pad is still locked and still holds the PIN, so getText
            // returns it there; unlock and clear come after.
            view.listener.handleResult(result);

            view.unlock();
            view.clear();

            switch (result) {
                case SUCCESS:
                    break;
                case CONTINUE:
                    PinpadView.animateEchoes(view, (char) 0);
                    break;
            }
        }

        /**
         * An interrupt only ends the current sleep early; the interrupt flag is not restored and
         * the remaining steps still run.
         */
        public final void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
        }

    }

    public StringBuilder pin = new StringBuilder(6);
    public AnimatedText[] echoViews = new AnimatedText[PinpadView.getEchoIds().length];
    /**
     * True from onPreExecute until onPostExecute; while it is set, digit and backspace presses are
     * ignored.
     */
    public boolean busy = false;

    public PinpadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = inflater.inflate(R.layout.layout_pinpad, this, true);

        setupKeypad(inflated);
    }

    /**
     * Without a backspace button nothing is wired: the echo views stay null and the digit buttons
     * get no click handlers.
     */
    private void setupKeypad(View view) {
        View backspaceButton = view.findViewById(R.id.pin_pad_backspace);
        if (backspaceButton == null) {
            return;
        }
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinpadView.backspace(PinpadView.this);
            }
        });

        for (int i = 0; i < PinpadView.getEchoIds().length; ++i) {
            AnimatedText echoView = view.findViewById(PinpadView.getEchoIds()[i]);
            echoViews[i] = echoView;
        }

        int size = PinpadView.getButtonChars().size();
        for  (int i = 0; i < size; ++i) {
            View button = view.findViewById(PinpadView.getButtonChars().keyAt(i));
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    Character ch = PinpadView.getButtonChars().get(id);
                    if (ch != null) {
                        onDigitPressed(PinpadView.this, ch);
                    }
                }
            });
        }
    }

    public String getText() {
        return pin.toString();
    }

    public final void lock() {
        busy = true;
    }

    public final void unlock() {
        busy = false;
    }

    /**
     * Presses are ignored while busy or full, and the '*' goes into the echo at the old length
     * before that digit is counted. Example: with "12345" entered, pressing 6 stars echo 5, the
     * length becomes 6 and a task starts with "123456". A seventh digit is refused even before
     * onPreExecute locks the pad.
     */
    public final void appendDigit(char digit) {
        if (busy) {
            return;
        }

        int len = pin.length();
        if (len >= 6) {
            return;
        }
        pin.append(digit);
        echoViews[len].setText("*");

        ++len;
        if (len >= 6) {
            new VerifyTask(this).executeOnExecutor(AsyncTask.parallelExecutor, pin.toString());
        }
    }

    public final void deleteLast() {
        if (busy) {
            return;
        }

        // Example: with "123" entered, len drops to 2, the '3' is removed and echo 2 is blanked;
        // an empty PIN is left alone.
        int len = pin.length();
        if (len > 0) {
            pin.deleteCharAt(--len);
            echoViews[len].setText("");
        }
    }

    public void clear() {
        int size = pin.length();
        if (size == 0) {
            return;
        }

        for (int i = 0; i < size; ++i) {
            echoViews[i].setText("");
        }
        pin.setLength(0);
    }

    /**
     * Shows ch in all six echoes whatever the PIN length; the task uses this for the '*' success
     * display, the '$' failure display and the char 0 continue display.
     */
    public final void fillEchoes(char ch) {
        int[] echoIds = PinpadView.getEchoIds();
        for (int i = 0; i < echoIds.length; ++i) {
            echoViews[i].showChar(ch);
        }
    }

    /**
     * Takes the pad's own listener type, not View.OnClickListener; this is the listener the task
     * calls for verify, getDelay and handleResult.
     */
    public void setOnClickListener(PinpadView.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * verify runs inside doInBackground, getDelay is asked only for SUCCESS or FAILED, and
     * handleResult receives the task's result before the pad unlocks.
     */
    public interface OnClickListener {
        Result verify(String pin);
        void handleResult(Result result);
        int getDelay(Result result);
    }

    /**
     * The static helpers below only forward to the instance members and fields.
     */
    public static PinpadView.OnClickListener getListener(PinpadView view) {
        return view.listener;
    }

    public static int[] getEchoIds() {
        return echoIds;
    }

    public static AnimatedText[] getEchoViews(PinpadView view) {
        return view.echoViews;
    }

    public static void animateEchoes(PinpadView view, char ch) {
        view.fillEchoes(ch);
    }

    public static void lockView(PinpadView view) {
        view.lock();
    }

    public static void unlockView(PinpadView view) {
        view.unlock();
    }

    public static SparseArray<Character> getButtonChars() {
        return buttonChars;
    }

    public static void backspace(PinpadView view) {
        view.deleteLast();
    }

    public static void onDigitPressed(PinpadView view, char ch) {
        view.appendDigit(ch);
    }

}
