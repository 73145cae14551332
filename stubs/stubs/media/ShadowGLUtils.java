// Stands in for the phone's texture upload (android.opengl.GLUtils.texImage2D): keeps a copy of the
// Bitmap uploaded last on the calling thread, which eglSwapBuffers sends to an encoder (ShadowEGL14).
package stubs.media;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {
  private static final ThreadLocal<Bitmap> uploads = new ThreadLocal<>();

  static Bitmap lastUploaded() {
    return uploads.get();
  }

  @Implementation
  protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
    // Ignores target, level and border, which the phone's GLUtils passes on to the GL upload.
    uploads.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));
  }
}
