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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldadex.instaveme.core.PeriodicTimer;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.TrimVideoOverlayActivity;
import com.teldadex.instaveme.video.ConstantMediaController;
import com.teldadex.instaveme.video.trim.TrimVideoParameters;
import com.teldadex.instaveme.video.trim.TrimVideoResult;
import com.teldadex.instaveme.video.trim.TrimVideoTask;

import java.io.File;

/**
 * Contains the implementation of the Trim Video screen.
 * 
 * A video picture is shown, together with a seek bar used to permit the user to adjust the start
 * trim point of the video. The trim length will also be updated by a select spinner. Tapping the
 * Trim Video button will perform the trim.
 */
public final class TrimVideoActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AdapterView.OnItemSelectedListener, MediaController.MediaPlayerControl,
    ProgressTask.OnTaskCompletedListener<TrimVideoResult> {
    private static final String TAG = "TrimVideoActivity";
    
    private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchTrim";
    
    private static final String VIDEO_FILE_PATH = "video-trim.mp4";
    private static final String AUDIO_FILE_PATH = "audio-trim.mp4";

    private static final int MEDIA_CONTROLLER_HEIGHT = 288;
    private static final int MEDIA_CONTROLLER_PADDING = 92;

    private LinearLayout textureViewLayout;
    private TextureView textureView;
    private ConstantMediaController mediaController;
    
    private String inputVideoFilePath;
    private MediaPlayer mediaPlayer;
    private boolean mediaPlayerIsPrepared;
    
    private int videoLengthMilliseconds;
    private int videoTrimStartMilliseconds;
    
    private PeriodicTimer loopTimer;

    // default trim length, updated when the user picks a length in the spinner
    private int videoTrimLengthMilliseconds = 5000;

    /**
     * Runs when the activity is first created - initialises user interface controls, the media
     * controller and the loop timer.
     * 
     * @param savedInstanceState
     *          A Bundle containing the activity's most recently supplied data, or null if it is
     *          the first time it has been launched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_trim_video);
        
        textureViewLayout = (LinearLayout)findViewById(R.id.linearLayout_trim_preview);
        textureView = (TextureView)findViewById(R.id.textureView_trim_preview);

        inputVideoFilePath = extras.getString("videoFilePath");
        
        mediaController = new ConstantMediaController(this);
        
        initSpinner();
        initSeekBar();
        initTextureView();
        
        initTimer();
    }
    
    /**
     * Called when the activity is about to become visible - shows the help overlay if it
     * hasn't yet been displayed.
     */
    @Override
    protected void onStart() {
        // Defaults to true, so the overlay is shown when the setting has never been written.
        boolean isFirstLaunch = getSettingsBoolean(FIRST_LAUNCH_KEY, true);
        
        if (isFirstLaunch) {
            Log.i(TAG, "this is the first time the trim video screen has been shown, " +
                "displaying help overlay");
            
            showOverlayActivity(TrimVideoOverlayActivity.class);
        }
        else {
            Log.i(TAG, "this is not the first time the trim video screen has been shown, " +
                "will not display the help overlay");
        }
        
        // The flag is cleared on every start, so the help overlay appears only on the first visit
        // to this screen.
        setSettingsBoolean(FIRST_LAUNCH_KEY, false);
        
        super.onStart();
    }
    
    /**
     * Called when the system is about to start resuming another activity. Stops the media player
     * if there is one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        
        // After stop() the player must be prepared again before use, so the flag is cleared here
        // and onResume calls prepareAsync.
        mediaPlayerIsPrepared = false;
    }
    
    /**
     * Called when the activity will start interacting with the user - prepares the media player
     * again if required.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mediaPlayer != null) {
            if (!mediaPlayerIsPrepared) {
                // preparation completes in the prepared listener, which re-reads the duration and
                // restarts playback at the trim start.
                mediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Called before the activity is destroyed - stops playback and the loop timer, and releases
     * the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        loopTimer.stop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        
        // The controller is dismissed before the activity goes away, because it is shown in its
        // own window anchored to this layout.
        mediaController.dismiss();
        
        mediaPlayerIsPrepared = false;
        
        // Dropping the reference makes later null checks skip the player.
        mediaPlayer = null;
    }
    
    /**
     * Performs initialisation of the "Trim Video" menu.
     * 
     * @param menu
     *          The options menu in which items are placed.
     * @return
     *          true to display the menu, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.trim, menu);
        return true;
    }
    
    /**
     * Manages selection of menu items.
     * 
     * @param item
     *          The menu item that was selected. 
     * @return
     *          true if an item was processed, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        
        if (item.getItemId() == R.id.action_trim_video) {
            onTrimVideo(item.getActionView());
            
            isHandled = true;
        }
        else {
            isHandled = super.onOptionsItemSelected(item);
        }
        
        return isHandled;
    }

    /**
     * Initialises the spinner used to adjust video trim length.
     */
    private void initSpinner() {
        Spinner spinner = (Spinner)findViewById(R.id.spinner_trim_length);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_trim_length, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Index 2 maps to 5 seconds, the same as the field's default of 5000 ms. Passing false
        // selects it without animation.
        spinner.setSelection(2, false);
    }

    /**
     * Initialises the seek bar used to adjust video trim start time.
     */
    private void initSeekBar() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar_trim_video);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekSeconds = seekBar.getProgress();
                int seekMilliseconds = seekSeconds * 1000;
                
                Log.i(TAG, String.format("user has selected '%s' as trim start time", 
                    getStringForTime(seekMilliseconds)));
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The seek bar works in whole seconds, so progress is scaled to milliseconds and
                // clamped to the video length. For example, progress 12 becomes 12000 ms.
                videoTrimStartMilliseconds = Math.min(value * 1000, videoLengthMilliseconds);
                
                updateCurrentPositionText();
                // Every move of the thumb seeks back to the new start, so the preview always shows
                // the chosen trim start.
                restartMediaPlayer();
            }
        });
    }

    /**
     * Initialises the texture view used to show video preview, adding the surface texture
     * listener.
     */
    private void initTextureView() {
        textureView.setSurfaceTextureListener(this);
    }
    
    /**
     * Initialises a media player for use with the trim operation.
     * 
     * @param surface
     *          The drawing surface on which video playback occurs.
     */
    private void initMediaPlayerWithSurface(Surface surface) {
        try {
            // a new surface gets a new player; the earlier one is released
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayerIsPrepared = false;
            }
            mediaPlayer = new MediaPlayer();
            
            mediaPlayer.setDataSource(inputVideoFilePath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        }
        catch (Exception exception) {
            // On failure the method returns before any listener is attached, so the preview and
            // controller never start.
            Log.e(TAG, String.valueOf(exception.getMessage()));
            showAlertDialog(getString(R.string.title_dialog_error_occurred), exception.getLocalizedMessage());
            return;
        }
        
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "media player has been prepared successfully");
                
                mediaPlayerIsPrepared = true;
                
                // The duration feeds the time label, the seek bar maximum and every clamp against
                // the file length.
                videoLengthMilliseconds = mp.getDuration();
                
                updateVideoLengthText();
                updateSeekBarMaximum();
                
                restartMediaPlayer();
                
                // The controller is wired up only after preparation because its callbacks read the
                // player's position and duration.
                mediaController.setMediaPlayer(TrimVideoActivity.this);
                mediaController.setPadding(0, 0, MEDIA_CONTROLLER_PADDING, 0);
                mediaController.setAnchorView(textureViewLayout);
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
        
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                // Seeks issued before preparation, or after onPause cleared the flag, must not
                // start playback. The timer is started only once and keeps running across later
                // seeks.
                if (mediaPlayerIsPrepared) {
                    mp.start();
                    if (!loopTimer.isRunning()) {
                        loopTimer.start();
                    }
                }
            }
        });
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the file also loops back to the trim start. This covers
                // trims that end at the file's end, where the timer may not fire in time.
                restartMediaPlayer();
            }
        });
        
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                setAspectRatio(width, height);
            }
        });
    }

    /**
     * Initialises the timer used to loop playback back to the trim start once the trim end has
     * been reached.
     */
    private void initTimer() {
        loopTimer = new PeriodicTimer(500);
        
        loopTimer.setOnTickListener(new PeriodicTimer.OnTickListener() {
            public void onTick() {
                // The loop point is the trim end, clamped so it never passes the end of the file.
                // For example, a start of 8000, a length of 5000 and a video of 10000 give 10000.
                int maxTime = Math.min(videoTrimStartMilliseconds + videoTrimLengthMilliseconds, videoLengthMilliseconds);
                
                // The timer ticks every 500 ms, so playback can run up to about half a second past
                // the trim end before looping.
                if (mediaPlayerIsPrepared && (mediaPlayer.getCurrentPosition() >= maxTime)) {
                    // loop to the beginning
                    restartMediaPlayer();
                }
            }
        });
    }

    /**
     * Takes action when a change in surface texture size occurs.
     * 
     * @param surfaceTexture
     *          The surface involved in the change.
     * @param width
     *          The width of the surface.
     * @param height
     *          The height of the surface.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}
    
    /**
     * Takes action when the surface texture specified is ready for use - has dimensions known to
     * be available. Initialises and prepares the media player.
     * 
     * @param surfaceTexture
     *          The newly-detected surface.
     * @param width
     *          The width of the surface.
     * @param height
     *          The height of the surface.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A Surface wraps the texture so that MediaPlayer can render the video into the
        // TextureView.
        Surface surface = new Surface(surfaceTexture);
        
        initMediaPlayerWithSurface(surface);
    }

    /**
     * Performs action when the specified texture surface is destroyed - in this case returns true
     * so the surface texture is released.
     * 
     * @param surfaceTexture
     *          The surface that was destroyed.
     * @return
     *          true always.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells TextureView that the surface texture can be released.
        return true;
    }

    /**
     * Performs action immediately after texture used to show video preview has been updated.
     * 
     * @param surfaceTexture
     *          The surface for which the update has occurred.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Takes action when a spinner item is selected - updates the trim length.
     * 
     * @param parent
     *          The parent adapter view in which the selection occurred.
     * @param view
     *          The view within the adapter view that was selected.
     * @param position
     *          The position of the selected item within the adapter's data set.
     * @param id
     *          The row id of the selected item.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner entries are whole seconds starting at 3, so position 0 means 3 seconds and
        // position 2 means 5 seconds.
        int trimLengthSeconds = position + 3;
        
        Log.i(TAG, String.format("user has selected '%d seconds' trim length", trimLengthSeconds));

        videoTrimLengthMilliseconds = trimLengthSeconds * 1000; 
    }

    /**
     * Takes action when nothing is selected - does nothing in this case.
     * 
     * @param parent
     *          The parent adapter in which nothing is selected.
     */
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Takes action when user presses the Trim Video button - decodes selected trim points. When
     * complete, will show the Resize Video screen.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onTrimVideo(View view) {
        Log.i(TAG, "user has tapped 'Trim Video' button, will attempt to trim video");

        // Times are widened to long before scaling because the trim task takes microseconds. For
        // example, 10000 ms becomes 10000000 µs.
        long videoTrimStartMicroseconds = videoTrimStartMilliseconds * 1000L;
        // The end point uses the same clamp as the loop timer, so the trimmed output matches the
        // previewed window.
        long videoTrimEndMicroseconds =
            Math.min(videoTrimStartMilliseconds + videoTrimLengthMilliseconds, videoLengthMilliseconds) * 1000L;
        
        File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_FILE_PATH);
        File outputAudioFile = FileUtils.getTemporaryFile(this, AUDIO_FILE_PATH);
        
        TrimVideoParameters parameters = new TrimVideoParameters(
            inputVideoFilePath, outputVideoFile.getPath(), outputAudioFile.getPath(),
            videoTrimStartMicroseconds, videoTrimEndMicroseconds,
            640, 480);
        
        TrimVideoTask task = new TrimVideoTask(this);
        
        task.setOnTaskCompletedListener(this);

        // The preview is paused while the trim task runs. The cancel and error paths below restart
        // it; the success path moves on to the next screen.
        pauseMediaPlayer();

        task.execute(parameters);
    }

    /**
     * Handles termination of the trim video task.
     * 
     * @param result
     *          Contains the result of the task, or null if the task was cancelled, or an exception
     *          occurred.
     * @param wasCancelled
     *          Returns true if the task was cancelled, false otherwise.
     * @param exception
     *          Contains a reference to an exception thrown during operation, otherwise null.
     */
    public void onTaskCompleted(TrimVideoResult result, boolean wasCancelled, Throwable exception) {
        if (wasCancelled) {
            Log.i(TAG, "video decoding was cancelled");
            
            restartMediaPlayer();
        }
        else if (exception != null) {
            String title = getString(R.string.title_dialog_error_occurred);
            String message = exception.getLocalizedMessage();
            
            showAlertDialog(title, message);
            
            restartMediaPlayer();
        }
        else if (result != null) {
            Log.i(TAG, "video decoding was successful, will show resize video screen");

            String videoFilePath = result.getVideoFilePath();
            String audioFilePath = result.getAudioFilePath();
            
            // Only the file paths are passed on; the next screen reads them from the intent extras
            // under these keys.
            startResizeVideoActivity(videoFilePath, audioFilePath);
        }
    }
    
    /**
     * Updates the current position text to reflect the trim start time selected on the seek bar,
     * in MM:SS format.
     */
    private void updateCurrentPositionText() {
        TextView textView = (TextView)findViewById(R.id.label_trim_current_time);
        
        String currentTime = getStringForTime(videoTrimStartMilliseconds);
        textView.setText(currentTime);
    }
    
    /**
     * Updates the video length text with the total length of the video, in MM:SS format.
     */
    private void updateVideoLengthText() {
        TextView textView = (TextView)findViewById(R.id.label_trim_total_time);
        
        String videoLength = getStringForTime(videoLengthMilliseconds);
        textView.setText(videoLength);
    }
    
    /**
     * Updates the seek bar maximum value to reflect the length of the video.
     */
    private void updateSeekBarMaximum() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar_trim_video);
        
        // The maximum is in whole seconds, matching the seconds-based progress read in
        // onProgressChanged.
        int videoLengthSeconds = (int)Math.ceil(videoLengthMilliseconds / 1000);
        seekBar.setMax(videoLengthSeconds);
    }
    
    /**
     * Returns a string representation for the time specified, in MM:SS format.
     * 
     * @param time
     *          The time value to return, in milliseconds.
     * @return
     *          A string in Minutes:Seconds format, for example, 02:10 for 2 minutes 10 seconds. 
     */
    private String getStringForTime(int time) {
        int seconds = (int)Math.ceil(time / 1000);
        
        // For example, 130000 ms gives 130 seconds, which is 2 minutes and 10 seconds, shown as
        // 02:10.
        int minutes = seconds / 60;
        seconds = seconds % 60;
        
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * Pauses the media player if currently playing.
     */
    private void pauseMediaPlayer() {
        if (mediaPlayerIsPrepared && mediaPlayer.isPlaying()) {
            Log.v(TAG, "pausing media player");
            
            // The timer is stopped before pausing so that a tick cannot seek and restart a paused
            // player.
            loopTimer.stop();
            mediaPlayer.pause();
        }
    }
    
    /**
     * Restarts the media player at the trim start time.
     */
    private void restartMediaPlayer() {
        if (mediaPlayerIsPrepared) {
            Log.v(TAG, "restarting media player at trim start time"); 
            
            // A restart is only a seek. Playback actually resumes in the seek-complete listener,
            // which only starts the player once it is prepared.
            mediaPlayer.seekTo(videoTrimStartMilliseconds);
        }
    }
    
    /**
     * Starts the Resize Video screen.
     * 
     * @param videoFilePath
     *          The file path to the decoded video.
     * @param audioFilePath
     *          The file path to the decoded audio.
     */
    private void startResizeVideoActivity(String videoFilePath, String audioFilePath) {
        Log.i(TAG, "starting resize video activity");
        
        Intent intent = new Intent(this, ResizeVideoActivity.class);
        
        intent.putExtra("videoFilePath", videoFilePath);
        intent.putExtra("audioFilePath", audioFilePath);
        
        startActivity(intent);
    }
    
    /**
     * Sets the aspect ratio for the video file - will be called when player issues callback
     * indicating media can be played with specified dimensions.
     * 
     * @param videoWidth
     *          The width of the video.
     * @param videoHeight
     *          The height of the video.
     */
    private void setAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        
        ViewGroup.LayoutParams layoutParameters = textureView.getLayoutParams();
        
        // Height over width, scaled by the view width and capped at the view height. For example,
        // a 640x480 video in a 1080-wide view gives 0.75 and 810, unless the view is shorter than
        // that.
        float aspectRatio = videoHeight / (float)videoWidth;
        viewHeight = Math.min(viewHeight, (int)(viewWidth * aspectRatio));
    
        layoutParameters.width = viewWidth;
        layoutParameters.height = viewHeight; 
        textureView.setLayoutParams(layoutParameters);
    }
    
    /**
     * Returns whether the player can be paused.
     * 
     * @return
     *          true if the player can be paused.
     */
    public boolean canPause() {
        return true;
    }

    /**
     * Returns whether backward seeking is supported.
     * 
     * @return
     *          true if backward seeking is supported.
     */
    public boolean canSeekBackward() {
        // Seeking buttons are disabled, so the controller offers only play and pause within the
        // trim window.
        return false;
    }

    /**
     * Returns whether forward seeking is supported.
     * 
     * @return
     *          true if forward seeking is supported.
     */
    public boolean canSeekForward() {
        return false;
    }

    /**
     * Gets the audio session ID.
     * 
     * @return
     *          The audio session ID.
     */
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Gets an estimate of how much of currently playing video has been buffered in.
     * 
     * @return
     *          A percentage of the buffered video.
     */
    public int getBufferPercentage() {
        // no actual streaming in this implementation, buffering percentage always zero
        
        return 0;
    }

    /**
     * Gets the video's current playback position in milliseconds, relative to the start of the
     * trim.
     * 
     * @return
     *          The current position in milliseconds.
     */
    public int getCurrentPosition() {
        // MediaController positions are relative to the trim start, so subtracting the start makes
        // the controller's zero line up with the trim start. For example, player at 12500 ms with
        // start 10000 ms reports 2500. Before preparation it reports 0.
        return mediaPlayerIsPrepared ? mediaPlayer.getCurrentPosition() - videoTrimStartMilliseconds : 0;
    }

    /**
     * Gets the video's running time in milliseconds, which is the selected trim length (often
     * less than the actual video duration).
     * 
     * @return
     *          The video running time in milliseconds.
     */
    public int getDuration() {
        // The controller's total length is the trim window rather than the whole file, so its
        // progress bar spans only the part that will be kept.
        return videoTrimLengthMilliseconds;
    }

    /**
     * Returns true if the video is currently being played; otherwise false.
     * 
     * @return
     *          true if the player is playing.
     */
    public boolean isPlaying() {
        return mediaPlayerIsPrepared && mediaPlayer.isPlaying();
    }

    /**
     * Pauses the video playback.
     */
    public void pause() {
        pauseMediaPlayer();
    }

    /**
     * Seeks to the position specified, relative to the trim start time.
     * 
     * @param milliseconds
     *          The time to seek to.
     */
    public void seekTo(int milliseconds) {
        if (mediaPlayerIsPrepared) {
            // The controller seeks relative to the trim start, so the offset is added back. For
            // example, 2000 with a start of 10000 seeks to 12000 in the file.
            mediaPlayer.seekTo(videoTrimStartMilliseconds + milliseconds);
        }
    }

    /**
     * Starts the playback from the trim start time.
     */
    public void start() {
        // Starting from the controller always plays from the trim start rather than resuming where
        // it was paused.
        restartMediaPlayer();
    }

    /**
     * Takes action when the Cancel button is pressed - navigates back to the main screen.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onCancelButton(View view) {
        Log.i(TAG, "cancelling veme creation, navigating back to main screen");

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing main screen, so pressing back from
        // there does not return to this flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
}
