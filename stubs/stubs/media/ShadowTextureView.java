// Stands in for the phone's display behind a TextureView: once the view is laid out with a size,
// it gets its SurfaceTexture and its listener's onSurfaceTextureAvailable is called with it and the
// view's size, as on a phone's first frame.
package stubs.media;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {

  @RealObject
  private TextureView realView;

  @Implementation
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    reflector(TextureViewReflector.class, realView).onSizeChanged(width, height, oldWidth, oldHeight);
    // Later size changes neither resize the buffer nor call onSurfaceTextureSizeChanged, unlike
    // Android.
    if (width > 0 && height > 0 && realView.getSurfaceTexture() == null) {
      SurfaceTexture surfaceTexture = new SurfaceTexture(false);
      surfaceTexture.setDefaultBufferSize(width, height);
      ReflectionHelpers.setField(realView, "mSurface", surfaceTexture);
      if (realView.getSurfaceTextureListener() != null) {
        realView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, width, height);
      }
    }
  }

  @ForType(TextureView.class)
  interface TextureViewReflector {
    @Direct
    void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
  }
}
