package com.teldadex.instaveme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldadex.instaveme.audio.AudioMixer;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.AddCaptionOverlayActivity;
import com.teldadex.instaveme.video.captions.CaptionVideoParameters;
import com.teldadex.instaveme.video.captions.CaptionVideoResult;
import com.teldadex.instaveme.video.captions.CaptionVideoTask;

import java.io.File;

/**
 * Screen where the user types top and bottom captions over a preview frame of the input video; on
 * success it burns the captions in, mixes in the audio track and hands everything to
 * MixAudioActivity.
 */
public final class AddCaptionActivity extends BaseActivity
        implements ProgressTask.OnTaskCompletedListener<CaptionVideoResult> {

    /**
     * One second in microseconds, the unit MediaMetadataRetriever.getFrameAtTime expects.
     */
    private static final long VIDEO_THUMBNAIL_FRAME_TIME_US = 1000000;
    /**
     * Output file names are fixed, so each run reuses the same temporary files.
     */
    private static final String VIDEO_FILE_PATH = "video-caption.mp4";
    private static final String VIDEO_WITH_AUDIO_FILE_PATH = "video-caption-with-audio.mp4";
    private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchCaptions";
    private static final String TAG = "AddCaptionActivity";
    private ImageView imageView;
    private EditText topCaptionEditText;
    private EditText bottomCaptionEditText;
    private Bitmap thumbnailBitmap;
    private String inputVideoFilePath;
    private String inputAudioFilePath;

    /**
     * Set only in onTaskCompleted from the task result, then forwarded to the mix audio screen.
     */
    private String topCaptionText;
    private String bottomCaptionText;

    /**
     * Initializes the activity.
     * @param savedInstanceState Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_caption);

        // get properties from the calling Intent
        inputVideoFilePath = this.extras.getString("videoFilePath");
        // Read from extras filled in by BaseActivity.onCreate, so super.onCreate must run first;
        // extras is null if the Intent carried none.
        inputAudioFilePath = this.extras.getString("audioFilePath");

        // initialize the view
        topCaptionEditText = (EditText)findViewById(R.id.editText_caption_top);
        bottomCaptionEditText = (EditText)findViewById(R.id.editText_caption_bottom);
        imageView = (ImageView)findViewById(R.id.imageView_caption_preview);
        // Loaded before initImageView, which both shows this bitmap and measures it in
        // updateImageMatrix.
        thumbnailBitmap =
                AddCaptionActivity.getThumbnail(inputVideoFilePath, VIDEO_THUMBNAIL_FRAME_TIME_US);
        initTextViews();
        initImageView();
    }

    /**
     * Called when the activity is about to start interacting with the user.
     * Displays the add captions help overlay screen when first-launching the add captions screen.
     */
    @Override
    protected void onStart() {

        // show captions overlay if first launch
        boolean isFirstLaunch = this.getSettingsBoolean(FIRST_LAUNCH_KEY, true);

        // The flag is cleared right after this check regardless of outcome, so the overlay is
        // shown at most once per settings store.
        if (isFirstLaunch) {
            Log.i(TAG, "this is the first time the add caption screen has been shown, " +
                    "displaying help overlay");
            this.showOverlayActivity(AddCaptionOverlayActivity.class);
        } else {
            Log.i(TAG, "this is not the first time the add caption screen has been shown, " +
                    "will not display the help overlay");
        }

        // store the fact that this is no longer the first launch
        this.setSettingsBoolean(FIRST_LAUNCH_KEY, false);
        super.onStart();
    }

    /**
     * Creates menu items.
     * @param menu Menu to inflate
     * @return True upon success
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the layout of the custom action bar
        getMenuInflater().inflate(R.menu.captions, menu);
        return true;
    }

    /**
     * Called when an action bar menu item is selected.
     * @param item MenuItem
     * @return True upon success
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rv;
        //invoke the necessary handler
        if (item.getItemId() == R.id.action_add_captions) {
            // The action view passed here is not read by onAddCaptions.
            this.onAddCaptions(item.getActionView());
            rv = true;
        } else {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    /**
     * Sets the font this app uses, impact, for the caption text views.
     */
    private void initTextViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        topCaptionEditText.setTypeface(typeface);
        bottomCaptionEditText.setTypeface(typeface);
    }

    /**
     * Shows the video thumbnail and fits it to the image view once the view is laid out.
     */
    private void initImageView() {
        imageView.setImageBitmap(thumbnailBitmap);
        // The listener is never removed, so the matrix is recomputed on every layout pass; the
        // view has zero size until its first layout.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateImageMatrix();
                    }
                }
        );
    }

    /**
     * Called when the user taps the add captions button.
     * @param view View
     */
    public void onAddCaptions(View view) {

        Log.i(TAG, "user has tapped 'Add Captions' button, will attempt to add captions");

        // Captions are upper-cased before rendering, so the result always holds upper-case text.
        String topCaptionText = topCaptionEditText.getText().toString().toUpperCase();
        String bottomCaptionText = bottomCaptionEditText.getText().toString().toUpperCase();

        File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_FILE_PATH);

        // create the parameters
        CaptionVideoParameters parameters = new CaptionVideoParameters(
                inputVideoFilePath, outputVideoFile.getPath(), topCaptionText, bottomCaptionText);

        // The listener is this activity, so onTaskCompleted is where results and errors arrive.
        CaptionVideoTask task = new CaptionVideoTask(this);
        task.setOnTaskCompletedListener(this);
        task.execute(parameters);
    }

    /**
     * Invoked when the task started in onAddCaptions() is complete.
     * @param result CaptionVideoResult
     * @param wasCancelled boolean
     * @param throwable Throwable
     */
    @Override
    public void onTaskCompleted(CaptionVideoResult result,
                                boolean wasCancelled,
                                Throwable throwable) {

        // Cancellation is checked first; a task that failed reports its throwable, not a
        // cancellation. A null result with no error does nothing.
        if (wasCancelled) {

            Log.i(TAG, "add captions was cancelled");

        } else if (throwable != null) {

            String title = getString(R.string.title_dialog_error_occurred);
            String message = throwable.getLocalizedMessage();
            this.showAlertDialog(title, message);

        } else if (result != null) {

            Log.i(TAG, "add captions was successful, will mix trimmed audio by default");
            topCaptionText = result.getTopCaption();
            bottomCaptionText = result.getBottomCaption();
            // Audio mixing runs here in the completion callback rather than inside the caption
            // task.
            mixAudioIntoVideo(result.getVideoFilePath(), inputAudioFilePath);
        }
    }

    /**
     * Mixes the audio into the captioned video, then opens the mix audio screen. Any exception
     * shows an error dialog and does not start the next screen.
     */
    void mixAudioIntoVideo(String videoFilePath, String audioFilePath) {
        try {
            File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_WITH_AUDIO_FILE_PATH);
            AudioMixer mixer = new AudioMixer(videoFilePath, audioFilePath, outputVideoFile.getPath());
            mixer.mixAudio();
            Log.i(TAG, "mixing audio was successful, will show audio selection screen");
            startMixAudioActivity(outputVideoFile.getPath(), audioFilePath, topCaptionText, bottomCaptionText);
        } catch (Exception e) {
            Log.e(TAG, "failed to mix audio: " + e.getMessage());
            String title = getString(R.string.title_dialog_error_occurred);
            String message = e.getLocalizedMessage();
            this.showAlertDialog(title, message);
        }
    }

    /**
     * Returns the video thumbnail bitmap at the specified time.
     * @param videoFilePath String
     * @param timeUs long
     * @return Bitmap
     */
    static Bitmap getThumbnail(String videoFilePath, long timeUs) {

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFilePath);
            // OPTION_CLOSEST decodes the frame nearest the time even if it is not a sync frame.
            // The result may be null, for example for a video shorter than that time.
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } finally {
            if (retriever != null) {
                // Released in finally so native resources are freed even when setDataSource
                // throws.
                try { retriever.release(); } catch (java.io.IOException e) { }
            }
        }
    }

    private void startMixAudioActivity(String videoFilePath, String audioFilePath, String topCaption, String bottomCaption) {

        Log.i(TAG, "starting select audio activity");

        // start mix audio activity
        Intent intent = new Intent(this, MixAudioActivity.class);
        intent.putExtra("videoFilePath", videoFilePath);
        intent.putExtra("audioFilePath", audioFilePath);
        intent.putExtra("topCaption", topCaption);
        intent.putExtra("bottomCaption", bottomCaption);
        startActivity(intent);
    }

    /**
     * Updates the view transformation matrix with the appropriate scale factor.
     * Called when the video thumbnail has been laid out,
     * fits the thumbnail to the image view width and height.
     */
    void updateImageMatrix() {

        // a clip with no frame at the thumbnail time has no thumbnail to fit
        if (thumbnailBitmap == null) {
            return;
        }

        // using the thumbnail dimensions and the image view dimensions create a
        // transformation matrix that can scale the thumbnail to the correct size
        Matrix matrix = new Matrix();

        // Maps the whole bitmap into the view keeping aspect ratio, centred. Example: a 640x480
        // thumbnail in a 1080x1080 view scales by 1080/640 = 1.6875 to 1080x810, offset 135 down.
        RectF src = new RectF(0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
        RectF dest = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);

        // update the image view
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    /**
     * Called when the user taps the cancel button.
     * Returns the user to the main menu.
     *
     * @param view View
     */
    public void onCancelButton(View view) {
        Log.i(TAG, "cancelling veme creation, navigating back to main screen");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task instead of
        // stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
