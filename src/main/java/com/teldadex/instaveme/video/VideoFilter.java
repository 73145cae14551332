package com.teldadex.instaveme.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.teldadex.instaveme.video.opengl.CodecInputSurface;
import com.teldadex.instaveme.video.opengl.GLCore;
import com.teldadex.instaveme.video.opengl.SurfaceTextureRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Decodes a video frame by frame, lets a subclass change or drop each frame as a Bitmap, and
 * encodes the frames it keeps into a new MPEG-4 file. The decoder's output surface and the
 * encoder's input surface share one GL context.
 */
public abstract class VideoFilter {

    //region Members

    private final static String TAG = "VideoFilter";

    private final static String OUTPUT_MIME_TYPE = "video/avc";
    private final static int OUTPUT_BIT_RATE = 2000000;
    /**
     * The encoder targets 2 Mbit/s at 30 frames per second, with a key frame every second.
     */
    private final static int OUTPUT_FRAME_RATE = 30;
    private final static int OUTPUT_I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue waits up to 10 ms for encoder output.
     */
    private final static int TIMEOUT_US = 10000;

    // x, y, s, t for a triangle strip over the viewport; t is flipped because a Bitmap's first row
    // is its top
    private final static float[] BITMAP_VERTICES = {
            -1.0f, -1.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 0.0f,
    };

    private final static String BITMAP_VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private final static String BITMAP_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Created in start(); null again after release().
     */
    protected VideoDecoder decoder;

    private String inputVideoFilePath;
    private String outputVideoFilePath;
    private int videoWidth;
    private int videoHeight;
    private int outputVideoWidth;
    private int outputVideoHeight;

    private OnFrameFilteredListener frameFilteredListener;

    // set from the UI thread by markAsDone, read by the filtering thread
    private volatile boolean isDone;

    private CodecInputSurface inputSurface;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * -1 means no track has been added yet.
     */
    private int muxerTrackIndex = -1;
    private boolean isMuxerStarted;
    /**
     * -1 until the first kept frame fixes the output's time origin.
     */
    private long firstPresentationTimeUs = -1;

    private FloatBuffer bitmapVertices;
    private int bitmapProgram;
    private int bitmapPositionHandle;
    private int bitmapTextureCoordHandle;
    private int bitmapTextureId;

    //endregion

    //region Constructor(s)

    public VideoFilter(String inputVideoFilePath, String outputVideoFilePath, int videoWidth, int videoHeight) {
        this.inputVideoFilePath = inputVideoFilePath;
        this.outputVideoFilePath = outputVideoFilePath;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // The output size defaults to the input size.
        this.outputVideoWidth = videoWidth;
        this.outputVideoHeight = videoHeight;
    }

    //endregion

    //region Public Properties

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The size of the encoded frames; the video size until set. Must be set before start().
     */
    public void setOutputVideoSize(int width, int height) {
        this.outputVideoWidth = width;
        this.outputVideoHeight = height;
    }

    public void setOnFrameFilteredListener(OnFrameFilteredListener listener) {
        this.frameFilteredListener = listener;
    }

    //endregion

    //region Public Methods

    public void start() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(OUTPUT_MIME_TYPE, outputVideoWidth, outputVideoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_I_FRAME_INTERVAL);
        Log.d(TAG, "output format: " + format);

        encoder = MediaCodec.createEncoderByType(OUTPUT_MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // one recordable context for both the encoder's input surface and the decoder's output surface
        GLCore eglCore = new GLCore(null, GLCore.FLAG_RECORDABLE | GLCore.FLAG_TRY_GLES3);
        // The input surface has to be created after configure() and before the encoder's start().
        inputSurface = new CodecInputSurface(eglCore, encoder.createInputSurface());
        encoder.start();

        // The muxer is started later, in drainEncoder, once the encoder reports its output format.
        muxer = new MediaMuxer(outputVideoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        bufferInfo = new MediaCodec.BufferInfo();

        // The decoder shares the GL context, so the frame bitmaps and the encoding use the same
        // context.
        decoder = new VideoDecoder(eglCore, inputVideoFilePath, videoWidth, videoHeight);
        decoder.start();
    }

    public void applyFilter() throws IOException {
        onPreFilter();

        // a task's cancel(true) interrupts this thread, which ends filtering like markAsDone
        while (!isDone && !Thread.interrupted()) {
            decoder.advance();
            if (decoder.isEndOfStream()) {
                break;
            }

            long presentationTimeUs = decoder.getPresentationTime();
            int frameIndex = decoder.getFrameCount() - 1;

            Bitmap frame = onFilterFrame(decoder.getFrameBitmap(), presentationTimeUs, frameIndex);
            // Dropped frames still reach the listener. The kept frames keep their original gaps in
            // time.
            if (frame != null) {
                encodeFrame(frame, presentationTimeUs);
            }

            if (frameFilteredListener != null) {
                frameFilteredListener.onFrameFiltered(presentationTimeUs, frameIndex);
            }
        }

        Log.d(TAG, "sending end of stream to encoder");
        // Sent even after markAsDone or an interrupt, so the encoder flushes what it holds into
        // the file.
        encoder.signalEndOfInputStream();
        drainEncoder(true);

        // Runs only after the encoder has given up its last buffer.
        onPostFilter();
    }

    /**
     * Ends applyFilter after the current frame; may be called from any thread.
     */
    public void markAsDone() {
        isDone = true;
    }

    public void stop() {
        if (decoder != null) {
            decoder.stop();
        }
        if (encoder != null) {
            encoder.stop();
        }
        // The muxer is stopped only if it was started, since MediaMuxer.stop throws otherwise.
        if (muxer != null && isMuxerStarted) {
            muxer.stop();
            isMuxerStarted = false;
        }
    }

    /**
     * The decoder's output surface and the input surface both release the shared GL context.
     */
    public void release() {
        if (decoder != null) {
            decoder.release();
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (encoder != null) {
            encoder.release();
        }
        if (muxer != null) {
            muxer.release();
        }

        // Cleared so a second release does nothing.
        decoder = null;
        inputSurface = null;
        encoder = null;
        muxer = null;
    }

    //endregion

    //region Protected Methods

    protected abstract void onPreFilter();

    /**
     * Returns the frame to encode, or null to drop it.
     */
    protected abstract Bitmap onFilterFrame(Bitmap bitmap, long presentationTimeUs, int frameIndex);

    protected abstract void onPostFilter();

    //endregion

    //region Private Methods

    /**
     * Draws the bitmap over the encoder's input surface, timed from the first frame encoded.
     */
    private void encodeFrame(Bitmap bitmap, long presentationTimeUs) {
        // The first kept frame becomes time 0 of the output, whatever its time in the input.
        if (firstPresentationTimeUs < 0) {
            firstPresentationTimeUs = presentationTimeUs;
        }

        // The program and texture live in this context, so it is made current before any GL call.
        inputSurface.makeCurrent();
        // 0 marks a program not yet created; it is built on the first kept frame.
        if (bitmapProgram == 0) {
            prepareBitmapProgram();
        }

        GLES20.glViewport(0, 0, outputVideoWidth, outputVideoHeight);
        GLES20.glUseProgram(bitmapProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        // The whole bitmap is uploaded every frame and stretched by the full-viewport quad to the
        // output size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // attribute arrays are context state, which the decoder's renderer changes for each frame
        bitmapVertices.position(0);
        // The stride is 16 bytes, four floats per vertex. Position is read from float 0, and the
        // texture coordinate from float 2.
        GLES20.glVertexAttribPointer(bitmapPositionHandle, 2, GLES20.GL_FLOAT, false, 16, bitmapVertices);
        GLES20.glEnableVertexAttribArray(bitmapPositionHandle);
        bitmapVertices.position(2);
        GLES20.glVertexAttribPointer(bitmapTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, bitmapVertices);
        GLES20.glEnableVertexAttribArray(bitmapTextureCoordHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Converted from microseconds to nanoseconds. For example, a frame 33,333 µs after the
        // first gives 33,333,000.
        inputSurface.setPresentationTime((presentationTimeUs - firstPresentationTimeUs) * 1000L);
        inputSurface.swapBuffers();

        // the decoder's output surface draws at the video size in the same context
        GLES20.glViewport(0, 0, videoWidth, videoHeight);

        // Drained without waiting after each frame, so the encoder's output doesn't back up.
        drainEncoder(false);
    }

    private void prepareBitmapProgram() {
        bitmapProgram = SurfaceTextureRenderer.createProgram(BITMAP_VERTEX_SHADER, BITMAP_FRAGMENT_SHADER);
        bitmapPositionHandle = GLES20.glGetAttribLocation(bitmapProgram, "aPosition");
        bitmapTextureCoordHandle = GLES20.glGetAttribLocation(bitmapProgram, "aTextureCoord");

        // Four bytes per float, in native byte order, in a direct buffer that GL can read.
        bitmapVertices = ByteBuffer.allocateDirect(BITMAP_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bitmapVertices.put(BITMAP_VERTICES);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        bitmapTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping with a non-mipmapped filter keeps textures of any size, not only powers of two,
        // usable in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Moves whatever the encoder has produced into the muxer; at the end of stream, waits for the
     * encoder's last buffer.
     */
    private void drainEncoder(boolean endOfStream) {
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);

            // While frames are still coming, the loop returns when nothing is ready. At the end of
            // stream it keeps polling until the end-of-stream buffer arrives.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
                Log.d(TAG, "no output available, waiting for end of stream");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A track can't be added once the muxer has started, so a second format can't be
                // written.
                if (isMuxerStarted) {
                    throw new RuntimeException("encoder format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                muxerTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
                isMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                // the codec config data went to the muxer with the format
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Encoded data before the format change would have no track to go to.
                    if (!isMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(muxerTrackIndex, encodedData, bufferInfo);
                    Log.d(TAG, "sent " + bufferInfo.size + " bytes to muxer @ " + bufferInfo.presentationTimeUs);
                }

                // Every dequeued buffer goes back to the encoder, including empty ones and codec
                // config.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    //endregion

    public interface OnFrameFilteredListener {
        void onFrameFiltered(long presentationTimeUs, int frameIndex);
    }
}
