package com.teldadex.instaveme.video.opengl;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * A wrapper around Surface for MediaCodec
 */
public final class CodecInputSurface {
  private static final String TAG = "CodecInputSurface";

  private GLCore eglCore;
  private Surface surface;
  private EGLSurface eglSurface;

  /**
   * Creates its own recordable GLCore with a null shared context, trying GLES 3 first; that core
   * is released with this object.
   */
  public CodecInputSurface(Surface surface) {
    this(new GLCore(null, GLCore.FLAG_RECORDABLE | GLCore.FLAG_TRY_GLES3), surface);
  }

  public CodecInputSurface(GLCore eglCore, Surface surface) {
    // Checked before createWindowSurface so a null surface fails here instead of inside EGL.
    if (surface == null) {
      throw new NullPointerException();
    }

    this.surface = surface;
    this.eglCore = eglCore;
    this.eglSurface = this.eglCore.createWindowSurface(surface);
  }

  /**
   * Releases the GLCore and the Surface; eglSurface is left as is, so any later call uses a
   * released core.
   */
  public void release() {
    if (eglCore != null) {
      eglCore.release();
    }
    eglCore = null;

    if (surface != null) {
      surface.release();
    }
    surface = null;
  }

  public void makeCurrent() {
    eglCore.makeCurrent(eglSurface);
  }

  public boolean swapBuffers() {
    return eglCore.swapBuffers(eglSurface);
  }

  public void setPresentationTime(long nsecs) {
    eglCore.setPresentationTime(eglSurface, nsecs);
  }
}
