/*
 * Plays a recorded video in a loop on a TextureView with a persistent media controller. When the
 * caller allows saving, the user can save the video and its two captions as a new veme, or cancel
 * back to the main screen. The surface-available callback creates a MediaPlayer and prepares it
 * asynchronously; the prepared callback sets a shared flag, seeks to zero and attaches the
 * controller, and each completed seek then starts playback. Most control paths check that flag
 * first, so lifecycle and controller calls made before preparation do nothing. Saving pauses
 * playback, inserts the veme record, moves the video into the veme's folder and returns to the
 * main screen.
 */
package com.teldadex.instaveme;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.teldadex.instaveme.data.Veme;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.PreviewVemeOverlayActivity;
import com.teldadex.instaveme.repository.VemeRepository;
import com.teldadex.instaveme.video.ConstantMediaController;

import java.io.File;
import java.io.IOException;

public final class PreviewVemeActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {

    private static final String TAG = "PreviewVemeActivity";
    /**
     * Settings key that records whether the help overlay has already been shown; only a preview
     * that can save clears it.
     */
    private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchPreview";

    private LinearLayout textureViewLayout;
    private TextureView textureView;

    private MediaPlayer mediaPlayer;
    /**
     * True from the prepared callback until a new player replaces this one or the activity is
     * destroyed; it guards the calls that need a prepared player.
     */
    private boolean mediaPlayerIsPrepared;

    private ConstantMediaController mediaController;

    private Button backButton;
    private Button cancelButton;
    private String inputVideoFilePath;
    private String topCaptionText;
    private String bottomCaptionText;
    /**
     * Read from the "canSave" extra, which Bundle.getBoolean treats as false when absent; it
     * decides whether the save menu, the cancel button and the first-launch overlay appear.
     */
    private boolean canSave;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_veme);

        textureViewLayout = (LinearLayout) findViewById(R.id.linearLayout_preview_preview);
        textureView = (TextureView) findViewById(R.id.textureView_preview_preview);
        cancelButton = (Button) findViewById(R.id.button_preview_cancel);

        inputVideoFilePath = extras.getString("videoFilePath");
        topCaptionText = extras.getString("topCaption");
        bottomCaptionText = extras.getString("bottomCaption");
        canSave = extras.getBoolean("canSave");

        // The controller is created here but is bound to this activity and anchored to the layout
        // only once the player is prepared.
        mediaController = new ConstantMediaController(this);
        cancelButton.setVisibility(canSave ? View.VISIBLE : View.GONE);
        // Creating the player waits for the surface callback, because the video needs a Surface to
        // render into.
        initTextureView();
    }

    @Override
    protected void onStart() {
        boolean isFirstLaunch = getSettingsBoolean(FIRST_LAUNCH_KEY, true);

        // A preview that can't save neither shows the overlay nor marks it as seen, so the help
        // stays pending for the first saving preview.
        if (isFirstLaunch && canSave) {
            Log.i(TAG, "this is the first time the preview veme screen has been shown, displaying help overlay");
            showOverlayActivity(PreviewVemeOverlayActivity.class);
        } else {
            Log.i(TAG, "this is not the first time the preview veme screen has been shown, will not display the help overlay");
        }

        if(canSave) {
            setSettingsBoolean(FIRST_LAUNCH_KEY, false);
        }

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!canSave) {
            // Returning false shows no options menu, so the save action can't be reached when
            // saving isn't allowed.
            return false;
        }
        getMenuInflater().inflate(R.menu.preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_veme) {
            onSaveVeme(item.getActionView());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag stays as it is, so a prepared player is started again in onResume and the
        // controller keeps working; a player still preparing starts in onPrepared.
        pauseMediaPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mediaPlayer != null) {
            // Only a prepared player can start; returning from the background restarts it.
            if (mediaPlayerIsPrepared) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            // Stop and release free the player's resources; the controller is dismissed because it
            // may still be showing over this window.
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaController.dismiss();
        // Clearing the flag and the reference turns the guarded calls that may still arrive after
        // destruction into no-ops.
        mediaPlayerIsPrepared = false;
        mediaPlayer = null;
    }

    private void initTextureView() {
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Creates a new player on every surface-available callback; any earlier player is released
     * first. If setDataSource or setSurface throws, the player field is left set but never
     * prepared, so mediaPlayerIsPrepared stays false and every control call below is a no-op.
     */
    private void initMediaPlayerWithSurface(final Surface surface) {
        try {
            // Releasing before replacing keeps a repeated surface callback from leaving the old
            // player holding its resources.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayerIsPrepared = false;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(inputVideoFilePath);
            mediaPlayer.setSurface((surface));
            // prepareAsync returns at once; preparation finishes later and is reported through the
            // prepared listener attached below.
            mediaPlayer.prepareAsync();
        } catch(final Exception ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
            showAlertDialog(getString(R.string.title_dialog_error_occurred), ex.getLocalizedMessage());
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                Log.i(TAG, "media player has been prepared successfully");
                // The flag must be set first because restartMediaPlayer only seeks when it is
                // true; the completed seek then starts playback.
                mediaPlayerIsPrepared = true;

                restartMediaPlayer();

                mediaController.setMediaPlayer(PreviewVemeActivity.this);
                mediaController.setAnchorView(textureViewLayout);
                mediaController.setEnabled(true);

                // Looping keeps the preview replaying; the completion listener below also restarts
                // it through a seek to zero.
                mediaPlayer.setLooping(true);
                mediaController.show();
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mediaPlayer) {
                // Every seek, whether a restart or a user scrub, resumes playback, but only once
                // the player is prepared.
                if (mediaPlayerIsPrepared) {
                    mediaPlayer.start();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // This seeks to zero rather than calling start directly; the seek-complete
                // listener above resumes playback.
                restartMediaPlayer();
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
                // The view is resized each time the player reports the video's dimensions, which
                // first happens during or after preparation.
                setAspectRatio(width, height);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        // The SurfaceTexture is wrapped in a Surface because MediaPlayer.setSurface takes a
        // Surface.
        Surface surface = new Surface(surfaceTexture);
        initMediaPlayerWithSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
        // no-op
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // we are done with our video player
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
        // no-op
    }

    public void onSaveVeme(final View v) {
        Log.i(TAG, "user has tapped 'Save' button, will attempt to save veme");
        // Playback is paused while the file is moved and any error dialog shows; the catch below
        // restarts it on failure.
        pauseMediaPlayer();

        try {
            File vemeRepositoryPath = FileUtils.getStorageFile(this, VemeRepository.VEMES_ROOT_DIRECTORY);
            Log.i(TAG, String.format("using veme repository path: %s", vemeRepositoryPath.getPath()));
            VemeRepository repository = new VemeRepository(vemeRepositoryPath.getPath());


            // The veme is created with the fixed video file name, which is also the name the video
            // is moved to below.
            Veme newVeme = Veme.createVeme(Veme.VEME_VIDEO_FILE, topCaptionText, bottomCaptionText);
            Log.i(TAG, String.format("created veme %s (top = %s, bottom = %s)", newVeme.getVemeId(), newVeme.getTopCaption(), newVeme.getBottomCaption()));

            File vemeSourceVideoFile = new File(inputVideoFilePath);
            File vemeDestinationFolder = new File(vemeRepositoryPath, newVeme.getVemeId());
            File vemeDestinationVideoFile = new File(vemeDestinationFolder, Veme.VEME_VIDEO_FILE);

            // persist veme to disk
            repository.insert(newVeme);

            // then move video file to final location; a veme whose video can't be moved is not kept
            if (!vemeSourceVideoFile.renameTo(vemeDestinationVideoFile)) {
                repository.delete(newVeme);
                // File.renameTo returns false instead of throwing, for example when the two paths
                // are on different storage volumes; throwing here sends this failure to the same
                // catch as the others.
                throw new IOException(String.format("unable to move %s -> %s", vemeSourceVideoFile.getPath(), vemeDestinationVideoFile.getPath()));
            }
            Log.i(TAG, String.format("veme saved successfully (moved %s -> %s)", vemeSourceVideoFile.getPath(), vemeDestinationVideoFile.getPath()));

            // launch main activity and clear back stack (unwind this activity and the one that created it)
            startMainActivity();
        } catch (Exception ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
	        // Seeking to zero restarts playback that was paused at the start of the save, and the
	        // seek-complete listener resumes it.
	        restartMediaPlayer();

	        String title = getString(R.string.title_dialog_error_occurred);
	        showAlertDialog(title, ex.getLocalizedMessage());
        }
    }


    private void startMainActivity() {
        Log.i(TAG, "starting main activity");
        Intent intent = new Intent(this, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
        // above it are finished rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void pauseMediaPlayer() {
        // The flag is checked first, so isPlaying is never called on a player that is missing or
        // not yet prepared.
        if (mediaPlayerIsPrepared && mediaPlayer.isPlaying()) {
            Log.v(TAG, "pausing media player");
            mediaPlayer.pause();
        }
    }

    private void restartMediaPlayer() {
        if (mediaPlayerIsPrepared) {
            Log.v(TAG, "restarting media player");
            mediaPlayer.seekTo(0);
        }
    }

    private void setAspectRatio(final int videoWidth, final int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        // The ratio is height over width, so a 1280x720 video gives 0.5625.
        float aspectRatio = (float) videoHeight / videoWidth;

        // For a 1080x1920 view, 1080 * 0.5625 = 607.5 truncates to 607, and min(1920, 607) keeps
        // 607; the width stays at the view's width.
        viewHeight = Math.min(viewHeight, (int) ((viewWidth * aspectRatio)));
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;

        textureView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Returning false for both seek directions makes a standard MediaController disable its
        // rewind and fast-forward buttons.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        // Reporting zero means the controller shows no buffered range.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation, position and duration report zero so the controller's progress bar
        // has a defined value.
        return mediaPlayerIsPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mediaPlayerIsPrepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerIsPrepared && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        pauseMediaPlayer();
    }

    @Override
    public void seekTo(final int timeMilliseconds) {
        if (mediaPlayerIsPrepared) {
            // A user scrub lands here, and the seek-complete listener resumes playback once the
            // seek finishes.
            mediaPlayer.seekTo(timeMilliseconds);
        }
    }

    @Override
    public void start() {
        if (mediaPlayerIsPrepared) {
            mediaPlayer.start();
        }
    }

    public void onCancelButton(final View view) {
        Log.i(TAG, "cancelling veme creation, navigating back to main screen");
        // This uses the same navigation as a successful save but stores nothing, so the input
        // video is left at its original path.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
