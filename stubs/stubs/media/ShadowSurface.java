// Stands in for the phone's android.view.Surface made from a SurfaceTexture: the Surface keeps it,
// so that a decoder rendering into the Surface reaches that SurfaceTexture (ShadowMediaCodec).
// Everything else stays Robolectric's native-graphics Surface.
package stubs.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Surface.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
public class ShadowSurface extends org.robolectric.shadows.ShadowNativeSurface {

  @RealObject private Surface realSurface;

  private SurfaceTexture surfaceTexture;

  SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  @Implementation
  protected void __constructor__(SurfaceTexture surfaceTexture) {
    this.surfaceTexture = surfaceTexture;
    Shadow.invokeConstructor(Surface.class, realSurface, ClassParameter.from(SurfaceTexture.class, surfaceTexture));
  }
}
