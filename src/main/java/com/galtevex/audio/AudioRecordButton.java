/*
 * Hold-to-record button for voice clips stored under the current vault's base path. A long press
 * checks permissions and starts the shared AudioRecorder; when the recorder reports onStart, the
 * handler shows the dialog, sets pressing and launches a worker that adds 0.1 s to recordedSeconds
 * every 100 ms and posts countdown or time-up messages back. Releasing inside the button delivers
 * the file to RecordEventListener, sliding out discards it, and releasing under 0.8 s counts as
 * too short. The worker and reset() share the object's monitor, so once reset() clears pressing no
 * further tick is counted.
 */
package com.galtevex.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import app.audio.AudioRecorder;
import app.audio.VoiceDialog;
import app.image.CacheManager;
import app.permission.PermissionRequester;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.media.storage.SecureSpaceException;

import java.lang.ref.WeakReference;

public class AudioRecordButton extends AppCompatButton implements AudioRecorder.RecordListener {
    /**
     * Button states kept in state; setState only reacts when it moves from one of them to another.
     */
    private static final int RECORD_NO = 1;
    // 正在录音
    private static final int RECORDING = 2;
    private static final int WANT_CANCEL = 3;
    /**
     * Vertical slack, in view-local pixels, allowed above and below the button before a drag
     * counts as leaving it; none is allowed sideways.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    public String roundButtonText;
    public RecordEventListener finishListener;
    public String logTag = "AudioRecordButton";
    /**
     * 判断是上滑还 下滑 上滑取消
     */
    public int state = 1;
    /**
     * 判断是否正在说话
     */
    public volatile boolean pressing = false;
    /**
     * 已录制的时长（秒）
     */
    public volatile float recordedSeconds = 0;
    /**
     * 录制完成
     */
    public boolean finished = false;
    /**
     * 获取话筒音量
     */
    public Runnable r = new Runnable() {
        public void run() {
            while (pressing) {
                try {
                    // Checked before each sleep, so with maxRecordTime 60 the time-up message 4 is
                    // posted after about 600 ticks; >= tolerates drift from repeated 0.1f
                    // additions.
                    if (recordedSeconds >= maxRecordTime) {
                        handler.sendEmptyMessage(4);
                        return;
                    }
                    Thread.sleep(100);
                    // Rechecking pressing under the lock keeps a tick that raced with reset() from
                    // being counted after the flags were cleared.
                    synchronized (AudioRecordButton.this) {
                        if (!pressing) {
                            return;
                        }
                        recordedSeconds += 0.1f;
                    }
                    // Message 273 makes the handler refresh the countdown and the volume level.
                    handler.sendEmptyMessage(273);
                } catch (InterruptedException e) {
                    // An interrupt only logs, and the loop keeps going while pressing stays true.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Limit in seconds, compared against recordedSeconds by the worker and by updateCountdown.
     */
    public int maxRecordTime = 60;
    /**
     * 开始显示N秒倒数的时间
     */
    public int countdownThreshold = 10;
    /**
     * 开始震动提示
     */
    public boolean vibrated;
    /**
     * Set by the long-click handler; an ACTION_UP without it is treated as a plain tap.
     */
    public boolean started;
    public Context context;
    /**
     * Caller-set flag, separate from the runtime RECORD_AUDIO check; when false a long press does
     * nothing.
     */
    public boolean recordPermission = true;
    public Vibrator vibrator;
    public VoiceDialog recordDialog;
    public AudioRecorder audioRecorder;

    /**
     * Starts null, so the constructor always looks up the current vault.
     */
    public SecureVault storage = null;


    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * If no vault is available the constructor returns before creating the recorder or the
     * long-click listener, leaving the button unable to record.
     */
    public AudioRecordButton(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        setBackground(context.getDrawable(R.drawable.button_large_green_bg));
        recordDialog = new VoiceDialog(getContext());
        if (storage == null) {
            try {
                CacheManager.getInstance();
                VaultManager cache = CacheManager.getCache();
                storage = cache.getCurrentVault();
                if (storage == null) {
                    return;
                }
            } catch (SecureSpaceException e) {
                return;
            }
        }
        String path = null;
        try {
            path = storage.getBasePath();
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
        // The recorder is registered here and again in the long-click handler, which fetches it
        // anew if an earlier finish released and nulled it.
        audioRecorder = AudioRecorder.getInstance(path);
        audioRecorder.setListener(this);
        // Each early return of true abandons the press before anything has started.
        setOnLongClickListener(view -> {
            if (!checkRecordPermission()) {
                return true;
            }
            // No label means no recording, and the edit label shows a hint toast instead.
            if (TextUtils.isEmpty(roundButtonText)) {
                return true;
            }
            if (roundButtonText.equalsIgnoreCase(context.getString(R.string.edit_label))) {
                Toast.makeText(context, context.getString(R.string.record_tip), Toast.LENGTH_SHORT).show();
                return true;
            }
            if (!getRecordPermission()) return true;
            // started is set before the recorder starts, so a release that arrives before onStart
            // still goes through the too-short path.
            started = true;
            if (finishListener != null)
                finishListener.onRecordStart();
            // The recorder is null after a previous finish released it, so it is fetched again for
            // the same base path.
            if (audioRecorder == null) {
                try {
                    audioRecorder = AudioRecorder.getInstance(storage.getBasePath());
                } catch (SecureSpaceException e) {
                    e.printStackTrace();
                    reset();
                    return true;
                }
            }
            audioRecorder.setListener(this);
            // The dialog and tick thread start only after the recorder calls onStart.
            audioRecorder.startRecording();
            // Only the label changes here, since pressing stays false until onStart arrives.
            setState(RECORDING);
            return false;
        });
    }


    /**
     * Built during construction from the current thread's Looper, so the view must be created on a
     * looper thread such as the UI thread; the worker posts here to reach that thread.
     */
    public final RecordHandler handler = new RecordHandler(Looper.myLooper(), this);

    @Override
    public void onStart() {
        // Forwards to the handler as message 272 instead of touching views directly.
        handler.sendEmptyMessage(272);
    }

    @SuppressLint("HandlerLeak")
    public static class RecordHandler extends Handler {
        /**
         * Held weakly so pending delayed messages do not keep the button alive; messages for a
         * collected button are dropped.
         */
        public WeakReference<AudioRecordButton> buttonRef;

        public RecordHandler(Looper lop, AudioRecordButton audioRecordButton) {
            super(lop);
            buttonRef = new WeakReference<>(audioRecordButton);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioRecordButton audioRecordButton = buttonRef.get();
            if (null == audioRecordButton)
                return;
            switch (msg.what) {
                // Recording has begun: a dialog is created if an earlier dismissal nulled it, and
                // each 272 starts a new worker thread.
                case 272:
                    if (audioRecordButton.recordDialog == null)
                        audioRecordButton.recordDialog = new VoiceDialog(audioRecordButton.getContext());
                    audioRecordButton.recordDialog.show(); // 显示对话框
                    audioRecordButton.pressing = true;
                    // 已经准备完毕 执行声音大小的线程
                    new Thread(audioRecordButton.r).start();
                    break;
                case 273:
                    // Volume is only sampled while still pressing and while a recorder exists.
                    audioRecordButton.updateCountdown();
                    if (audioRecordButton.pressing && audioRecordButton.audioRecorder != null)
                        audioRecordButton.recordDialog.setVolumeLevel(audioRecordButton.audioRecorder.getVolumeLevel(7));
                    break;
                // Delayed dismissal used after cancel or too-short, so the dialog's message stays
                // visible first.
                case 274:
                    if (audioRecordButton.recordDialog != null) {
                        audioRecordButton.recordDialog.dismiss();// 可以取消掉 对话框
                        audioRecordButton.recordDialog = null;
                    }
                    break;

                // Time limit reached: the file path is read before release(), and recordedSeconds
                // is handed to the listener before reset() zeroes it.
                case 4:
                    audioRecordButton.finished = true;
                    if (audioRecordButton.recordDialog != null) {
                        audioRecordButton.recordDialog.dismiss();// 可以取消掉 对话框
                        audioRecordButton.recordDialog = null;
                    }

                    if (audioRecordButton.audioRecorder == null)
                        return;

                    String absolutePath = audioRecordButton.audioRecorder.getFilePath();
                    audioRecordButton.audioRecorder.release();// 释放调
                    // Nulling makes the next long press fetch the recorder instance again.
                    audioRecordButton.audioRecorder = null;
                    if (audioRecordButton.finishListener != null)
                        audioRecordButton.finishListener.onRecordFinished(
                                audioRecordButton.recordedSeconds, absolutePath);
                    audioRecordButton.reset();
                    break;
            }
        }
    }

    public int getMaxRecordTime() {
        return maxRecordTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            // While recording, leaving the bounds switches to WANT_CANCEL, which discards at once
            // rather than on release.
            case MotionEvent.ACTION_MOVE:
                if (pressing) { // 长按的时候触发
                    if (isOutOfBounds(x, y)) {
                        setState(WANT_CANCEL);
                    } else if (!finished) {
                        setState(RECORDING);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // No long press happened, so the flags are cleared and the button handles a normal
                // tap.
                if (!started) {
                    reset();
                    return super.onTouchEvent(event);
                }
                // pressing is still false if onStart never arrived; a release at 0.5 s is below
                // 0.8 s, so the clip is discarded and the dialog hidden 1300 ms later.
                if (!pressing || recordedSeconds < 0.8f) {
                    if (recordDialog != null) {
                        recordDialog.showTooShort();
                    }
                    audioRecorder.discardRecording();
                    // 取消录音
                    reset();// 恢复标志位
                    handler.sendEmptyMessageDelayed(274, 1300);
                    break;
                }

                // 当前的状态如果是正在录音的话就将录音数据发出去
                if (state == RECORDING) {
                    // finished means the time-up path has already delivered the file.
                    if (finished) {
                        return super.onTouchEvent(event);
                    }
                    if (recordDialog != null) {
                        recordDialog.dismiss();
                        recordDialog = null;
                    }
                    // Without a recorder or a listener the flags are reset and no callback is
                    // made.
                    if (audioRecorder == null || finishListener == null) {
                        reset();
                        return super.onTouchEvent(event);
                    }
                    // The path must be read before release() and the recorder nulled afterwards;
                    // reset() runs after the callback so recordedSeconds is still intact.
                    String absolutePath = audioRecorder.getFilePath();
                    if (audioRecorder != null) {
                        audioRecorder.release();// 释放调
                        audioRecorder = null;
                    }
                    finishListener.onRecordFinished(recordedSeconds, absolutePath);
                } else if (state == WANT_CANCEL) { // 想要取消的状态
                    audioRecorder.discardRecording();
                    handler.sendEmptyMessageDelayed(274, 100);
                }
                // Reset
                reset();
                break;

            // A cancelled gesture discards the recording in progress.
            case MotionEvent.ACTION_CANCEL:
                // Only a started gesture has a recording to discard; the dialog closes after 100
                // ms.
                if (started) {
                    audioRecorder.discardRecording();
                    reset();
                    handler.sendEmptyMessageDelayed(274, 100);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Acts only when the state changes, so repeated MOVE events do not redo the work.
     */
    public final void setState(int state) {
        if (this.state != state) {
            this.state = state;
            switch (state) {
                case RECORDING:
                    setText(R.string.hang_up_finsh);
                    // The dialog animation starts only after onStart has set pressing; the call
                    // from the long-click handler only updates the text.
                    if (pressing)
                        recordDialog.showRecording();// 录音动画
                    break;

                case RECORD_NO:
                    setText(context.getString(R.string.long_click_record));
                    break;
                // Discards immediately and calls reset(), whose nested setState(RECORD_NO) leaves
                // state at RECORD_NO with the idle label; the dialog keeps its cancel message for
                // 1300 ms.
                case WANT_CANCEL:
                    setText(R.string.want_to_cancle);
                    // 取消录音
                    audioRecorder.discardRecording();
                    // 提示用户取消录制
                    recordDialog.showCancel();
                    reset();// 恢复标志位
                    // 延时隐藏对话框窗口
                    handler.sendEmptyMessageDelayed(274, 1300);
                    break;
            }
        }

    }

    // 获取话筒控件权限
    public final boolean checkRecordPermission() {
        int result = PermissionRequester.checkPermission(context, Manifest.permission.RECORD_AUDIO);
        // A denied permission starts a request and returns false, so the current long press is
        // dropped and the user must press again after granting.
        if (result == PackageManager.PERMISSION_DENIED) {
            VaultUtils.markPermissionRequest(context);
            PermissionRequester.requestPermissions(context, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied(int count) {
                    // Both callbacks cast context to MainActivity, so the button must live in that
                    // activity.
                    VaultUtils.setFullscreen((MainActivity) context);
                    // A non-zero count re-runs the check, which requests the permission again.
                    if (count != 0) {
                        checkRecordPermission();
                    }
                }

                @Override
                public void onCanceled() {
                    VaultUtils.setFullscreen((MainActivity) context);
                }
            }, Manifest.permission.RECORD_AUDIO);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 选择下一步监听
     */
    public void setAudioFinishRecorderListener(RecordEventListener listener) {
        finishListener = listener;
    }

    /**
     * 权限选择
     */
    public void setHasRecordPromission(boolean b) {
        recordPermission = b;
    }

    /**
     * Takes effect on the next worker tick, which compares against it.
     */
    public void setMaxRecordTime(int n) {
        maxRecordTime = n;
    }

    public void setRoundButton(String s) {
        roundButtonText = s;
    }


    /**
     * 振动，手机
     */
    public final void vibrate() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Two 400 ms pulses, each after a 100 ms pause; a repeat index of -1 plays the pattern
        // once.
        long[] pattern = {100, 400, 100, 400};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * 回调
     */
    public interface RecordEventListener {
        void onRecordFinished(float recordTime, String filePath);

        void onRecordStart();
    }

    /**
     * Returns the caller-set flag, not the runtime permission state.
     */
    public boolean getRecordPermission() {
        return recordPermission;
    }

    public void clearFinishListener() {
        if (finishListener != null)
            finishListener = null;
    }

    /**
     * 重置标志位
     */
    public final synchronized void reset() {
        // Clearing pressing first, under the worker's lock, ends the worker loop; zeroing
        // recordedSeconds means callers must read it before calling reset().
        pressing = false;
        setState(RECORD_NO);
        started = false;
        recordedSeconds = 0f;
        finished = false;
        vibrated = false;
    }

    /**
     * 更新录音还剩多少秒倒计时
     */
    public final void updateCountdown() {
        // Truncates the remaining time: with max 60 and 50.3 s recorded, 9.7 becomes 9, which is
        // within the threshold of 10, so the phone vibrates once and the dialog shows 9.
        int countdown = (int) (maxRecordTime - recordedSeconds);
        if (countdown <= countdownThreshold) {
            if (!vibrated) {
                vibrated = true;
                vibrate();
            }

            String msg = "还可以说" + countdown + "秒  ";
            // Runs on the handler thread through message 273 and writes into the dialog's volume
            // text view.
            recordDialog.getVolumeText().setText(msg);
        }
    }

    /**
     * Horizontal edges are strict while vertical ones are widened by DISTANCE_Y_CANCEL: with
     * height 100, y from -50 to 150 still counts as inside.
     */
    public final boolean isOutOfBounds(int x, int y) {
        return x < 0 || x > getWidth() || y < -DISTANCE_Y_CANCEL
                || y > getHeight() + DISTANCE_Y_CANCEL;
    }
}
