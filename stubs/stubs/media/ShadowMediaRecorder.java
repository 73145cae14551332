// Stands in for the phone's MediaRecorder with its microphone, which hears silence: stop() writes
// an audio-only file in the media stand-in's container (MediaFiles) with one small silent sample
// per 20 ms of clock time between start and stop, cut at the maximum duration; reaching that
// maximum calls the OnInfoListener with MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {

  private static final int SAMPLE_MILLIS = 20;

  @RealObject
  private MediaRecorder realRecorder;
  private long startMillis = -1;
  private Handler handler;
  private final Runnable maxDurationReached = new Runnable() {
    @Override
    public void run() {
      if (getInfoListener() != null) {
        getInfoListener().onInfo(realRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
      }
    }
  };

  @Implementation
  @Override
  protected void start() {
    super.start();
    startMillis = SystemClock.uptimeMillis();
    if (getMaxDuration() > 0) {
      handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
      handler.postDelayed(maxDurationReached, getMaxDuration());
    }
  }

  @Implementation
  @Override
  protected void stop() {
    if (startMillis < 0) {
      throw new IllegalStateException("stop called in an invalid state");
    }
    long millis = SystemClock.uptimeMillis() - startMillis;
    if (getMaxDuration() > 0) {
      millis = Math.min(millis, getMaxDuration());
      handler.removeCallbacks(maxDurationReached);
    }
    startMillis = -1;
    super.stop();
    if (millis < SAMPLE_MILLIS) {
      throw new RuntimeException("stop failed.");
    }
    try (MediaFiles.Writer writer = new MediaFiles.Writer(getOutputPath())) {
      // The track is always mono AAC at 44100 Hz with samples of eight zero bytes, whatever audio
      // encoder, sampling rate or channel count was set, unlike Android's recorder, which encodes
      // with the configured settings.
      writer.writeTracks(Collections.singletonList(
          MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)));
      for (long time = 0; time + SAMPLE_MILLIS <= millis; time += SAMPLE_MILLIS) {
        writer.writeSample(0, time * 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME, new byte[8]);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Implementation
  @Override
  protected void release() {
    if (handler != null) {
      handler.removeCallbacks(maxDurationReached);
    }
    super.release();
  }
}
