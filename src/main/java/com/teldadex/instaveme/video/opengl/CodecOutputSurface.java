/*
 * Decodes into an offscreen EGL surface of fixed width and height and reads frames back as
 * bitmaps. The constructor creates the pbuffer, makes it current, then prepares a renderer whose
 * texture backs a SurfaceTexture, wrapped in the Surface that getSurface hands to a producer such
 * as a decoder. Each posted frame sets isFrameAvailable under frameSyncObject in onFrameAvailable;
 * awaitNewImage waits for that flag, clears it and latches the frame with updateTexImage. Callers
 * then use drawImage to render the texture and getFrameBitmap to copy the result out, all with
 * this surface's EGL context current on the calling thread.
 */
package com.teldadex.instaveme.video.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A surface for MediaCodec as well as a frame generator for a video stream
 */
public final class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
  private static final String TAG = "CodecOutputSurface";

  /**
   * Lock and wait/notify monitor shared by onFrameAvailable and awaitNewImage, which may run on
   * different threads.
   */
  private Object frameSyncObject = new Object(); // guards isFrameAvailable

  private GLCore eglCore;
  private EGLSurface eglSurface;

  private SurfaceTextureRenderer textureRenderer;

  private Surface surface;
  private SurfaceTexture surfaceTexture;

  /**
   * Holds at most one pending frame: set by onFrameAvailable, cleared by awaitNewImage.
   */
  private boolean isFrameAvailable;

  private int width;

  private int height;

  /**
   * Reused for every readback; sized to width*height*4 bytes, so 640x480 gives 1,228,800 bytes.
   */
  private ByteBuffer pixelBuffer;

  /**
   * Owns a new recordable GLCore with a null shared context, trying GLES 3 first, released by
   * release().
   */
  public CodecOutputSurface(int width, int height) {
    this(new GLCore(null, GLCore.FLAG_RECORDABLE | GLCore.FLAG_TRY_GLES3), width, height);
  }

  /**
   * Takes the given core and releases it in release(), as it does for a core it created itself.
   */
  public CodecOutputSurface(GLCore eglCore, int width, int height) {
    // validations
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("height and width must be greater than zero");
    }

    this.eglCore = eglCore;
    this.width = width;
    this.height = height;

    // setup
    createSurface();
    // The surface must be current before createRenderer so the renderer is prepared against this
    // surface's context.
    makeCurrent();
    createRenderer();
  }

  private void createSurface() {
    this.eglSurface = eglCore.createOffscreenSurface(this.width, this.height);

    // A null surface fails construction here, before any renderer or SurfaceTexture is made.
    if (this.eglSurface == null) {
      throw new RuntimeException("unable to create output surface");
    }
  }

  public void makeCurrent() {
    this.eglCore.makeCurrent(this.eglSurface);
  }

  private void createRenderer() {
    this.textureRenderer = new SurfaceTextureRenderer();
    this.textureRenderer.prepare();

    this.surfaceTexture = new SurfaceTexture(this.textureRenderer.getTextureId());
    this.surfaceTexture.setOnFrameAvailableListener(this);

    this.surface = new Surface(this.surfaceTexture);

    // Four bytes per pixel match the GL_RGBA / GL_UNSIGNED_BYTE layout read in getFrameBitmap.
    this.pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
    this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Releases the EGL core first, then the Surface, SurfaceTexture and renderer; later calls to
   * frame methods would hit null fields.
   */
  public void release() {
    if (this.eglCore != null) {
      this.eglCore.release();
    }
    this.eglCore = null;

    if (this.surface != null) {
      this.surface.release();
    }
    if (this.surfaceTexture != null) {
      this.surfaceTexture.release();
    }
    if (this.textureRenderer != null) {
      this.textureRenderer.release();
    }
    this.textureRenderer = null;
    this.surface = null;
    this.surfaceTexture = null;
  }

  /**
   * Returns the Surface that we draw onto
   */
  public Surface getSurface() {
    return this.surface;
  }

  /**
   * Latches the next buffer into texture
   */
  public void awaitNewImage() {
    // Each wait lasts at most 2.5 seconds.
    final int TIMEOUT_MS = 2500;

    synchronized (this.frameSyncObject) {
      while (!this.isFrameAvailable) {
        try {
          this.frameSyncObject.wait(TIMEOUT_MS);
          // Any return from wait without the flag set throws, so a frame that takes longer than
          // the timeout fails the call instead of waiting again.
          if (!this.isFrameAvailable) {
            throw new RuntimeException("frame wait timed out");
          }
        } catch (final InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }

      // Cleared inside the lock so the next onFrameAvailable can set it again without tripping its
      // duplicate check.
      this.isFrameAvailable = false;
    }

    // Runs outside the lock; updateTexImage latches the newest buffer into the texture and needs
    // the GL context current on this thread.
    this.surfaceTexture.updateTexImage();
  }

  /**
   * Draws the data from SurfaceTexture onto the current EGL surface (with flip option)
   */
  public void drawImage(boolean invert) {
    this.textureRenderer.drawFrame(this.surfaceTexture, invert);
  }

  // SurfaceTexture callback
  @Override
  public void onFrameAvailable(SurfaceTexture st) {
    Log.d(TAG, "new frame available");

    synchronized (this.frameSyncObject) {
      // A second frame arriving before awaitNewImage consumed the first throws instead of
      // overwriting the flag.
      if (this.isFrameAvailable) {
        throw new RuntimeException("frameAvailable already set, frame could be dropped");
      }

      this.isFrameAvailable = true;
      this.frameSyncObject.notifyAll();
    }
  }

  public Bitmap getFrameBitmap() {
    // Resets the position to 0 so each readback fills the buffer from its start.
    this.pixelBuffer.rewind();
    // glReadPixels reads the whole surface from its lower-left corner.
    GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
    
    final Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    // ARGB_8888 stores bytes in R, G, B, A order in memory, matching the GL_RGBA bytes copied as
    // they are.
    bitmap.copyPixelsFromBuffer(this.pixelBuffer);
    return bitmap;
  }
}
