/*
 * Background job for AudioMedia.playFile: resolves a recording through the vault's createRoot with
 * true, stores the result as pendingFilePath, then posts a PlaybackCallback to the UI thread.
 */
package com.galtevex.android.widget;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.media.storage.SecureSpaceException;

/**
 * @info path resolved task
 */
public class PathResolveTask implements Runnable {

    public final AudioMedia audioMedia;
    public final String path;
    public final float duration;

    public PathResolveTask(final AudioMedia audioMedia, final String path, final float duration) {
        this.audioMedia = audioMedia;
        this.path = path;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            // Without a vault, pendingFilePath keeps its old value but playback is still posted. A
            // SecureSpaceException returns before posting, so nothing plays.
            if (AudioMedia.getAudioHelper(audioMedia) != null) {
                AudioMedia.setPendingFilePath(audioMedia, AudioMedia.getAudioHelper(audioMedia).createRoot(AudioMedia.getContext(audioMedia), path, true));
            }
        } catch (SecureSpaceException e) {
            return;
        }
        ((MainActivity) AudioMedia.getContext(audioMedia)).runOnUiThread(new PlaybackCallback(this));
    }
}
