// Stands in for the phone's media container files (MP4): the media stand-in's own container.
// A file holds the magic bytes, the track count, each track's MediaFormat (its string, int, long
// and float keys), then samples up to the end of the file: track, time in microseconds, MediaCodec
// flags, length and bytes. A file in any other form holds no tracks.
package stubs.media;

import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaFiles {

  private static final byte[] MAGIC = "STUB-MEDIA\n".getBytes(StandardCharsets.US_ASCII);

  private MediaFiles() {
  }

  /** One sample of a track. */
  public static final class Sample {
    public final int track;
    public final long timeUs;
    public final int flags;
    public final byte[] data;

    public Sample(int track, long timeUs, int flags, byte[] data) {
      this.track = track;
      this.timeUs = timeUs;
      this.flags = flags;
      this.data = data;
    }
  }

  /** What a file holds: its tracks' formats and its samples in the order written. */
  public static final class Media {
    public final List<MediaFormat> tracks = new ArrayList<>();
    public final List<Sample> samples = new ArrayList<>();

    /**
     * When the last sample ends, in microseconds: a track's last sample lasts as long as the gap
     * before it, as a muxer takes it.
     */
    public long durationUs() {
      long duration = 0;
      for (int track = 0; track < tracks.size(); track++) {
        long last = -1;
        long gap = 0;
        for (Sample sample : samples) {
          if (sample.track == track) {
            gap = last < 0 ? 0 : sample.timeUs - last;
            last = sample.timeUs;
          }
        }
        duration = Math.max(duration, last + gap);
      }
      return duration;
    }

    /** The duration in milliseconds, rounded to the nearest, as the phone's retriever and player give it. */
    public long durationMs() {
      return (durationUs() + 500) / 1000;
    }

    /** The index of the first track whose MIME type starts with the prefix, or -1. */
    public int track(String mimePrefix) {
      for (int i = 0; i < tracks.size(); i++) {
        if (tracks.get(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
          return i;
        }
      }
      return -1;
    }
  }

  /** Reads a file; a missing file or one in any other form gives no tracks. */
  public static Media read(String path) {
    Media media = new Media();
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(new File(path).toPath());
    } catch (IOException e) {
      return media;
    }
    if (bytes.length < MAGIC.length || !Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC)) {
      return media;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, MAGIC.length, bytes.length));
    try {
      int trackCount = in.readInt();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = new MediaFormat();
        int keyCount = in.readInt();
        for (int k = 0; k < keyCount; k++) {
          String key = in.readUTF();
          char type = in.readChar();
          if (type == 'I') {
            format.setInteger(key, in.readInt());
          } else if (type == 'J') {
            format.setLong(key, in.readLong());
          } else if (type == 'F') {
            format.setFloat(key, in.readFloat());
          } else {
            format.setString(key, in.readUTF());
          }
        }
        media.tracks.add(format);
      }
      while (true) {
        int track = in.readInt();
        long timeUs = in.readLong();
        int flags = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        media.samples.add(new Sample(track, timeUs, flags, data));
      }
    } catch (EOFException e) {
      // the samples go on to the end of the file; a cut-off sample is dropped
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return media;
  }

  /** Writes a file: the tracks once, then the samples as they come. */
  public static final class Writer implements Closeable {
    private final DataOutputStream out;

    /** Creates (or empties) the file. */
    public Writer(String path) throws IOException {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    public void writeTracks(List<MediaFormat> tracks) throws IOException {
      out.write(MAGIC);
      out.writeInt(tracks.size());
      for (MediaFormat format : tracks) {
        List<String> keys = new ArrayList<>();
        for (String key : format.getKeys()) {
          int type = format.getValueTypeForKey(key);
          // Keys of other types, such as ByteBuffer values, are not written. This is unlike the
          // phone's muxer, which keeps codec-specific data (csd-0) in the file for the extractor.
          if (type == MediaFormat.TYPE_INTEGER || type == MediaFormat.TYPE_LONG
              || type == MediaFormat.TYPE_FLOAT || type == MediaFormat.TYPE_STRING) {
            keys.add(key);
          }
        }
        out.writeInt(keys.size());
        for (String key : keys) {
          out.writeUTF(key);
          int type = format.getValueTypeForKey(key);
          if (type == MediaFormat.TYPE_INTEGER) {
            out.writeChar('I');
            out.writeInt(format.getInteger(key));
          } else if (type == MediaFormat.TYPE_LONG) {
            out.writeChar('J');
            out.writeLong(format.getLong(key));
          } else if (type == MediaFormat.TYPE_FLOAT) {
            out.writeChar('F');
            out.writeFloat(format.getFloat(key));
          } else {
            out.writeChar('S');
            out.writeUTF(format.getString(key));
          }
        }
      }
    }

    public void writeSample(int track, long timeUs, int flags, byte[] data) throws IOException {
      out.writeInt(track);
      out.writeLong(timeUs);
      out.writeInt(flags);
      out.writeInt(data.length);
      out.write(data);
    }

    @Override
    public void close() throws IOException {
      out.close();
    }
  }
}
