/*
 * Records microphone audio into a new, uniquely named file under a fixed directory, using a lazily
 * created process-wide instance. startRecording() creates the directory, chooses a fresh file
 * name, tears down any earlier MediaRecorder, then prepares and starts a new one and notifies the
 * RecordListener. getVolumeLevel() samples the amplitude while recording. release() stops the
 * recorder and clears both the listener and the shared instance, so the next getInstance() builds
 * a new one; discardRecording() also deletes the current file.
 */
package app.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecorder {

  public static volatile AudioRecorder instance = null;
  public String directory = null;
  public MediaRecorder recorder;
  public boolean isRecording;
  public RecordListener listener;
  public String filePath;


  /**
   * The directory argument matters only on the first call; later calls return the existing
   * instance with its original directory until release() clears it.
   */
  public static AudioRecorder getInstance(String directory) {
    if (instance == null) {
      synchronized (AudioRecorder.class) {
        if (instance == null) {
          instance = new AudioRecorder(directory);
        }
      }
    }
    return instance;
  }

  public AudioRecorder(String arg) {
    directory = arg;
  }

  public void discardRecording() {
    release();
    if (filePath != null) {
      new File(filePath).delete();
      filePath = null;
    }

  }

  public final String generateFileName() {
    String info = UUID.randomUUID().toString();
    return info + ".amr";
  }

  public interface RecordListener {
    void onStart();
  }

  public String getFilePath() {
    return filePath;
  }

  public int getVolumeLevel(int maxLevel) {
    if (isRecording) {
      try {
        // getMaxAmplitude is scaled into 1..maxLevel+1 with integer division; for example,
        // maxLevel 7 and amplitude 16384 give 1 + 114688/32768 = 1 + 3 = 4.
        return 1 + maxLevel * recorder.getMaxAmplitude() / (32768);
      } catch (Exception e) {
        return 1;
      }
    }
    return 1;
  }

  public void startRecording() {
    try {
      // Stays false if any setup step throws; in that case the half-built recorder is torn down
      // and onStart is not called.
      isRecording = false;
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdirs();
      }
      String fileName = generateFileName();
      File file = new File(dir, fileName);
      filePath = file.getAbsolutePath();

      // Any recorder from an earlier take is stopped and released before a new one is created, so
      // only one recorder holds the microphone.
      if (recorder != null) {
        stopRecorder();
      }
      recorder = new MediaRecorder();
      recorder.setOutputFile(file.getAbsolutePath());
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(0);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.prepare();
      recorder.start();
      isRecording = true;
      if (listener != null) listener.onStart();
    } catch (IllegalStateException e) {
      e.printStackTrace();
      stopRecorder();
    } catch (IOException e) {
      e.printStackTrace();
      stopRecorder();
    }
  }

  public void release() {
    stopRecorder();
    listener = null;
    instance = null;
  }

  public final void stopRecorder() {
    if (recorder == null) return;
    // stop() can throw when little or nothing was captured; every exception is caught, so
    // release() and the null assignment always run.
    try {
      recorder.setOnErrorListener(null);
      recorder.setOnInfoListener(null);
      recorder.setPreviewDisplay(null);
      recorder.stop();
      recorder.reset();
    } catch (IllegalStateException e) {
      Log.getStackTraceString(e);
    } catch (RuntimeException e) {
      Log.getStackTraceString(e);
    } catch (Exception e) {
      Log.getStackTraceString(e);
    }
    recorder.release();
    recorder = null;
  }


  public void setListener(RecordListener listener) {
    this.listener = listener;
  }
}
