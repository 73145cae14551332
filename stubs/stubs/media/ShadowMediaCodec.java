// Stands in for the phone's video codecs (android.media.MediaCodec). Samples pass through as they
// are (a video sample is one frame as PNG bytes). A decoder configured with an output Surface hands
// each frame released with render=true to the SurfaceTexture behind that Surface. An encoder's
// frames come from the EGL window surface made on its input surface (ShadowEGL14) and leave as
// PNG samples; signalEndOfInputStream ends its output. As on a phone, waiting for a buffer does not
// notice Java thread interrupts. Robolectric's ShadowMediaCodec does the buffer bookkeeping and
// reports the configured format (mime, width, height) as the output format.
package stubs.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaCodec.class)
public class ShadowMediaCodec extends org.robolectric.shadows.ShadowMediaCodec {
  // big enough for one frame as PNG, even one that does not compress
  private static final int BUFFER_SIZE = 2 * 1024 * 1024;

  private static final Map<Surface, ShadowMediaCodec> inputSurfaces =
      Collections.synchronizedMap(new WeakHashMap<Surface, ShadowMediaCodec>());

  private MediaFormat format;
  private Surface outputSurface;
  private MediaCodec.BufferInfo[] dequeuedInfos;

  static ShadowMediaCodec forInputSurface(Object surface) {
    return inputSurfaces.get(surface);
  }

  @Implementation
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    // Both buffer sizes are fixed whatever the configured format, whereas a phone's codec sizes
    // its buffers from the format.
    CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
      @Override
      public void process(ByteBuffer in, ByteBuffer out) {
        out.put(in);
      }

      @Override
      public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        ShadowMediaCodec.this.format = format;
        outputSurface = surface;
      }
    });
    if (encoder) {
      addEncoder(name, config);
    } else {
      addDecoder(name, config);
    }
    super.__constructor__(name, nameIsType, encoder);
    dequeuedInfos = new MediaCodec.BufferInfo[getBuffers(false).length];
  }

  @Implementation
  protected Surface createInputSurface() {
    // Made in any state, unlike MediaCodec, which throws IllegalStateException unless this is
    // called after configure and before start.
    Surface surface = new Surface();
    inputSurfaces.put(surface, this);
    return surface;
  }

  @Implementation
  protected void signalEndOfInputStream() {
    queueSample(new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
  }

  @Implementation
  protected int native_dequeueInputBuffer(long timeoutUs) {
    boolean interrupted = Thread.interrupted();
    try {
      return super.native_dequeueInputBuffer(timeoutUs);
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Implementation
  protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    boolean interrupted = Thread.interrupted();
    int index;
    try {
      index = super.native_dequeueOutputBuffer(info, timeoutUs);
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
    if (index >= 0) {
      dequeuedInfos[index] = new MediaCodec.BufferInfo();
      dequeuedInfos[index].set(info.offset, info.size, info.presentationTimeUs, info.flags);
    }
    return index;
  }

  @Implementation
  protected void releaseOutputBuffer(int index, boolean render) {
    MediaCodec.BufferInfo info = dequeuedInfos[index];
    if (render && outputSurface != null && info != null && info.size > 0) {
      ByteBuffer buffer = getBuffers(false)[index].duplicate();
      byte[] png = new byte[info.size];
      buffer.position(info.offset);
      buffer.get(png);
      Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);

      SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
      ((ShadowSurfaceTexture) Shadow.extract(texture)).queueFrame(frame, info.presentationTimeUs * 1000L);
    }
    super.releaseOutputBuffer(index, render);
  }

  /** A frame drawn on this encoder's input surface, scaled to the configured size. */
  void queueFrame(Bitmap frame, long presentationTimeUs) {
    Bitmap scaled = Bitmap.createScaledBitmap(frame,
        format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), true);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    scaled.compress(Bitmap.CompressFormat.PNG, 100, png);
    queueSample(png.toByteArray(), presentationTimeUs, 0);
  }

  private void queueSample(byte[] bytes, long presentationTimeUs, int flags) {
    int index = native_dequeueInputBuffer(1000000);
    if (index < 0) {
      throw new IllegalStateException("encoder output not drained");
    }
    ByteBuffer buffer = getBuffers(true)[index];
    buffer.clear();
    buffer.put(bytes);
    native_queueInputBuffer(index, 0, bytes.length, presentationTimeUs, flags);
  }
}
