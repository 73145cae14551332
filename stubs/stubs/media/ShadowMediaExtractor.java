// Stands in for the phone's MediaExtractor: reads the media stand-in's container (MediaFiles) from a
// path. Samples of the selected tracks come in time order; any other file reads as no tracks.
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {

  private MediaFiles.Media media = new MediaFiles.Media();
  private final List<List<MediaFiles.Sample>> trackSamples = new ArrayList<>();
  /** Per track, the index of its next sample, or -1 while the track is not selected. */
  private int[] next = new int[0];

  @Implementation
  protected void setDataSource(String path) {
    // A missing or unreadable file, or one not in the MediaFiles form, gives zero tracks here,
    // while Android's MediaExtractor throws IOException for a source it cannot open.
    media = MediaFiles.read(path);
    trackSamples.clear();
    next = new int[media.tracks.size()];
    for (int i = 0; i < next.length; i++) {
      trackSamples.add(new ArrayList<MediaFiles.Sample>());
      next[i] = -1;
    }
    for (MediaFiles.Sample sample : media.samples) {
      trackSamples.get(sample.track).add(sample);
    }
  }

  @Implementation
  protected int getTrackCount() {
    return media.tracks.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    checkTrack(index);
    return new MediaFormat(media.tracks.get(index));
  }

  @Implementation
  protected void selectTrack(int index) {
    checkTrack(index);
    if (next[index] < 0) {
      next[index] = 0;
    }
  }

  @Implementation
  protected void unselectTrack(int index) {
    checkTrack(index);
    next[index] = -1;
  }

  @Implementation
  protected int readSampleData(ByteBuffer byteBuf, int offset) {
    MediaFiles.Sample sample = current();
    if (sample == null) {
      return -1;
    }
    if (offset < 0 || offset + sample.data.length > byteBuf.capacity()) {
      throw new IllegalArgumentException("buffer too small for the sample");
    }
    byteBuf.clear();
    byteBuf.position(offset);
    byteBuf.put(sample.data);
    byteBuf.limit(offset + sample.data.length);
    byteBuf.position(offset);
    return sample.data.length;
  }

  @Implementation
  protected long getSampleTime() {
    MediaFiles.Sample sample = current();
    return sample == null ? -1 : sample.timeUs;
  }

  @Implementation
  protected int getSampleFlags() {
    MediaFiles.Sample sample = current();
    if (sample == null) {
      return -1;
    }
    return (sample.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
  }

  @Implementation
  protected int getSampleTrackIndex() {
    MediaFiles.Sample sample = current();
    return sample == null ? -1 : sample.track;
  }

  @Implementation
  protected boolean advance() {
    MediaFiles.Sample sample = current();
    if (sample == null) {
      return false;
    }
    next[sample.track]++;
    return true;
  }

  /** Every selected track goes to its last sync sample at or before the time. */
  @Implementation
  protected void seekTo(long timeUs, int mode) {
    // The mode argument is ignored, and each selected track always goes back to its previous sync
    // sample, whereas Android's extractor also honours SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC.
    for (int track = 0; track < next.length; track++) {
      if (next[track] >= 0) {
        List<MediaFiles.Sample> samples = trackSamples.get(track);
        int index = 0;
        for (int i = 0; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
          if ((samples.get(i).flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            index = i;
          }
        }
        next[track] = index;
      }
    }
  }

  @Implementation
  protected void release() {
    setDataSource("");
  }

  /** The earliest next sample among the selected tracks, or null at the end. */
  private MediaFiles.Sample current() {
    MediaFiles.Sample current = null;
    for (int track = 0; track < next.length; track++) {
      if (next[track] >= 0 && next[track] < trackSamples.get(track).size()) {
        MediaFiles.Sample sample = trackSamples.get(track).get(next[track]);
        if (current == null || sample.timeUs < current.timeUs) {
          current = sample;
        }
      }
    }
    return current;
  }

  private void checkTrack(int index) {
    if (index < 0 || index >= next.length) {
      throw new IllegalArgumentException("track index " + index + " out of range");
    }
  }
}
