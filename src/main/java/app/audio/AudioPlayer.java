/*
 * Wraps one Android MediaPlayer to play a file path or network address asynchronously and passes
 * readiness, completion and errors to an optional PlayerListener. play() resets or recreates the
 * player, registers this object for the prepared, completion and error callbacks, and starts
 * asynchronous preparation. onPrepared then sets the prepared flag and notifies the listener,
 * after which startIfPrepared() can begin playback. release() drops the player entirely, and the
 * next play() builds a new one.
 */
package app.audio;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public String TAG = "PlayUtils";
  public PlayerListener listener;
  /**
   * Static, so one flag is shared by every AudioPlayer; pause() sets it and resume() consumes it.
   */
  public static boolean paused; //用来判断是否暂停播放
  public MediaPlayer player;
  /**
   * Gates startIfPrepared(): set only in onPrepared and cleared by play() and release().
   */
  public boolean prepared = false;

  public AudioPlayer() {
    player = new MediaPlayer();
  }

  /**
   * 判断是否正在播放声音
   */
  public boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  /**
   * 停止播放
   */
  public void release() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
      prepared = false;
    }
  }

  public void pause() {
    if (player == null) return;
    // Pausing a player that is not playing clears the flag, so a later resume() will not start a
    // stopped or never-started player.
    if (isPlaying()) {
      player.pause();
      paused = true;
    } else
      paused = false;
  }

  public void resume() {
    if (player == null) return;
    if (paused) {
      player.start();
      paused = false;
    }
  }

  public void setListener(PlayerListener listener) {
    this.listener = listener;
  }

  public void play(String filePath) {
    if (player == null) {
      player = new MediaPlayer();
    } else {
      reset();
    }
    // Cleared before the new source is set, so startIfPrepared() cannot call start() on a player
    // that has been reset and not yet prepared.
    prepared = false;
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      //此方法告诉在哪里找到要播放的文件中，当然也可以是网络音频
      player.setDataSource(filePath);
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      if (listener != null)
        listener.onError(String.format("MediaPlayer setDataSource Error by %s", e.getMessage()));
    }
  }

  public void startIfPrepared() {
    // This also covers a released player: release() nulls the player and clears prepared, so the
    // null player is never reached.
    if (!prepared) return;
    if (isPlaying()) return;
    player.start();
  }

  public interface PlayerListener {
    void onComplete();

    void onError(String msg);

    void onPrepared();
  }

  public void reset() {
    if (player != null) {
      // stop() is called only while playing; reset() then returns the player to the idle state,
      // ready for a new data source.
      if (isPlaying()) {
        player.stop();
      }
      player.reset();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (listener != null) {
      listener.onComplete();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (listener != null) {
      listener.onError(String.format("MediaPlayer error what %d error %d", what, extra));
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // for it.
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (listener != null) {
      listener.onPrepared();
    }
  }
}
