// Stands in for the phone's GPU read-back (android.opengl.GLES20.glReadPixels): the frame latched
// last on the calling thread (ShadowSurfaceTexture), scaled to the requested size, as RGBA bytes.
// Every other GL call stays Robolectric's ShadowGLES20 or no-op.
package stubs.media;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {

  @Implementation
  protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
    Bitmap frame = ShadowSurfaceTexture.latchedFrame();
    if (frame == null) {
      return;
    }
    // Ignores x, y, format and type, unlike GLES20, which reads that framebuffer region in that
    // format.
    Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
    ByteBuffer out = (ByteBuffer) pixels;
    int position = out.position();
    scaled.copyPixelsToBuffer(out);
    out.position(position);
  }
}
