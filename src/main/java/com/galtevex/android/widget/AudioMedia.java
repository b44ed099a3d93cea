/*
 * Ties a record button and a voice bar inside a given view to playback of one audio file kept in a
 * secure vault. The constructor finds the views and gets the current vault. It then resolves any
 * existing file on a background thread, plays it on the UI thread, installs the record listener
 * and asks for microphone permission. New recordings go through playFile, which resolves them
 * through PathResolveTask and PlaybackCallback before startPlayback and updateDuration show the
 * length and wire the play/pause bar. currentFilePath and pendingFilePath track the adopted and
 * resolved files, playState drives the bar, and release stops animations and clears the vault
 * directory.
 */
package com.galtevex.android.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.permission.PermissionRequester;
import app.vault.VaultManager;
import app.audio.AudioPlayer;
import app.vault.SecureVault;
import app.common.util.BitmapUtils;
import app.image.CacheManager;
import app.util.VaultUtils;
import app.common.util.MediaFileManager;

import com.galtevex.android.R;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.audio.AudioRecordButton;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioMedia {

    public String tag = "AudioMedia";
    /**
     * 音符显示控件
     */
    public RelativeLayout voiceLayout;
    /**
     * 音频显示条
     */
    public ImageView voiceLine;
    /**
     * 声音时间
     */
    public TextView timeText;
    /**
     * 录音控件
     */
    public AudioRecordButton recordButton;

    /**
     * Its background must be an AnimationDrawable, because the bar click casts it.
     */
    public LinearLayout singerLayout;
    /**
     * 音频播放状态
     * 0:停止
     * 1:播放
     * 2:暂停
     */
    public int playState = 0;
    /**
     * 音频播放控件
     */
    public AudioPlayer audioPlayer = null;
    /**
     * 存储地址
     */
    public String currentFilePath = null;
    /**
     * 当前上下文
     */
    public Context context;
    /**
     * 语音动画
     */
    public AnimationDrawable voiceAnimation = null;
    /**
     * Notified with the new path after a recording is adopted; release drops it.
     */
    public AudioChangeFinishRecorderListener changeListener;
    /**
     * The current vault from CacheManager's cache. It stays null if the lookup fails, which ends
     * the constructor early.
     */
    public SecureVault audioHelper = null;
    /**
     * 待选路径
     */
    public String pendingFilePath = null;
    /**
     * 当前Fragment
     */
    public Fragment fragment;

    /**
     * 动画Drawables
     */
    public List<AnimationDrawable> drawables;

    /**
     * @param audio_view      该音频所在的VIew视图
     * @param audio_filePath  该音频的文件地址
     * @param button_text     初始化该录音按钮的文字提示
     * @param inputFragmentId 当前Fragment
     */
    public AudioMedia(Context paramContext, View audio_view, String audio_filePath, String button_text, Fragment inputFragmentId) {
        this.context = paramContext;
        this.fragment = inputFragmentId;
        this.drawables = new ArrayList<>();
        // The given view must contain these ids, and the record button gets its label at once.
        recordButton = audio_view.findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(button_text);
        voiceLayout = audio_view.findViewById(R.id.voice_laylout);
        voiceLine = audio_view.findViewById(R.id.iv_voiceLine);
        singerLayout = audio_view.findViewById(R.id.iea_ll_singer);
        timeText = audio_view.findViewById(R.id.iea_tv_voicetime1);
        // Always true for a new object. If the cache throws or has no current vault, the
        // constructor returns here, so no record listener is set and no permission is asked.
        if (this.audioHelper == null) {
            VaultManager cache;
            try {
                CacheManager.getInstance();
                cache = CacheManager.getCache();
            } catch (SecureSpaceException e) {
                return;
            }
            audioHelper = cache.getCurrentVault();
            if (audioHelper == null) {
                return;
            }
        }
        // An empty path skips resolution and leaves the bar as laid out.
        if (!TextUtils.isEmpty(audio_filePath)) {
            pendingFilePath = audio_filePath;
            // 在后台线程解析可播放的文件路径
            new Thread(() -> {
                String resolved = null;
                try {
                    // createRoot with false resolves the stored path. A SecureSpaceException
                    // leaves resolved null, so nothing plays.
                    resolved = audioHelper.createRoot(paramContext, audio_filePath, false);
                } catch (SecureSpaceException e) {
                    e.printStackTrace();
                }
                final String resolvedPath = resolved;
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // If createRoot failed, or a recording was adopted meanwhile, nothing plays.
                        if (!TextUtils.isEmpty(resolvedPath) && TextUtils.isEmpty(currentFilePath)) {
                            currentFilePath = resolvedPath;
                            if (voiceLayout != null) {
                                // Passes 0 as the duration so startPlayback reads the length from
                                // the file itself.
                                playWithContext(AudioMedia.this, 0, paramContext, currentFilePath);
                            }
                        }
                    }
                });
            }).start();
        }
        setupRecordListener(this.context);
        requestRecordAudioPermission();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Precondition: the fragment must be attached so that getActivity returns its activity.
        Activity activity = fragment.getActivity();
        View view = activity.getWindow().getDecorView();
        if (view != null && view.getContext() != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public final void setupRecordListener(Context context) {
        recordButton.setAudioFinishRecorderListener(new AudioRecordButton.RecordEventListener() {
            @Override
            public void onRecordFinished(float duration, String path) {
                hideKeyboard();
                // First recording: adopt it and resolve it through the vault before playing.
                if (TextUtils.isEmpty(currentFilePath)) {
                    currentFilePath = path;
                    playFile(duration, path, true);
                } else if (currentFilePath.equalsIgnoreCase(path)) {
                } else {
                    // A different path while one is already adopted asks whether to replace it.
                    // The dialog's buttons need the context to be a MainActivity for the window
                    // flags.
                    new NxDialogBuilder(AudioMedia.this.context).setMessage(AudioMedia.this.context.getResources().getString(R.string.record_change_tip)).setPositiveButton(R.string.replace_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int uiOptions;
                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                // Reapplies hidden navigation with immersive mode from API 19, and
                                // hidden navigation alone below that.
                                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                ((MainActivity) AudioMedia.this.context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                            } else {
                                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                ((MainActivity) AudioMedia.this.context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                            }
                            // Replace deletes the old recording and any resolved pending copy
                            // before adopting and playing the new path.
                            MediaFileManager.deleteFileByPath(currentFilePath);
                            currentFilePath = path;
                            if (!TextUtils.isEmpty(pendingFilePath)) {
                                MediaFileManager.deleteFileByPath(pendingFilePath);
                            }
                            playFile(duration, path, true);
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int uiOptions;
                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                ((MainActivity) AudioMedia.this.context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                            } else {
                                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                ((MainActivity) AudioMedia.this.context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                            }
                            // Cancel keeps the adopted file and deletes the recording just made
                            // instead.
                            MediaFileManager.deleteFileByPath(path);
                            dialog.dismiss();
                        }
                    }).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            }

            @Override
            public void onRecordStart() {
                // Stops and forgets every tracked animation. drawables becomes null, and
                // trackDrawable recreates the list on the next bar click.
                if (drawables != null) {
                    for (AnimationDrawable drawable : drawables) {
                        drawable.selectDrawable(0);
                        drawable.stop();
                    }
                    drawables.clear();
                    drawables = null;
                }
                // Resets rather than releases, so the same player and listener are reused for the
                // next file.
                if (audioPlayer != null) {
                    audioPlayer.reset();
                }
                // Back to stopped, so the next bar click starts playback from state 0.
                playState = 0;
            }
        });
    }

    public final void requestRecordAudioPermission() {
        // 申请录音权限
        if (PermissionRequester.checkPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // Runs only while RECORD_AUDIO is denied, so once it is granted later calls do
            // nothing.
            VaultUtils.markPermissionRequest(context);
            PermissionRequester.requestPermissions(context, new PermissionRequester.PermissionCallback() {

                @Override
                public void onGranted() {
                    // Chains to the storage request, which asks for storage and microphone
                    // together if either is still denied.
                    ensureStoragePermissions(AudioMedia.this);
                }

                @Override
                public void onDenied(int requestCode) {
                    VaultUtils.setFullscreen((MainActivity) context);
                    // A non-zero request code also chains to the storage request; zero only
                    // restores fullscreen.
                    if (requestCode != 0) {
                        ensureStoragePermissions(AudioMedia.this);
                    }
                }

                @Override
                public void onCanceled() {
                    VaultUtils.setFullscreen((MainActivity) context);
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    public final void requestStoragePermissions() {
        // Each of the two requests asks only while something is denied, so the mutual calls in
        // their callbacks end once everything is granted.
        if (PermissionRequester.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || PermissionRequester.checkPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            VaultUtils.markPermissionRequest(context);
            PermissionRequester.requestPermissions(context, new PermissionRequester.PermissionCallback() {

                @Override
                public void onGranted() {
                    // Calls back into requestRecordAudioPermission, which does nothing when the
                    // microphone is already granted.
                    ensureRecordAudioPermission(AudioMedia.this);
                }

                @Override
                public void onDenied(int requestCode) {
                    VaultUtils.setFullscreen((MainActivity) context);
                    if (requestCode != 0) {
                        ensureRecordAudioPermission(AudioMedia.this);
                    }
                }

                @Override
                public void onCanceled() {
                    VaultUtils.setFullscreen((MainActivity) context);
                }
            }, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 销毁
     */
    public void release() {
        // Stops every tracked animation at its first frame before dropping the list.
        if (drawables != null) {
            for (AnimationDrawable drawable : drawables) {
                drawable.selectDrawable(0);
                drawable.stop();
            }
            drawables.clear();
            drawables = null;
        }
        if (recordButton != null) {
            recordButton.clearFinishListener();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (changeListener != null) {
            changeListener = null;
        }
        playState = 0;
        // The vault base directory is cleared only when a file was adopted. If getBasePath throws,
        // the method returns with currentFilePath still set.
        if (currentFilePath != null) {
            try {
                MediaFileManager.clearDirectorySafe(audioHelper.getBasePath());
            } catch (SecureSpaceException e) {
                return;
            }
            currentFilePath = null;
        }
    }

    public final void trackDrawable(AnimationDrawable drawable) {
        // Recreated on demand, because onRecordStart and release set the list to null.
        if (drawables == null) {
            drawables = new ArrayList<>();
        }
        if (!drawables.contains(drawable)) {
            drawables.add(drawable);
        }
        // Resets every tracked drawable, the new one included, to frame 0 and stops it, so the bar
        // click handler then starts only voiceAnimation.
        for (AnimationDrawable draw : drawables) {
            draw.selectDrawable(0);
            draw.stop();
        }
    }

    /**
     * 删除音频文件
     *
     * @param filePath
     */
    public void onVoiceDeleted(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Paths containing ".localvoice" just clear the state without deleting a file. Other paths
        // act only if they equal pendingFilePath, ignoring case, and then the adopted file is
        // deleted.
        if (!filePath.contains(".localvoice")) {
            if (!filePath.equalsIgnoreCase(pendingFilePath)) {
                return;
            }
            MediaFileManager.deleteFileByPath(currentFilePath);
        }
        // Both paths are cleared, so the next recording is adopted without the replace dialog.
        currentFilePath = null;
        pendingFilePath = null;
        if (voiceLayout != null) {
            voiceLayout.setVisibility(View.INVISIBLE);
        }
        timeText.setText(null);
        // Precondition: the fragment must still have its view.
        View v = fragment.getView().getRootView();
        if (v != null) {
            VaultUtils.hideKeyboard((MainActivity) context, v);
        }
    }

    /**
     * Receives the path of a recording once it has been adopted and handed to playback.
     */
    public interface AudioChangeFinishRecorderListener {
        void onAudioChangeFinished(String path);
    }

    public void setChangeFinishRecorderListener(AudioChangeFinishRecorderListener listener) {
        changeListener = listener;
    }

    public void setButtonText(String text) {
        recordButton.setRoundButton(text);
    }

    /**
     * 播放录音或录像
     *
     * @param totalTime
     * @param path
     */
    public final void startPlayback(float totalTime, String path) {
        // A missing file ends the call before any player or UI change.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // A non-positive length is read from the file in ms and turned into seconds; for example,
        // 2500 ms becomes 2.5.
        if (totalTime <= 0.0F) {
            // 转换为秒为单位
            totalTime = VaultUtils.getMediaDuration(path) / 1000.0F;
        }
        // The player and its listener are made only once. The listener keeps the duration of that
        // first call, so later plays do not change what onPrepared sees.
        if (audioPlayer == null) {
            float duration = totalTime;
            audioPlayer = new AudioPlayer();
            audioPlayer.setListener(new AudioPlayer.PlayerListener() {

                @Override
                public void onComplete() {
                    // voiceAnimation is assigned in the voice bar's click handler before
                    // audioPlayer.startIfPrepared.
                    voiceAnimation.selectDrawable(0);
                    voiceAnimation.stop();
                    // State 0 lets the next bar click start playback again.
                    playState = 0;

                }

                @Override
                public void onError(String path) {
                }

                @Override
                public void onPrepared() {
                    // Only a non-positive captured duration reaches updateDuration, which then
                    // hides the voice layout.
                    if (duration <= 0) {
                        updateDuration(duration);
                    }
                }
            });
        }
        audioPlayer.play(path);
        // Shows the length and wires the bar for this path.
        updateDuration(totalTime);
    }

    public final void playInternal(float totalTime, Context context, String path) {
        startPlayback(totalTime, path);
    }

    public final void updateDuration(float totalTime) {
        if (totalTime <= 0.0F) {
            // Non-positive lengths hide the bar and leave its previous click handler in place.
            voiceLayout.setVisibility(View.INVISIBLE);
            return;
        }
        voiceLayout.setVisibility(View.VISIBLE);
        // Rounds to two decimals and adds '' as the seconds mark: 3.456 gives round(345.6) = 346,
        // then 3.46''.
        String length = totalTime <= 0.0F ? "1''" : (Math.round(totalTime * 100.0F) / 100.0F) + "''";
        timeText.setText(length);
        View v = fragment.getView().getRootView();
        if (v != null) {
            // context must be a MainActivity here and in setFullscreen.
            VaultUtils.hideKeyboard((MainActivity) context, v);
        }
        VaultUtils.setFullscreen((MainActivity) context);
        // 根据时间长度设置时间条
        ViewGroup.LayoutParams params = voiceLine.getLayoutParams();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) params;
        // The bar width grows with whole seconds: 3.46 s truncates to 3 and becomes dpToPx(3).
        // voiceLine must sit in a RelativeLayout for the cast above.
        params1.width = BitmapUtils.dpToPx((int) totalTime);
        voiceLine.setLayoutParams(params1);

        voiceLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取声音图标
                voiceAnimation = (AnimationDrawable) singerLayout.getBackground();
                // Resets all tracked animations first. The branches below then cycle 0 stopped, 1
                // playing, 2 paused, back to 1 playing; onComplete or onRecordStart return the
                // state to 0.
                trackDrawable(voiceAnimation);
                // 如果是未播放的情况
                if (playState == 0) {
                    voiceAnimation.start();
                    playState = 1;
                    audioPlayer.startIfPrepared();
                } else if (playState == 1) {
                    // Pausing stops the animation at frame 0 so the bar looks idle.
                    audioPlayer.pause();
                    voiceAnimation.stop();
                    voiceAnimation.selectDrawable(0);
                    playState = 2;
                } else if (playState == 2) {
                    voiceAnimation.start();
                    playState = 1;
                    audioPlayer.resume();
                }

            }
        });
    }

    public final void playFile(float duration, String path, boolean checkVault) {
        // Without the vault step, the path plays at once and the listener receives that same path.
        if (!checkVault) {
            playInternal(duration, this.context, path);
            if (changeListener != null) {
                changeListener.onAudioChangeFinished(path);
            }
        } else {
            // With the vault step, PathResolveTask resolves the path off the UI thread, and
            // PlaybackCallback plays it and reports the resolved pendingFilePath.
            new Thread(new PathResolveTask(this, path, duration)).start();
        }
    }


    /**
     * PathResolveTask and PlaybackCallback reach this instance through static helpers such as
     * getAudioHelper, setPendingFilePath, playWithContext and getChangeListener.
     */
    public static AnimationDrawable getVoiceAnimation(AudioMedia audioMedia) {
        return audioMedia.voiceAnimation;
    }

    /**
     * Like the other static setters here, returns the value it stores.
     */
    public static AnimationDrawable setVoiceAnimation(AudioMedia audioMedia, AnimationDrawable drawable) {
        audioMedia.voiceAnimation = drawable;
        return drawable;
    }

    public static void trackAnimation(AudioMedia audioMedia, AnimationDrawable drawable) {
        audioMedia.trackDrawable(drawable);
    }

    public static SecureVault getAudioHelper(AudioMedia audioMedia) {
        return audioMedia.audioHelper;
    }

    public static void playWithContext(AudioMedia audioMedia, float totalTime, Context context, String path) {
        audioMedia.playInternal(totalTime, context, path);
    }

    public static AudioChangeFinishRecorderListener getChangeListener(AudioMedia audioMedia) {
        return audioMedia.changeListener;
    }

    /**
     * The ensure wrappers let each permission request's anonymous callbacks call the other
     * request.
     */
    public static void ensureRecordAudioPermission(AudioMedia audioMedia) {
        audioMedia.requestRecordAudioPermission();
    }

    public static void updateDuration(AudioMedia audioMedia, float totalTime) {
        audioMedia.updateDuration(totalTime);
    }

    public static RelativeLayout getVoiceLayout(AudioMedia audioMedia) {
        return audioMedia.voiceLayout;
    }

    public static int getPlayState(AudioMedia audioMedia) {
        return audioMedia.playState;
    }

    /**
     * Any int is stored, though the bar handler acts only on 0, 1 and 2.
     */
    public static int setPlayState(AudioMedia audioMedia, int playState) {
        audioMedia.playState = playState;
        return playState;
    }

    public static AudioPlayer getAudioPlayer(AudioMedia audioMedia) {
        return audioMedia.audioPlayer;
    }

    public static Context getContext(AudioMedia audioMedia) {
        return audioMedia.context;
    }

    public static void ensureStoragePermissions(AudioMedia audioMedia) {
        audioMedia.requestStoragePermissions();
    }

    public static String getCurrentFilePath(AudioMedia audioMedia) {
        return audioMedia.currentFilePath;
    }

    public static String setCurrentFilePath(AudioMedia audioMedia, String currentFilePath) {
        audioMedia.currentFilePath = currentFilePath;
        return currentFilePath;
    }

    public static void playFile(AudioMedia audioMedia, float totalTime, String path, boolean vault) {
        audioMedia.playFile(totalTime, path, vault);
    }

    public static String getPendingFilePath(AudioMedia audioMedia) {
        return audioMedia.pendingFilePath;
    }

    public static String setPendingFilePath(AudioMedia audioMedia, String pendingFilePath) {
        audioMedia.pendingFilePath = pendingFilePath;
        return pendingFilePath;
    }

    public static List getDrawables(AudioMedia audioMedia) {
        return audioMedia.drawables;
    }

    /**
     * Elements must be AnimationDrawable, because the reset loops cast each one.
     */
    public static List setDrawables(AudioMedia audioMedia, List drawables) {
        audioMedia.drawables = drawables;
        return drawables;
    }

}
