// Stands in for the phone's MediaPlayer: Robolectric's player, whose media info (duration) is
// computed from the media stand-in's container (MediaFiles) at setDataSource. It reports the
// video size and then prepared, as a phone does; any other file fails to prepare.
package stubs.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer extends org.robolectric.shadows.ShadowMediaPlayer {

  @RealObject
  private MediaPlayer realPlayer;
  private boolean playable;
  private MediaFormat video;

  @Implementation
  @Override
  protected void setDataSource(String path) throws IOException {
    if (!new File(path).exists()) {
      throw new FileNotFoundException(path);
    }
    MediaFiles.Media media = MediaFiles.read(path);
    playable = !media.tracks.isEmpty();
    int track = media.track("video/");
    video = track >= 0 ? media.tracks.get(track) : null;
    addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) media.durationMs(), 0));
    super.setDataSource(path);
  }

  @Implementation
  @Override
  protected void prepareAsync() {
    if (playable) {
      super.prepareAsync();
      return;
    }
    setState(State.PREPARING);
    postEvent((player, shadow) ->
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
  }

  @Override
  public void invokePreparedListener() {
    MediaPlayer.OnVideoSizeChangedListener listener =
        ReflectionHelpers.getField(realPlayer, "mOnVideoSizeChangedListener");
    if (video != null && listener != null) {
      listener.onVideoSizeChanged(realPlayer,
          video.getInteger(MediaFormat.KEY_WIDTH), video.getInteger(MediaFormat.KEY_HEIGHT));
    }
    super.invokePreparedListener();
  }
}
