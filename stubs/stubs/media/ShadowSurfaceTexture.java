// Stands in for the phone's android.graphics.SurfaceTexture as a decoder's output: a frame the
// decoder renders is announced to the OnFrameAvailableListener, updateTexImage latches it (and its
// timestamp) on the calling thread, and glReadPixels on that thread reads it (ShadowGLES20). The
// transform matrix is the identity.
package stubs.media;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SurfaceTexture.class)
public class ShadowSurfaceTexture {
  private static final ThreadLocal<Bitmap> latchedFrames = new ThreadLocal<>();

  @RealObject private SurfaceTexture realSurfaceTexture;

  private SurfaceTexture.OnFrameAvailableListener listener;
  private Bitmap pendingFrame;
  private long pendingTimestampNs;
  private long timestampNs;

  static Bitmap latchedFrame() {
    return latchedFrames.get();
  }

  @Implementation
  protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
    // The handler is ignored, so the listener runs on the queueing thread. Android runs it on the
    // handler's looper.
    this.listener = listener;
  }

  void queueFrame(Bitmap frame, long timestampNs) {
    synchronized (this) {
      pendingFrame = frame;
      pendingTimestampNs = timestampNs;
    }
    if (listener != null) {
      listener.onFrameAvailable(realSurfaceTexture);
    }
  }

  @Implementation
  protected synchronized void updateTexImage() {
    if (pendingFrame != null) {
      latchedFrames.set(pendingFrame);
      timestampNs = pendingTimestampNs;
      pendingFrame = null;
    }
  }

  @Implementation
  protected synchronized long getTimestamp() {
    return timestampNs;
  }

  @Implementation
  protected void getTransformMatrix(float[] matrix) {
    Matrix.setIdentityM(matrix, 0);
  }
}
