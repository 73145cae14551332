// Stands in for the phone's MediaMetadataRetriever: reads the media stand-in's container
// (MediaFiles). The duration ends where the last sample ends; a frame is the video sample (a PNG)
// nearest the time asked for.
package stubs.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

  private MediaFiles.Media media;

  @Implementation
  protected void setDataSource(String path) {
    if (!new File(path).exists()) {
      throw new IllegalArgumentException(path + " does not exist");
    }
    media = MediaFiles.read(path);
    if (media.tracks.isEmpty()) {
      throw new RuntimeException("setDataSource failed: status = 0x80000000");
    }
  }

  @Implementation
  protected String extractMetadata(int keyCode) {
    int video = media.track("video/");
    if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
      return String.valueOf(media.durationMs());
    } else if (keyCode == MediaMetadataRetriever.METADATA_KEY_MIMETYPE) {
      return video >= 0 ? "video/mp4" : "audio/mp4";
    } else if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH && video >= 0) {
      return String.valueOf(media.tracks.get(video).getInteger(MediaFormat.KEY_WIDTH));
    } else if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT && video >= 0) {
      return String.valueOf(media.tracks.get(video).getInteger(MediaFormat.KEY_HEIGHT));
    }
    return null;
  }

  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    // The option is ignored and the nearest video sample is decoded, unlike Android's retriever,
    // which chooses a sync frame before, after or nearest the time according to
    // OPTION_PREVIOUS_SYNC, OPTION_NEXT_SYNC or OPTION_CLOSEST_SYNC.
    int video = media.track("video/");
    MediaFiles.Sample nearest = null;
    for (MediaFiles.Sample sample : media.samples) {
      if (sample.track == video
          && (nearest == null || Math.abs(sample.timeUs - timeUs) < Math.abs(nearest.timeUs - timeUs))) {
        nearest = sample;
      }
    }
    return nearest == null ? null : BitmapFactory.decodeByteArray(nearest.data, 0, nearest.data.length);
  }
}
