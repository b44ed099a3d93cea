/*
 * TextView that shows one character at a time. startAnimation shuffles the given text into buffer;
 * the ticker posted on handler then shows buffer[index % length] every characterDelay ms and
 * reposts itself. The running flag lets onAttachedToWindow restart the ticker after a detach, and
 * showChar stops the cycle and shows a fixed character.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Random;

public class AnimatedText extends AppCompatTextView {

    /**
     * One shared generator used by every instance for the shuffle.
     */
    public static Random random = new Random();

    public AnimatedText(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Created with the constructing thread's looper, so the ticker runs on that thread.
     */
    public Handler handler = new Handler();
    public StringBuffer buffer;
    public int index;
    private boolean running;

    public Runnable ticker = new Runnable() {

        @Override
        public void run() {
            int limit = buffer.length();
            if (limit <= 0) {
                return;
            }
            // The modulo wraps the cycle: for a 3-character buffer, index 0, 1, 2, 3 shows
            // characters 0, 1, 2, 0.
            setText(String.valueOf(buffer.charAt(index++ % limit)));
            handler.postDelayed(ticker, characterDelay);
        }
    };

    /**
     * Delay between ticks in ms; a change takes effect at the next repost.
     */
    public long characterDelay = 10;

    public static StringBuffer getBuffer(AnimatedText text) {
        return text.buffer;
    }

    public static int getIndex(AnimatedText text) {
        return text.index;
    }

    public static int incrementIndex(AnimatedText text) {
        return ++text.index;
    }

    public static Runnable getTicker(AnimatedText text) {
        return text.ticker;
    }

    public static long getCharacterDelay(AnimatedText text) {
        return text.characterDelay;
    }

    public static Handler getAnimationHandler(AnimatedText text) {
        return text.handler;
    }

    public void setCharacterDelay(long ms) {
        this.characterDelay = ms;
    }

    public void startAnimation(CharSequence text) {
        int len = text.length();
        if (len <= 0) {
            return;
        }
        buffer = new StringBuffer(text);
        for (int i = 0; i < len; ++i) {
            // Swaps each position with one picked from the remaining suffix. For example, len 3
            // picks from [0,3), then [1,3), then [2,3).
            int j = i + random.nextInt(len - i);
            char c = buffer.charAt(i);
            buffer.setCharAt(i, buffer.charAt(j));
            buffer.setCharAt(j, c);
        }
        index = 0;
        setText("");
        // Removes any pending tick first so repeated starts do not run two tickers at once.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, characterDelay);
        running = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, characterDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops ticking while detached but keeps running set, so reattaching resumes the cycle.
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    public void showChar(char ch) {
        running = false;
        handler.removeCallbacks(ticker);
        // '\0' stops the cycle without changing the shown text.
        if (ch != '\0') {
            setText(String.valueOf(ch));
        }
    }

}
