// Stands in for the phone's MediaMuxer: writes the media stand-in's container (MediaFiles).
// Tracks are added before start, samples go to the file in the order written, stop closes it.
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {

  private final List<MediaFormat> tracks = new ArrayList<>();
  private MediaFiles.Writer writer;
  private boolean started;

  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    if (path == null) {
      throw new IllegalArgumentException("path must not be null");
    }
    // The output format argument is neither checked nor used, and the file is always written in
    // the MediaFiles form, while Android's MediaMuxer rejects an unknown format with
    // IllegalArgumentException.
    writer = new MediaFiles.Writer(path);
  }

  @Implementation
  protected int addTrack(MediaFormat format) {
    if (writer == null || started) {
      throw new IllegalStateException("Muxer is not initialized.");
    }
    tracks.add(new MediaFormat(format));
    return tracks.size() - 1;
  }

  @Implementation
  protected void start() throws IOException {
    if (writer == null || started) {
      throw new IllegalStateException("Can't start due to wrong state.");
    }
    writer.writeTracks(tracks);
    started = true;
  }

  @Implementation
  protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
      throws IOException {
    if (trackIndex < 0 || trackIndex >= tracks.size()) {
      throw new IllegalArgumentException("trackIndex is invalid");
    }
    if (bufferInfo.size < 0 || bufferInfo.offset < 0
        || bufferInfo.offset + bufferInfo.size > byteBuf.capacity()) {
      throw new IllegalArgumentException("bufferInfo must specify a valid buffer offset and size");
    }
    if (bufferInfo.presentationTimeUs < 0) {
      throw new IllegalArgumentException("presentationTimeUs should be equal or larger than 0");
    }
    if (!started) {
      throw new IllegalStateException("Can't write, muxer is not started");
    }
    byte[] data = new byte[bufferInfo.size];
    ByteBuffer source = byteBuf.duplicate();
    source.clear();
    source.position(bufferInfo.offset);
    source.get(data);
    writer.writeSample(trackIndex, bufferInfo.presentationTimeUs, bufferInfo.flags, data);
  }

  @Implementation
  protected void stop() throws IOException {
    if (!started) {
      throw new IllegalStateException("Can't stop due to wrong state.");
    }
    started = false;
    writer.close();
    writer = null;
  }

  @Implementation
  protected void release() throws IOException {
    if (writer != null) {
      writer.close();
      writer = null;
    }
    started = false;
  }
}
