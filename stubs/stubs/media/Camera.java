// Stands in for the phone's camera: films a sample video through MediaMuxer, 640x480 at 30 frames
// a second, every frame a sync frame showing a solid colour that changes every second with its
// time drawn on it, and an audio track with a sample every 20 ms whose bytes carry its time.
package stubs.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class Camera {

  private static final int WIDTH = 640;
  private static final int HEIGHT = 480;
  private static final int FRAMES_PER_SECOND = 30;
  private static final long AUDIO_SAMPLE_US = 20000;
  private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.DKGRAY};

  private Camera() {
  }

  public static void film(File out, int seconds) throws IOException {
    long durationUs = seconds * 1000000L;
    MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND);
    videoFormat.setLong(MediaFormat.KEY_DURATION, durationUs);
    MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
    audioFormat.setLong(MediaFormat.KEY_DURATION, durationUs);

    MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    int videoTrack = muxer.addTrack(videoFormat);
    int audioTrack = muxer.addTrack(audioFormat);
    muxer.start();

    Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(frame);
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setTextSize(64);
    paint.setTextAlign(Paint.Align.CENTER);
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    int frameIndex = 0;
    long audioUs = 0;
    while (true) {
      long frameUs = frameIndex * 1000000L / FRAMES_PER_SECOND;
      boolean videoLeft = frameUs < durationUs;
      boolean audioLeft = audioUs < durationUs;
      if (videoLeft && (!audioLeft || frameUs <= audioUs)) {
        frame.eraseColor(COLOURS[(int) (frameUs / 1000000L) % COLOURS.length]);
        canvas.drawText(String.format(Locale.US, "%.2f s", frameUs / 1e6), WIDTH / 2f, HEIGHT / 2f, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The video samples hold PNG bytes under an AVC track format, where a real camera's
        // encoder would write H.264 data. This is why the tests can read frames back with
        // BitmapFactory.
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        info.set(0, png.size(), frameUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(videoTrack, ByteBuffer.wrap(png.toByteArray()), info);
        frameIndex++;
      } else if (audioLeft) {
        ByteBuffer sample = ByteBuffer.allocate(8).putLong(0, audioUs);
        info.set(0, 8, audioUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(audioTrack, sample, info);
        audioUs += AUDIO_SAMPLE_US;
      } else {
        break;
      }
    }
    frame.recycle();
    muxer.stop();
    muxer.release();
  }
}
