/*
 * Renders the frame latched into a SurfaceTexture's external OES texture as a quad filling the
 * viewport. prepare, with a GL context current, compiles the shader program, looks up its
 * attribute and uniform locations and creates the texture whose id getTextureId exposes. drawFrame
 * then reads the SurfaceTexture's transform, optionally flips it, and draws a four-vertex triangle
 * strip with that transform applied to the texture coordinates. The vertex buffer, matrices and
 * handles are the state prepare fills and drawFrame reads. createProgram is static and serves
 * other shaders as well.
 */
package com.teldadex.instaveme.video.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture of a SurfaceTexture over the whole viewport.
 */
public final class SurfaceTextureRenderer {
  private static final String TAG = "SurfaceTextureRenderer";

  private static final int FLOAT_SIZE_BYTES = 4;
  /**
   * Each vertex is five floats (x, y, z, u, v), so the stride is 20 bytes; the offsets are counted
   * in floats and used as buffer positions.
   */
  private static final int VERTICES_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
  private static final int VERTICES_POSITION_OFFSET = 0;
  /**
   * u and v start at the fourth float of each vertex, index 3.
   */
  private static final int VERTICES_UV_OFFSET = 3;

  // x, y, z, u, v for a triangle strip over the viewport
  private static final float[] VERTICES = {
      -1.0f, -1.0f, 0, 0.f, 0.f,
      1.0f, -1.0f, 0, 1.f, 0.f,
      -1.0f, 1.0f, 0, 0.f, 1.f,
      1.0f, 1.0f, 0, 1.f, 1.f,
  };

  /**
   * uMVPMatrix transforms positions and uSTMatrix transforms texture coordinates with the
   * SurfaceTexture's matrix.
   */
  private static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n" +
      "uniform mat4 uSTMatrix;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec4 aTextureCoord;\n" +
      "varying vec2 vTextureCoord;\n" +
      "void main() {\n" +
      "    gl_Position = uMVPMatrix * aPosition;\n" +
      "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
      "}\n";

  /**
   * External textures can only be sampled through the GL_OES_EGL_image_external extension and a
   * samplerExternalOES, not a sampler2D.
   */
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTextureCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "void main() {\n" +
      "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
      "}\n";

  /**
   * glVertexAttribPointer with a client buffer needs direct memory in the platform's byte order.
   */
  private final FloatBuffer vertices;

  private final float[] mvpMatrix = new float[16];
  /**
   * Identity until the first drawFrame overwrites it.
   */
  private final float[] stMatrix = new float[16];

  private int program;
  private int textureId;
  private int mvpMatrixHandle;
  private int stMatrixHandle;
  private int positionHandle;
  private int textureCoordHandle;

  public SurfaceTextureRenderer() {
    // 20 floats of 4 bytes each, 80 bytes.
    this.vertices = ByteBuffer.allocateDirect(VERTICES.length * FLOAT_SIZE_BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    // put leaves the position at the end, so it is rewound to 0.
    this.vertices.put(VERTICES).position(0);

    Matrix.setIdentityM(this.stMatrix, 0);
  }

  public int getTextureId() {
    return this.textureId;
  }

  /**
   * Builds the program and the external texture; the GL context must be current.
   */
  public void prepare() {
    // Throws if compiling or linking fails, in which case no texture is created and textureId
    // stays 0.
    this.program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

    this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
    this.textureCoordHandle = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
    this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
    this.stMatrixHandle = GLES20.glGetUniformLocation(this.program, "uSTMatrix");

    final int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    this.textureId = textures[0];

    // Binding to GL_TEXTURE_EXTERNAL_OES is what makes this an external texture; nearest filtering
    // shrinks, linear enlarges, and clamping stops coordinates outside 0..1 from wrapping.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    checkGlError("glTexParameter");
  }

  /**
   * Draws the latched frame with the SurfaceTexture's transform, flipped vertically when invert
   * (so that glReadPixels, which reads bottom-up, gives rows top-down).
   */
  public void drawFrame(SurfaceTexture surfaceTexture, boolean invert) {
    // The transform maps the quad's 0..1 coordinates into the buffer's crop and orientation and
    // can differ per frame, so it is read every draw.
    surfaceTexture.getTransformMatrix(this.stMatrix);
    if (invert) {
      // In column-major order index 5 scales v and index 13 offsets it, so with no rotation term
      // the v output becomes 1 minus the original; with identity, v = 0 samples v = 1.
      this.stMatrix[5] = -this.stMatrix[5];
      this.stMatrix[13] = 1.0f - this.stMatrix[13];
    }

    // Opaque black fills anything the quad does not cover.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glUseProgram(this.program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);

    // Positions and coordinates share one interleaved buffer: its position picks each attribute's
    // first float and the stride skips over the other.
    this.vertices.position(VERTICES_POSITION_OFFSET);
    GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, VERTICES_STRIDE_BYTES, this.vertices);
    GLES20.glEnableVertexAttribArray(this.positionHandle);

    this.vertices.position(VERTICES_UV_OFFSET);
    GLES20.glVertexAttribPointer(this.textureCoordHandle, 2, GLES20.GL_FLOAT, false, VERTICES_STRIDE_BYTES, this.vertices);
    GLES20.glEnableVertexAttribArray(this.textureCoordHandle);

    // Identity each draw, so positions pass through unchanged and the quad spans clip space from
    // -1 to 1.
    Matrix.setIdentityM(this.mvpMatrix, 0);
    GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, this.mvpMatrix, 0);
    GLES20.glUniformMatrix4fv(this.stMatrixHandle, 1, false, this.stMatrix, 0);

    // Four vertices as a strip give two triangles covering the viewport.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    checkGlError("glDrawArrays");

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
  }

  public void release() {
    // Only the program is deleted; zeroing it makes a second call do nothing.
    if (this.program != 0) {
      GLES20.glDeleteProgram(this.program);
    }
    this.program = 0;
  }

  /**
   * Compiles and links a vertex and a fragment shader; also used for the 2D texture drawn by
   * VideoFilter.
   */
  public static int createProgram(String vertexSource, String fragmentSource) {
    // A compile failure throws from loadShader before any program exists.
    final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

    final int program = GLES20.glCreateProgram();
    if (program == 0) {
      throw new RuntimeException("could not create program");
    }
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);

    final int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    // The info log is read before the program is deleted, since it cannot be read afterwards.
    if (linkStatus[0] != GLES20.GL_TRUE) {
      final String log = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new RuntimeException("could not link program: " + log);
    }
    return program;
  }

  private static int loadShader(int shaderType, String source) {
    final int shader = GLES20.glCreateShader(shaderType);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);

    final int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    // A status of 0 means the compile failed.
    if (compiled[0] == 0) {
      final String log = GLES20.glGetShaderInfoLog(shader);
      GLES20.glDeleteShader(shader);
      throw new RuntimeException("could not compile shader " + shaderType + ": " + log);
    }
    return shader;
  }

  /**
   * Logs and throws on any GL error flag, so a failed draw stops the caller instead of passing
   * silently.
   */
  private static void checkGlError(String operation) {
    final int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      Log.e(TAG, operation + ": glError " + error);
      throw new RuntimeException(operation + ": glError " + error);
    }
  }
}
