// Stands in for the phone's android.opengl.EGLExt.eglPresentationTimeANDROID: records the time of
// the next frame swapped on that surface (ShadowEGL14).
package stubs.media;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEGLExt {

  @Implementation
  protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
    ShadowEGL14.setPresentationTime(surface, timeNs);
    // Always true; the phone's EGLExt gives false on a bad surface.
    return true;
  }
}
