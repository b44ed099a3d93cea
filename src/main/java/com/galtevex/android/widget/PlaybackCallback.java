/*
 * Runs on the UI thread after PathResolveTask: plays the task's original path and reports the
 * resolved pendingFilePath to the change listener.
 */
package com.galtevex.android.widget;

/**
 * @info play callback
 */
public class PlaybackCallback implements Runnable {

    public final PathResolveTask task;

    public PlaybackCallback(PathResolveTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Plays task.path, not the vault result.
        AudioMedia.playWithContext(task.audioMedia, task.duration, AudioMedia.getContext(task.audioMedia), task.path);
        if (AudioMedia.getChangeListener(task.audioMedia) != null) {
            AudioMedia.getChangeListener(task.audioMedia).onAudioChangeFinished(AudioMedia.getPendingFilePath(task.audioMedia));
        }
    }
}
