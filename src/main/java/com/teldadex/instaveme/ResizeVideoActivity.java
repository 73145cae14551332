/*
 * Shows one frame of the input video in an image view, lets the user pinch to zoom it between half
 * and double size and drag it around, then runs a background resize task with those settings and
 * opens the caption screen on success. Gestures only change three fields: two scroll offsets and
 * one scale factor. Each gesture event and each layout pass rebuilds the image matrix from scratch
 * out of those fields, so the preview never accumulates drift. The resize action reads the same
 * fields, so the task gets the preview's current state, with the offsets halved.
 */
package com.teldadex.instaveme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.ResizeVideoOverlayActivity;
import com.teldadex.instaveme.video.resize.ResizeVideoParameters;
import com.teldadex.instaveme.video.resize.ResizeVideoResult;
import com.teldadex.instaveme.video.resize.ResizeVideoTask;

import java.io.File;

/**
 * Allows the user to set the size of the output video and to move the video
 * around under the crop rectangle.
 * 
 */
public final class ResizeVideoActivity extends BaseActivity implements ScaleGestureDetector.OnScaleGestureListener, ProgressTask.OnTaskCompletedListener<ResizeVideoResult>
{

    private static final String TAG = "ResizeVideoActivity";
    private static final String VIDEO_FILE_PATH = "video-resize.mp4";

    /**
     * One second, expressed in microseconds, the unit MediaMetadataRetriever.getFrameAtTime
     * expects.
     */
    private static final long VIDEO_THUMBNAIL_FRAME_TIME_US = 1000000; // us

    /**
     * Settings key read with a default of true, so the help overlay counts as not yet shown until
     * this key is written.
     */
    private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchResize";

    private String inputVideoFilePath;
    private String inputAudioFilePath;

    private ImageView imageView;
    private Bitmap thumbnailBitmap;

    /**
     * Receives the fit-to-view matrix values before the user's zoom and pan are applied; it is
     * overwritten on every updateImageMatrix call.
     */
    private float[] rawImageMatrix = new float[9];

    /**
     * Accumulated drag distance in view pixels; it is added after scaling, so it moves the image
     * in screen units whatever the zoom.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;
    /**
     * User zoom applied on top of the fit-to-view scale, kept within [0.5, 2.0] by onScale.
     */
    private float scaleFactor = 1;

    private ScaleGestureDetector scaleGestureDetector;

    private GestureDetector panGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resize_video);

        // The input paths arrive as extras from the previous screen; the audio path is not used
        // here and is only forwarded to the caption screen.
        inputVideoFilePath = extras.getString("videoFilePath");
        inputAudioFilePath = extras.getString("audioFilePath");

        initScaleGestureDetector();
        initPanGestureDetector();

        imageView = (ImageView) findViewById(R.id.imageView_resize_preview);

        // Must be set before initImageView, because updateImageMatrix reads its width and height
        // on every layout and gesture.
        thumbnailBitmap = getThumbnail(inputVideoFilePath, VIDEO_THUMBNAIL_FRAME_TIME_US);

        initTextViews();
        initImageView();
    }

    @Override
    protected void onStart()
    {
        // The flag is set to false below on every start, so the overlay is shown only on the first
        // start of this screen.
        boolean firstLaunch = getSettingsBoolean(FIRST_LAUNCH_KEY, true);

        if (firstLaunch)
        {
            Log.i(TAG, "this is the first time the resize video screen has been shown, displaying help overlay");

            showOverlayActivity(ResizeVideoOverlayActivity.class);
        }
        else
        {
            Log.i(TAG, "this is not the first time the resize video screen has been shown, will not display the help overlay");
        }

        setSettingsBoolean(FIRST_LAUNCH_KEY, false);

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.resize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.action_resize_video:

                onResizeVideo(item.getActionView());

                handled = true;
                break;

            default:

                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void initScaleGestureDetector()
    {
        scaleGestureDetector = new ScaleGestureDetector(this, this);
    }

    private void initPanGestureDetector()
    {
        GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true from onDown makes GestureDetector keep tracking the gesture and
                // deliver later onScroll calls.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceX and distanceY are the previous position minus the current one, so
                // negating them gives movement in the finger's direction; dragging right by 10 px
                // gives distanceX = -10 and adds +10 to scrollOffsetX.
                float dx = -distanceX;
                float dy = -distanceY;

                scrollOffsetX += dx;
                scrollOffsetY += dy;

                // This rebuilds the whole image matrix, so it also applies the new offsets.
                updateImageMatrix();

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }
        };

        panGestureDetector = new android.view.GestureDetector(this, listener);
    }

    private void initTextViews()
    {
        TextView topTextView = (TextView) findViewById(R.id.textView_resize_caption_top);
        TextView bottomTextView = (TextView) findViewById(R.id.textView_resize_caption_bottom);

        // Both caption views share one font loaded from the app assets.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");

        topTextView.setTypeface(typeFace);
        bottomTextView.setTypeface(typeFace);
    }

    private void initImageView()
    {
        imageView.setImageBitmap(thumbnailBitmap);
        // A layout listener is needed because the view has zero size during onCreate; it stays
        // registered, so each later layout pass also refits the image.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Scale the video thumbnail to match the size and shape of the
                // image view
                updateImageMatrix();
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Both detectors see every event, so a pinch and a drag can be handled within the
                // same gesture; returning true claims the whole touch sequence for this view.
                scaleGestureDetector.onTouchEvent(event);
                panGestureDetector.onTouchEvent(event);

                return true;
            }
        });
    }

    public void onResizeVideo(View view)
    {
        Log.i(TAG, "user has tapped 'Resize Video' button, will attempt to resize video");

        File outputVideoFile = FileUtils.getTemporaryFile(this, VIDEO_FILE_PATH);

        // The zoom is uniform, so the same value is sent for both axes.
        final float scaleFactorX = scaleFactor;
        final float scaleFactorY = scaleFactor;

        // The offsets passed on are half of the on-screen scroll offsets
        final float translateX = scrollOffsetX / 2.0f;
        // A drag of 100 px right and 40 px up sends translateX = 50 and translateY = -20.
        final float translateY = scrollOffsetY / 2.0f;

        ResizeVideoParameters params = new ResizeVideoParameters(inputVideoFilePath,
        outputVideoFile.getPath(),
        scaleFactorX, scaleFactorY,
        translateX, translateY);

        // The task runs asynchronously and reports back through onTaskCompleted on this activity.
        ResizeVideoTask task = new ResizeVideoTask(this);

        task.setOnTaskCompletedListener(this);
        task.execute(params);
    }

    /**
     * At most one branch runs; with no cancellation, no exception and a null result, nothing
     * happens and the screen stays as it is.
     */
    @Override
    public void onTaskCompleted(ResizeVideoResult result, boolean isCancelled, Throwable exception)
    {
        // Cancelled is checked first; a task that failed reports its exception, not a cancellation.
        if (isCancelled)
        {
            Log.i(TAG, "video resizing was cancelled");
        }
        else if (exception != null)
        {
            String title = getString(R.string.title_dialog_error_occurred);
            // The error dialog shows the exception's localized message as its text.
            String message = exception.getLocalizedMessage();

            showAlertDialog(title, message);
        }
        else if (result != null)
        {
            Log.i(TAG, "video resize was successful, will show add caption screen");

            startAddCaptionActivity(result.getVideoFilePath(), inputAudioFilePath);
        }
    }

    private void startAddCaptionActivity(String videoFilePath, String audioFilePath)
    {
        Log.i(TAG, "starting add caption activity");

        Intent intent = new Intent(this, AddCaptionActivity.class);

        // These are the same extra keys this activity reads in onCreate, so the resized video and
        // the original audio path are handed on.
        intent.putExtra("videoFilePath", videoFilePath);
        intent.putExtra("audioFilePath", audioFilePath);

        startActivity(intent);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Zoom compounds, because each event multiplies by the detector's ratio since the previous
        // event before clamping; for example 1.8 × 1.25 = 2.25 is cut to 2.0, and 0.6 × 0.5 = 0.3
        // is raised to 0.5.
        scaleFactor *= detector.getScaleFactor();
        scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 2.0f));

        updateImageMatrix();

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // do nothing
    }

    /**
     * The retriever is released in finally whether or not setDataSource throws, and any exception
     * from setDataSource still reaches the caller.
     */
    static Bitmap getThumbnail(String videoFilePath, long frameTimeUs)
    {
        MediaMetadataRetriever retriever = null;

        try
        {
            retriever = new MediaMetadataRetriever();

            retriever.setDataSource(videoFilePath);

            // OPTION_CLOSEST picks the frame nearest the requested time rather than only the
            // nearest sync frame.
            return retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        }
        finally
        {
            if (retriever != null)
            {
                try { retriever.release(); } catch (java.io.IOException e) { }
            }
        }
    }

    void updateImageMatrix()
    {
        // a clip with no frame at the thumbnail time has no thumbnail to fit
        if (thumbnailBitmap == null)
        {
            return;
        }

        final int drawableWidth = thumbnailBitmap.getWidth();
        final int drawableHeight = thumbnailBitmap.getHeight();

        // Before the first layout these are zero; the global layout listener calls this again once
        // the view has its real size.
        final int viewWidth = imageView.getWidth();
        final int viewHeight = imageView.getHeight();

        Matrix matrix = new Matrix();

        RectF drawableRect = new RectF(0, 0, drawableWidth, drawableHeight);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        // CENTER scales uniformly to fit inside the view and centres the result; a 1280×720 frame
        // in a 720×720 view is scaled by 0.5625 to 720×405 and shifted 157.5 px down.
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

        // Store the 'raw' matrix values
        matrix.getValues(rawImageMatrix);

        // Finally, construct the true matrix that will draw the scaled image
        // centered in the view
        matrix.postScale(scaleFactor, scaleFactor, viewRect.centerX(), viewRect.centerY());
        matrix.postTranslate(scrollOffsetX, scrollOffsetY);

        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    public void onCancelButton(View view)
    {
        Log.i(TAG, "cancelling veme creation, navigating back to main screen");

        Intent intent = new Intent(this, MainActivity.class);

        // set the 'clear top' flag so that the activities above the main
        // screen are removed from the stack
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
}
