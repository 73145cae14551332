// Stands in for the phone's EGL window surfaces on an encoder's input Surface (android.opengl.EGL14):
// eglSwapBuffers on such a surface sends the Bitmap last uploaded with GLUtils.texImage2D to that
// encoder (ShadowMediaCodec), timed by eglPresentationTimeANDROID (ShadowEGLExt). Everything else
// is Robolectric's ShadowEGL14.
package stubs.media;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowEGL14 extends org.robolectric.shadows.ShadowEGL14 {
  private static final AtomicLong handles = new AtomicLong(1000);
  private static final Map<EGLSurface, ShadowMediaCodec> encoders =
      Collections.synchronizedMap(new WeakHashMap<EGLSurface, ShadowMediaCodec>());
  private static final Map<EGLSurface, Long> presentationTimesNs =
      Collections.synchronizedMap(new WeakHashMap<EGLSurface, Long>());

  static void setPresentationTime(EGLSurface surface, long timeNs) {
    presentationTimesNs.put(surface, timeNs);
  }

  @Implementation
  protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
      int[] attributes, int offset) {
    // Any window object is accepted here, and the display, config and attributes are ignored,
    // unlike Android's EGL14, which throws UnsupportedOperationException for a window that is not
    // a Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
    EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
        ClassParameter.from(long.class, handles.incrementAndGet()));
    ShadowMediaCodec encoder = ShadowMediaCodec.forInputSurface(window);
    if (encoder != null) {
      encoders.put(surface, encoder);
    }
    return surface;
  }

  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    ShadowMediaCodec encoder = encoders.get(surface);
    Bitmap frame = ShadowGLUtils.lastUploaded();
    if (encoder != null && frame != null) {
      Long timeNs = presentationTimesNs.get(surface);
      encoder.queueFrame(frame, timeNs == null ? 0 : timeNs / 1000L);
    }
    // Always true here, whereas Android's eglSwapBuffers returns false when the swap fails.
    return true;
  }
}
