/*
 * Sets up one EGL display, config and context in the constructor, first trying a GLES 3 context
 * when FLAG_TRY_GLES3 is set and otherwise, or when that fails, a GLES 2 one, and throws if
 * neither can be made. The chosen config is kept so that window and pbuffer surfaces created later
 * match the context. Callers create a surface, make it current, draw, optionally set a
 * presentation time, then swap buffers. release tears down the context and display and resets the
 * fields, so a second call does nothing. EGL failures come out as RuntimeExceptions.
 */
package com.teldadex.instaveme.video.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL display, config and context, with helpers for the window and offscreen surfaces drawn
 * with it. Flags: FLAG_RECORDABLE makes the config recordable (for a MediaCodec input surface),
 * FLAG_TRY_GLES3 tries a GLES 3 context before falling back to GLES 2.
 */
public final class GLCore {
  private static final String TAG = "GLCore";

  /**
   * Bit flags ORed into the constructor's flags argument; FLAG_RECORDABLE is read in getConfig,
   * FLAG_TRY_GLES3 in the constructor.
   */
  public static final int FLAG_RECORDABLE = 0x01;
  public static final int FLAG_TRY_GLES3 = 0x02;

  // android/system/core/include/system/window.h
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  /**
   * Start as the EGL "none" sentinels so that release and the GLES 2 fallback test can tell
   * whether anything was created.
   */
  private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
  private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
  private EGLConfig eglConfig;

  public GLCore(EGLContext sharedContext, int flags) {
    // A null shared context means no sharing, which EGL expresses with the EGL_NO_CONTEXT sentinel
    // rather than null.
    if (sharedContext == null) {
      sharedContext = EGL14.EGL_NO_CONTEXT;
    }

    this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
      throw new RuntimeException("unable to get EGL14 display");
    }

    // eglInitialize writes the major version at offset 0 and the minor at offset 1 of this one
    // array; the log at the end prints both.
    final int[] version = new int[2];
    if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
      // Reset so that release skips terminating a display that never initialised.
      this.eglDisplay = EGL14.EGL_NO_DISPLAY;
      throw new RuntimeException("unable to initialize EGL14");
    }

    if ((flags & FLAG_TRY_GLES3) != 0) {
      final EGLConfig config = getConfig(flags, 3);
      if (config != null) {
        final int[] attributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };
        final EGLContext context = EGL14.eglCreateContext(this.eglDisplay, config, sharedContext, attributes, 0);
        // A failed GLES 3 attempt is not fatal: eglContext stays EGL_NO_CONTEXT and the GLES 2
        // branch below runs. Reading eglGetError here also clears the error, so checkEglError in
        // that branch sees only its own failure.
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
          this.eglConfig = config;
          this.eglContext = context;
        }
      }
    }

    // GLES 2 when GLES 3 was not asked for or is not available
    if (this.eglContext == EGL14.EGL_NO_CONTEXT) {
      final EGLConfig config = getConfig(flags, 2);
      // Only the GLES 2 path throws when no config matches; a missing GLES 3 config just falls
      // through to here.
      if (config == null) {
        throw new RuntimeException("unable to find a suitable EGLConfig");
      }
      final int[] attributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
      final EGLContext context = EGL14.eglCreateContext(this.eglDisplay, config, sharedContext, attributes, 0);
      checkEglError("eglCreateContext");
      this.eglConfig = config;
      this.eglContext = context;
    }

    Log.d(TAG, "EGL context created, version " + version[0] + "." + version[1]);
  }

  private EGLConfig getConfig(int flags, int glVersion) {
    // Limits the search to configs able to render the requested version, e.g. glVersion 3 gives
    // EGL_OPENGL_ES3_BIT_KHR.
    final int renderableType = (glVersion >= 3) ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;

    // Key/value pairs read up to the first EGL_NONE, so the EGL_NONE, 0 placeholder ends the list
    // early unless it is filled in below.
    final int[] attributes = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, renderableType,
        EGL14.EGL_NONE, 0, // room for EGL_RECORDABLE_ANDROID
        EGL14.EGL_NONE
    };
    // The array has 13 entries, so indices 10 and 11 become EGL_RECORDABLE_ANDROID, 1 and the list
    // then ends at the final EGL_NONE.
    if ((flags & FLAG_RECORDABLE) != 0) {
      attributes[attributes.length - 3] = EGL_RECORDABLE_ANDROID;
      attributes[attributes.length - 2] = 1;
    }

    // Only one config is asked for; the first match EGL returns is used.
    final EGLConfig[] configs = new EGLConfig[1];
    final int[] configCount = new int[1];
    if (!EGL14.eglChooseConfig(this.eglDisplay, attributes, 0, configs, 0, configs.length, configCount, 0)
        || configCount[0] <= 0) {
      Log.w(TAG, "unable to find an RGBA8888 EGLConfig for GLES " + glVersion);
      return null;
    }
    return configs[0];
  }

  /**
   * Safe to call more than once: a shared core is released by each of its surfaces.
   */
  public void release() {
    // Unbinds the context from this thread before destroying it, then frees the thread's EGL state
    // and terminates the display.
    if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
      EGL14.eglReleaseThread();
      EGL14.eglTerminate(this.eglDisplay);
    }

    this.eglDisplay = EGL14.EGL_NO_DISPLAY;
    this.eglContext = EGL14.EGL_NO_CONTEXT;
    this.eglConfig = null;
  }

  /**
   * A window surface for a Surface or SurfaceTexture, e.g. a MediaCodec input surface.
   */
  public EGLSurface createWindowSurface(Object surface) {
    // Only Surface and SurfaceTexture are accepted; anything else fails before EGL is called.
    if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
      throw new RuntimeException("invalid surface: " + surface);
    }

    final int[] attributes = { EGL14.EGL_NONE };
    // Uses the config the context was made with, so this works only after a successful constructor
    // and before release.
    final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, surface, attributes, 0);
    checkEglError("eglCreateWindowSurface");
    if (eglSurface == null) {
      throw new RuntimeException("window surface was null");
    }
    return eglSurface;
  }

  public EGLSurface createOffscreenSurface(int width, int height) {
    final int[] attributes = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
    // A pbuffer of width by height pixels, for drawing without any window.
    final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig, attributes, 0);
    checkEglError("eglCreatePbufferSurface");
    if (eglSurface == null) {
      throw new RuntimeException("offscreen surface was null");
    }
    return eglSurface;
  }

  /**
   * Binds one surface for both draw and read to this context on the calling thread; GL calls need
   * this first.
   */
  public void makeCurrent(EGLSurface eglSurface) {
    if (!EGL14.eglMakeCurrent(this.eglDisplay, eglSurface, eglSurface, this.eglContext)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  /**
   * Returns false on failure instead of throwing, unlike makeCurrent.
   */
  public boolean swapBuffers(EGLSurface eglSurface) {
    return EGL14.eglSwapBuffers(this.eglDisplay, eglSurface);
  }

  /**
   * Sends the presentation time stamp to EGL, in nanoseconds.
   */
  public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
    // Stamps the frame that the next swapBuffers on this surface sends.
    EGLExt.eglPresentationTimeANDROID(this.eglDisplay, eglSurface, nsecs);
  }

  /**
   * eglGetError returns and clears the last error; a failure is reported in hex.
   */
  private static void checkEglError(String message) {
    final int error = EGL14.eglGetError();
    if (error != EGL14.EGL_SUCCESS) {
      throw new RuntimeException(message + ": EGL error: 0x" + Integer.toHexString(error));
    }
  }
}
