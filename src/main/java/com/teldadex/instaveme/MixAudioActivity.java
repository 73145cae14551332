package com.teldadex.instaveme;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldadex.instaveme.audio.AudioExtractor;
import com.teldadex.instaveme.audio.AudioRecorder;
import com.teldadex.instaveme.audio.AudioUtils;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.MixAudioOverlayActivity;
import com.teldadex.instaveme.video.audio.MixAudioParameters;
import com.teldadex.instaveme.video.audio.MixAudioResult;
import com.teldadex.instaveme.video.audio.MixAudioTask;
import com.teldadex.instaveme.video.watermark.WatermarkParameters;
import com.teldadex.instaveme.video.watermark.WatermarkResult;
import com.teldadex.instaveme.video.watermark.WatermarkTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the implementation of the audio selection screen.
 * 
 * The captioned video plays in a loop while the user picks the veme's sound: the trimmed audio
 * (the default), a music file, a recording from the microphone, or none (muted). Tapping Next
 * watermarks the video, mixes the chosen sound in and shows the preview screen.
 */
public final class MixAudioActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
    AudioRecorder.OnAudioRecordListener {
    private static final String TAG = "MixAudioActivity";
    
    /**
     * A separate key from the launcher's, so this screen's help overlay is tracked on its own and
     * shows only once.
     */
    private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchAudio";
    
    // code supplied to onActivityResult when processing the audio picker
    private static final int SELECT_AUDIO_RESULT = 1;
    
    private static final String AUDIO_FILE_TYPE = "audio/*";
    
    /**
     * Fixed names, so each new pick, cut, recording or export replaces the file written by the
     * previous one.
     */
    private static final String MUSIC_FILE_PATH = "audio-music.mp4";
    private static final String MUSIC_TRIM_FILE_PATH = "audio-music-trim.mp4";
    private static final String RECORDING_FILE_PATH = "audio-recording.mp4";
    private static final String VIDEO_WATERMARK_FILE_PATH = "video-watermark.mp4";
    private static final String VIDEO_FILE_PATH = "video-audio.mp4";

    private TextureView textureView;
    private Button recordButton;
    private ImageButton muteButton;
    private LinearLayout trimLayout;
    private SeekBar seekBar;
    
    private String inputVideoFilePath;
    private String inputAudioFilePath;
    private String topCaptionText;
    private String bottomCaptionText;
    
    private MediaPlayer mediaPlayer;
    private boolean mediaPlayerIsPrepared;
    
    private int videoLengthMilliseconds;
    
    // the veme's sound: the trimmed audio, the music file or the recording
    private String audioFilePath;
    /**
     * Independent of audioFilePath: muting keeps the chosen sound, and unmuting brings it back
     * unchanged.
     */
    private boolean isMuted;
    
    private String musicFilePath;
    private int musicLengthMilliseconds;
    /**
     * Ranges from 0 to musicLengthMilliseconds; stays 0 until a music file has been picked.
     */
    private int musicStartMilliseconds;
    
    // set while recording, the recording's file path once it has finished
    private AudioRecorder audioRecorder;
    private String recordingFilePath;

    /**
     * Runs when the activity is first created - initialises user interface controls and reads
     * the video length.
     * 
     * @param savedInstanceState
     *          A Bundle containing the activity's most recently supplied data, or null if it is
     *          the first time it has been launched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mix_audio);
        
        textureView = (TextureView)findViewById(R.id.textureView_audio_preview);
        recordButton = (Button)findViewById(R.id.button_audio_record_audio);
        muteButton = (ImageButton)findViewById(R.id.imageButton_audio_mute);
        trimLayout = (LinearLayout)findViewById(R.id.linearLayout_audio_trim);
        seekBar = (SeekBar)findViewById(R.id.seekBar_audio_trim);

        inputVideoFilePath = extras.getString("videoFilePath");
        inputAudioFilePath = extras.getString("audioFilePath");
        topCaptionText = extras.getString("topCaption");
        bottomCaptionText = extras.getString("bottomCaption");
        
        // the trimmed audio is the default sound
        audioFilePath = inputAudioFilePath;
        
        // Used as the recording limit and as the length of the music cut. A file without duration
        // metadata throws here.
        videoLengthMilliseconds = getDurationMilliseconds(inputVideoFilePath);
        
        initSeekBar();
        // The player is created only once the texture's surface exists, not here.
        textureView.setSurfaceTextureListener(this);
    }
    
    /**
     * Called when the activity is about to become visible - shows the help overlay if it
     * hasn't yet been displayed.
     */
    @Override
    protected void onStart() {
        boolean isFirstLaunch = getSettingsBoolean(FIRST_LAUNCH_KEY, true);
        
        if (isFirstLaunch) {
            Log.i(TAG, "this is the first time the mix audio screen has been shown, " +
                "displaying help overlay");
            
            showOverlayActivity(MixAudioOverlayActivity.class);
        }
        else {
            Log.i(TAG, "this is not the first time the mix audio screen has been shown, " +
                "will not display the help overlay");
        }
        
        // Written on every start, so the overlay appears at most once, even if the user leaves it
        // at once.
        setSettingsBoolean(FIRST_LAUNCH_KEY, false);
        
        super.onStart();
    }
    
    /**
     * Called when the system is about to start resuming another activity. Pauses the media player
     * if there is one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Only a prepared player is paused or started; before that, onPrepared starts playback
        // itself.
        if (mediaPlayerIsPrepared) {
            mediaPlayer.pause();
        }
    }
    
    /**
     * Called when the activity will start interacting with the user - resumes the media player
     * if it has been prepared.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mediaPlayerIsPrepared) {
            mediaPlayer.start();
        }
    }

    /**
     * Called before the activity is destroyed - stops playback and releases references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        
        // Cleared so any later lifecycle call skips the released player.
        mediaPlayerIsPrepared = false;
        mediaPlayer = null;
    }
    
    /**
     * Performs initialisation of the "Next" menu.
     * 
     * @param menu
     *          The options menu in which items are placed.
     * @return
     *          true to display the menu, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.audio, menu);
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
        
        if (item.getItemId() == R.id.action_mix_audio) {
            // onMixAudio ignores its view, so the null that getActionView returns when no action
            // view is set does no harm.
            onMixAudio(item.getActionView());
            
            isHandled = true;
        }
        else {
            isHandled = super.onOptionsItemSelected(item);
        }
        
        return isHandled;
    }

    /**
     * Initialises the seek bar used to adjust the music start time.
     */
    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The seek bar works in whole seconds, clamped to the music length.
                musicStartMilliseconds = Math.min(value * 1000, musicLengthMilliseconds);
                
                TextView textView = (TextView)findViewById(R.id.textView_audio_trim_currentTime);
                textView.setText(getStringForTime(musicStartMilliseconds));
            }
        });
    }
    
    /**
     * Initialises a media player that plays the video in a loop.
     * 
     * @param surface
     *          The drawing surface on which video playback occurs.
     */
    private void initMediaPlayerWithSurface(Surface surface) {
        // The flag is cleared so lifecycle calls skip the old player until the new one reports it
        // is prepared.
        try {
            // a new surface gets a new player; the earlier one is released
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayerIsPrepared = false;
            }
            mediaPlayer = new MediaPlayer();
            
            mediaPlayer.setDataSource(inputVideoFilePath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            // Asynchronous; playback begins in onPrepared, not here.
            mediaPlayer.prepareAsync();
        }
        catch (Exception exception) {
            Log.e(TAG, String.valueOf(exception.getMessage()));
            // On failure the player stays unprepared, so pause, resume and volume changes skip it.
            return;
        }
        
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "media player has been prepared successfully");
                
                // Set before updateVolume, which does nothing while the flag is false, so a mute
                // chosen earlier is applied now.
                mediaPlayerIsPrepared = true;
                
                updateVolume();
                mp.start();
            }
        });
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        
        initMediaPlayerWithSurface(surface);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Takes action when the Choose Audio button is pressed - shows the audio picker.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onChooseAudio(View view) {
        Log.i(TAG, "user has tapped 'Choose Audio' button, will show the audio picker");
        
        Intent audioPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        audioPickerIntent.setType(AUDIO_FILE_TYPE);
        // Only openable items are offered, so the result can be read through openInputStream.
        audioPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        
        startActivityForResult(audioPickerIntent, SELECT_AUDIO_RESULT);
    }
    
    /**
     * Copies the picked audio file into a temporary file and, when its codec is supported, makes
     * it the veme's sound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled picker leaves the current sound unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        
        Uri uri = data.getData();
        if (uri != null) {
            Log.i(TAG, String.format("user selected audio at path: %s, will copy to external storage", uri));
            
            InputStream inputStream = null;
            OutputStream outputStream = null;
            
            try {
                final File musicFile = FileUtils.getTemporaryFile(this, MUSIC_FILE_PATH);
                
                inputStream = getContentResolver().openInputStream(uri);
                outputStream = new FileOutputStream(musicFile.getPath());
                
                FileUtils.copyStream(inputStream, outputStream, FileUtils.COPY_BUFFER_SIZE);
                // Flushed before the codec check, which reads the file by its path.
                outputStream.flush();
                
                if (AudioUtils.isMimeTypeSupported(musicFile.getPath(), ImportVideoActivity.SUPPORTED_AUDIO_TYPES)) {
                    Log.i(TAG, "audio has a supported codec, will use it as the music track");
                    
                    setMusicFile(musicFile.getPath());
                }
                else {
                    Log.w(TAG, "audio has an unsupported codec!");
                    
                    showAlertDialog(R.string.title_dialog_unsupported_audio, R.string.message_dialog_unsupported_audio);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, String.valueOf(ex.getMessage()));
                
                String title = getString(R.string.title_dialog_error_occurred);
                showAlertDialog(title, ex.getLocalizedMessage());
            }
            finally {
                // Both streams are closed whether or not the copy succeeded; errors on close are
                // ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
    
    /**
     * Makes the music file the veme's sound and shows the trim bar for it.
     */
    private void setMusicFile(String filePath) {
        musicFilePath = filePath;
        // mixAudio recognises the music by this path being equal to musicFilePath.
        audioFilePath = musicFilePath;
        
        musicLengthMilliseconds = getDurationMilliseconds(musicFilePath);
        // Keeps the bar's current position, clamped to the new track. For example, with the bar at
        // 40 and a 30,000 ms track, the start is 30,000 ms.
        musicStartMilliseconds = Math.min(seekBar.getProgress() * 1000, musicLengthMilliseconds);
        
        // Whole seconds, rounded down: a 72,500 ms track gives a maximum of 72.
        seekBar.setMax(musicLengthMilliseconds / 1000);
        
        TextView currentTimeTextView = (TextView)findViewById(R.id.textView_audio_trim_currentTime);
        currentTimeTextView.setText(getStringForTime(musicStartMilliseconds));
        
        TextView totalTimeTextView = (TextView)findViewById(R.id.textView_audio_trim_totalTime);
        totalTimeTextView.setText(getStringForTime(musicLengthMilliseconds));
        
        trimLayout.setVisibility(View.VISIBLE);
        
        Toast.makeText(this, R.string.title_toast_audio_music_track, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes action when the Record Audio button is pressed - starts a recording, stops it, or
     * deletes the finished recording.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onRecordAudio(View view) {
        // Three states: recording (recorder set), finished (recording path set), or neither.
        if (audioRecorder != null) {
            Log.i(TAG, "user has tapped 'Record Audio' button, will stop recording");
            
            // onStopRecording releases the recorder and clears the field.
            audioRecorder.stop();
        }
        else if (recordingFilePath != null) {
            Log.i(TAG, "user has tapped 'Clear Recording' button, will delete the recording");
            
            new File(recordingFilePath).delete();
            recordingFilePath = null;
            // Clearing falls back to the trimmed audio, not to any music picked before the
            // recording.
            audioFilePath = inputAudioFilePath;
            
            recordButton.setText(R.string.title_button_record_audio);
            Toast.makeText(this, R.string.title_toast_audio_record_delete, Toast.LENGTH_SHORT).show();
        }
        else {
            Log.i(TAG, "user has tapped 'Record Audio' button, will start recording");
            
            File recordingFile = FileUtils.getTemporaryFile(this, RECORDING_FILE_PATH);
            
            try {
                audioRecorder = new AudioRecorder(recordingFile.getPath());
                // Limited to the video's length so the recording can't run past the video.
                audioRecorder.setMaximumDuration(videoLengthMilliseconds);
                audioRecorder.setOnAudioRecordListener(this);
                audioRecorder.prepare();
                audioRecorder.start();
            }
            catch (Exception ex) {
                Log.e(TAG, String.valueOf(ex.getMessage()));
                
                // Null if the constructor threw. Otherwise it is released and cleared, so the next
                // tap starts a new recording.
                if (audioRecorder != null) {
                    audioRecorder.release();
                    audioRecorder = null;
                }
                
                String title = getString(R.string.title_dialog_error_occurred);
                showAlertDialog(title, ex.getLocalizedMessage());
            }
        }
    }
    
    public void onStartRecording(AudioRecorder recorder) {
        Toast.makeText(this, R.string.title_toast_audio_record_start, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Called when the recording stops, from a second tap or on reaching the video's length - the
     * recording becomes the veme's sound.
     */
    public void onStopRecording(AudioRecorder recorder, boolean reachedMaxDuration) {
        Log.i(TAG, String.format("recording has finished (reached maximum duration: %b)", reachedMaxDuration));
        
        // released here so a recorder stopped by reaching its maximum is not stopped again
        recorder.release();
        audioRecorder = null;
        
        recordingFilePath = FileUtils.getTemporaryFile(this, RECORDING_FILE_PATH).getPath();
        // The recording replaces whichever sound was chosen before, music included.
        audioFilePath = recordingFilePath;
        
        recordButton.setText(R.string.title_button_clear_recording);
        Toast.makeText(this, R.string.title_toast_audio_record_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes action when the mute button is pressed - toggles the veme's sound off and back on.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onMuteAudio(View view) {
        // Only the volume and the mix input follow this flag; audioFilePath is kept.
        isMuted = !isMuted;
        
        Log.i(TAG, String.format("user has tapped mute button, muted: %b", isMuted));
        
        muteButton.setImageResource(isMuted ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
        updateVolume();
        
        Toast.makeText(this, isMuted ? R.string.title_toast_audio_muted : R.string.title_toast_audio_unmuted,
            Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Sets the preview's volume to follow the mute state.
     */
    private void updateVolume() {
        // Before preparation this does nothing; onPrepared applies the volume then.
        if (mediaPlayerIsPrepared) {
            float volume = isMuted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Takes action when user presses the Next button - watermarks the video, then mixes the
     * chosen sound in. When complete, will show the Preview Veme screen.
     * 
     * @param view
     *          The view that was tapped.
     */
    public void onMixAudio(View view) {
        Log.i(TAG, "user has tapped 'Next' button, will attempt to watermark video and mix audio");
        
        File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_WATERMARK_FILE_PATH);
        
        WatermarkParameters parameters = new WatermarkParameters(inputVideoFilePath, outputVideoFile.getPath(), 0, 0);
        
        WatermarkTask task = new WatermarkTask(this);
        
        task.setOnTaskCompletedListener(new ProgressTask.OnTaskCompletedListener<WatermarkResult>() {
            public void onTaskCompleted(WatermarkResult result, boolean wasCancelled, Throwable exception) {
                // An error takes precedence over cancellation. A null result with neither does
                // nothing.
                if (exception != null) {
                    showErrorDialog(exception);
                }
                else if (wasCancelled) {
                    Log.i(TAG, "video watermarking was cancelled");
                }
                else if (result != null) {
                    Log.i(TAG, "video watermarking was successful, will mix audio");
                    
                    // Mixing starts only after watermarking has finished, and works on its output.
                    mixAudio(result.getVideoFilePath());
                }
            }
        });
        
        task.execute(parameters);
    }
    
    /**
     * Mixes the veme's sound into the watermarked video; a music file is first cut from the trim
     * bar's start for the video's length.
     */
    private void mixAudio(String videoFilePath) {
        // A muted veme passes null as the sound to the mix task.
        String mixAudioFilePath = isMuted ? null : audioFilePath;
        
        try {
            // Only music is cut; the recording and the trimmed audio are passed as they are.
            if (mixAudioFilePath != null && mixAudioFilePath.equals(musicFilePath)) {
                File musicTrimFile = FileUtils.getTemporaryFile(this, MUSIC_TRIM_FILE_PATH);
                
                // The long multiplications avoid int overflow past about 35 minutes. For example,
                // a 12 s start and a 15,000 ms video give 12,000,000 to 27,000,000 µs.
                long startTimeUs = musicStartMilliseconds * 1000L;
                long endTimeUs = startTimeUs + videoLengthMilliseconds * 1000L;
                
                AudioExtractor extractor = new AudioExtractor(musicFilePath, musicTrimFile.getPath(), startTimeUs, endTimeUs);
                extractor.extractAllAudio();
                
                mixAudioFilePath = musicTrimFile.getPath();
            }
        }
        catch (Exception ex) {
            // A failed cut stops here, before mixing.
            Log.e(TAG, "failed to cut music: " + ex.getMessage());
            showErrorDialog(ex);
            return;
        }
        
        File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_FILE_PATH);
        
        MixAudioParameters parameters = new MixAudioParameters(videoFilePath, mixAudioFilePath, outputVideoFile.getPath());
        
        MixAudioTask task = new MixAudioTask(this);
        
        task.setOnTaskCompletedListener(new ProgressTask.OnTaskCompletedListener<MixAudioResult>() {
            public void onTaskCompleted(MixAudioResult result, boolean wasCancelled, Throwable exception) {
                if (exception != null) {
                    showErrorDialog(exception);
                }
                else if (wasCancelled) {
                    Log.i(TAG, "audio mixing was cancelled");
                }
                else if (result != null) {
                    Log.i(TAG, "audio mixing was successful, will show preview veme screen");
                    
                    startPreviewVemeActivity(result.getVideoFilePath());
                }
            }
        });
        
        task.execute(parameters);
    }
    
    private void showErrorDialog(Throwable exception) {
        String title = getString(R.string.title_dialog_error_occurred);
        showAlertDialog(title, exception.getLocalizedMessage());
    }
    
    /**
     * Starts the Preview Veme screen, where the veme can be saved.
     * 
     * @param videoFilePath
     *          The file path to the finished video.
     */
    private void startPreviewVemeActivity(String videoFilePath) {
        Log.i(TAG, "starting preview veme activity");
        
        Intent intent = new Intent(this, PreviewVemeActivity.class);
        
        intent.putExtra("videoFilePath", videoFilePath);
        intent.putExtra("topCaption", topCaptionText);
        intent.putExtra("bottomCaption", bottomCaptionText);
        intent.putExtra("canSave", true);
        
        startActivity(intent);
    }
    
    /**
     * Returns the duration of the media file, in milliseconds.
     */
    private static int getDurationMilliseconds(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try {
            retriever.setDataSource(filePath);
            // The duration metadata is in milliseconds. When it is missing, parseInt throws, but
            // the retriever is still released.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        finally {
            try {
                // Errors on release are ignored so they can't replace the result or the original
                // exception.
                retriever.release();
            } catch (IOException e) {
            }
        }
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
        // Sub-second parts are dropped and minutes are not capped: 130,999 ms gives 02:10, and
        // 6,000,000 ms gives 100:00.
        int seconds = time / 1000;
        
        int minutes = seconds / 60;
        seconds = seconds % 60;
        
        return String.format("%02d:%02d", minutes, seconds);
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
        // CLEAR_TOP returns to the main screen already in the task and closes the screens above
        // it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
}
