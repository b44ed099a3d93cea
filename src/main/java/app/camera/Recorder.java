/*
 * Controls a recorder: toggling recording and pause, stopping, and clearing.
 */
package app.camera;

public interface Recorder {
    void setRecording(boolean recording);

    void setPaused(boolean paused);

    void stop();

    void clear();
}
