package com.teldadex.instaveme.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.teldadex.instaveme.video.opengl.CodecOutputSurface;
import com.teldadex.instaveme.video.opengl.GLCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first video track of a file onto an offscreen GL surface, one rendered frame per
 * advance().
 */
public final class VideoDecoder {

    //region Members

    private final static String TAG = "VideoDecoder";

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private CodecOutputSurface outputSurface;
    private GLCore eglCore;
    private boolean ownsContext;

    private boolean isOutputDone;
    private boolean isInputDone;

    private int inputFrameCount;
    private int outputFrameCount;
    private int frameWidth;
    private int frameHeight;
    private long presentationTimeUs;

    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] decoderInputBuffers;

    private String videoFilePath;

    //endregion

    //region Constructor(s)

    public VideoDecoder(String videoFilePath, int frameWidth, int frameHeight) {
        // This constructor creates its own GLCore, so ownsContext makes release() free it as well.
        this(new GLCore(null, GLCore.FLAG_RECORDABLE | GLCore.FLAG_TRY_GLES3), videoFilePath, frameWidth, frameHeight);
        ownsContext = true;
    }

    /**
     * A GLCore passed in here stays owned by the caller and is not released by this decoder.
     */
    public VideoDecoder(GLCore eglCore, String videoFilePath, int frameWidth, int frameHeight) {
        this.eglCore = eglCore;
        this.videoFilePath = videoFilePath;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    //endregion

    //region Public Properties

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    //endregion

    //region Public Methods

    public void start() throws IOException {
        File inputFile = new File(videoFilePath);

        if (!inputFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + inputFile);
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.toString());
        int trackIndex = findVideoTrack(extractor);
        if (trackIndex < 0) {
            throw new RuntimeException("No video track found in " + inputFile);
        }
        extractor.selectTrack(trackIndex);
        MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);

        int actualWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int actualHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        Log.d(TAG, "Video size is " + actualWidth + "x" + actualHeight);

        // Could use width/height from the MediaFormat to get full-size frames.
        outputSurface = new CodecOutputSurface(eglCore, frameWidth, frameHeight);

        // Create a MediaCodec decoder, and configure it with the MediaFormat from the
        // extractor.  It's very important to use the format from the extractor because
        // it contains a copy of the CSD-0/CSD-1 codec-specific data chunks.
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        decoder = MediaCodec.createDecoderByType(mime);
        // The codec outputs into the surface, so decoded frames never come back as CPU buffers.
        decoder.configure(mediaFormat, outputSurface.getSurface(), null, 0);
        decoder.start();
    }

    public void stop() {
        if (decoder != null) {
            decoder.stop();
        }
    }

    /**
     * Order matters: the surface goes first and the GL context last, because the surface depends
     * on that context. Fields are nulled so that a repeat call, for example from finalize, does
     * nothing.
     */
    public void release() {
        if (outputSurface != null) {
            outputSurface.release();
        }
        if (decoder != null) {
            decoder.release();
        }
        if (extractor != null) {
            extractor.release();
        }

        if (ownsContext && eglCore != null) {
            eglCore.release();
        }

        outputSurface = null;
        decoder = null;
        extractor = null;
        eglCore = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Blocks until one frame has been rendered or the output stream ends. If the end is reached,
     * no new frame was produced.
     */
    public void advance() {
        while (!isEndOfStream() && !decode()) {
            // Keep going...
        }
    }

    /**
     * Lands on the nearest sync frame, so the next frame may not be at the requested time.
     */
    public void seekTo(long presentationTimeUs) {
        extractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Frames and the end of stream already given to the codec belong to the old position. A
        // codec given nothing yet is not flushed, as that would drop its codec-specific data.
        if (inputFrameCount > 0 || isInputDone) {
            decoder.flush();
        }
        isInputDone = false;
        isOutputDone = false;
    }

    public long getPresentationTime() {
        return presentationTimeUs;
    }

    public boolean isEndOfStream() {
        return isOutputDone;
    }

    /**
     * Returns the last frame drawn by advance().
     */
    public Bitmap getFrameBitmap() {
        return outputSurface.getFrameBitmap();
    }

    public int getFrameCount() {
        return outputFrameCount;
    }

    //endregion

    //region Private Methods
    private boolean decode() {

        // The surface's GL context must be current on this thread before drawing.
        outputSurface.makeCurrent();

        boolean frameRendered = false;

        // Extract encoded data from the movie and submit it to the decoder.
        if (decoderInputBuffers == null) {
            decoderInputBuffers = decoder.getInputBuffers();
        }
        if (bufferInfo == null) {
            bufferInfo = new MediaCodec.BufferInfo();
        }

        Log.d(TAG, "attempting to extract the next frame");

        // Feed more data to the decoder
        if (!isInputDone) {

            // The 10000 µs timeout is 10 ms. If no buffer is free in that time, input is simply
            // retried on a later call.
            int inputBufferIndex = decoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {

                ByteBuffer inputBuffer = decoderInputBuffers[inputBufferIndex];

                // Read the sample data into the ByteBuffer.  This neither respects nor
                // updates inputBuffer's position, limit, etc.
                int chunkSize = extractor.readSampleData(inputBuffer, 0);

                // A negative size means the extractor has no more samples.
                if (chunkSize < 0) {

                    // End of stream -- send empty frame with EOS flag set.
                    decoder.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            0,
                            0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    isInputDone = true;

                    Log.d(TAG, "end of input stream");
                } else {
                    long sampleTimeUs = extractor.getSampleTime();
                    decoder.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            chunkSize,
                            sampleTimeUs,
                            0);

                    Log.d(TAG, "submitted frame " + inputFrameCount + " to decoder with size = " + chunkSize);

                    inputFrameCount++;
                    // The extractor moves forward only after its sample has been queued, so no
                    // sample is read twice or skipped.
                    extractor.advance();
                }
            } else {
                Log.d(TAG, "input buffer unavailable");
            }
        }

        // Extract decoded data from the decoder.
        if (!isOutputDone) {

            // Output is polled on every call, even after input has ended, to drain frames still
            // held in the codec.
            int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "no output from decoder available");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not important for us, since we're using Surface
                Log.d(TAG, "output buffers changed");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newMediaFormat = decoder.getOutputFormat();
                Log.d(TAG, "output format changed to: " + newMediaFormat);
            } else if (decoderStatus < 0) {
                Log.d(TAG, "unexpected output status code: " + decoderStatus);
            } else { // decoderStatus >= 0

                Log.d(TAG, "surface decoder given buffer index " + decoderStatus + " with size = " + bufferInfo.size);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isOutputDone = true;
                    Log.d(TAG, "end of output stream");
                }

                // Empty buffers, such as the end-of-stream marker, are released without rendering.
                boolean doRender = (bufferInfo.size != 0);

                // As soon as we call releaseOutputBuffer, the buffer will be forwarded
                // to SurfaceTexture to convert to a texture.  The API doesn't guarantee
                // that the texture will be available before the call returns, so we
                // need to wait for the onFrameAvailable callback to fire.
                decoder.releaseOutputBuffer(decoderStatus, doRender);
                if (doRender) {

                    Log.d(TAG, "waiting for frame to be rendered to the surface");
                    outputSurface.awaitNewImage();

                    outputSurface.drawImage(true);

                    Log.d(TAG, "rendered frame " + outputFrameCount + " @ " + bufferInfo.presentationTimeUs);

                    // The time is recorded only for frames that were actually rendered.
                    presentationTimeUs = bufferInfo.presentationTimeUs;
                    outputFrameCount++;
                    // A true result tells advance() that a new frame is now on the surface.
                    frameRendered = true;
                }
            }
        }

        return frameRendered;
    }

    private static int findVideoTrack(MediaExtractor extractor) {

        // Stays -1 when no track has a "video/" mime type, and start() treats that as a failure.
        int videoTrackIndex = -1;

        // Select the first video track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrackIndex = i;
                break;
            }
        }

        return videoTrackIndex;
    }

    //endregion
}
