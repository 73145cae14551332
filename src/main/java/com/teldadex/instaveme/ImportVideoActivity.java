/*
 * Lets the user bring a video into the app in one of two ways: paste a page URL, or pick a file
 * with the system content picker. A pasted URL is matched against three site validators and
 * downloaded by a background task. A picked file is copied into a temporary file. Three buttons
 * open a video site's app, or its website if the app is missing, so the user can find a link. Both
 * import paths end in validateMimeType, which checks the file's video and audio tracks against the
 * supported lists, and only a passing file's path is handed to TrimVideoActivity.
 */
package com.teldadex.instaveme;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldadex.instaveme.audio.AudioUtils;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.net.video.VideoDownloadResult;
import com.teldadex.instaveme.net.video.instagram.InstagramUtils;
import com.teldadex.instaveme.net.video.instagram.InstagramVideoDownloadParameters;
import com.teldadex.instaveme.net.video.instagram.InstagramVideoDownloadTask;
import com.teldadex.instaveme.net.video.vine.VineUtils;
import com.teldadex.instaveme.net.video.vine.VineVideoDownloadParameters;
import com.teldadex.instaveme.net.video.vine.VineVideoDownloadTask;
import com.teldadex.instaveme.net.video.worldstar.WorldStarUtils;
import com.teldadex.instaveme.net.video.worldstar.WorldStarVideoDownloadParameters;
import com.teldadex.instaveme.net.video.worldstar.WorldStarVideoDownloadTask;
import com.teldadex.instaveme.overlay.ImportVideoOverlayActivity;
import com.teldadex.instaveme.video.VideoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImportVideoActivity extends BaseActivity
	implements ProgressTask.OnTaskCompletedListener<VideoDownloadResult> 
{	
	private static final String TAG = "ImportVideoActivity";
	
	// this is first launch setting key
	private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchImport";
	
	// code supplied to onActivityResult when processing import from gallery
	private static final int SELECT_VIDEO_RESULT = 1;
	
	// identifies the name of the output video file
	private static final String DOWNLOAD_VIDEO_FILE_PATH = "download.mp4";
	
	// supported video codecs
	private static final String[] SUPPORTED_VIDEO_TYPES =
	{
			"video/3gpp",
			"video/avc",
			"video/mp4v-es",
			"video/x-vnd.on2.vp8",
			"video/x-vnd.on2.vp9",
	};
	
	// supported audio codecs
	static final String[] SUPPORTED_AUDIO_TYPES =
	{
			"audio/3gpp",
			"audio/amr-wb",
			"audio/aac",
			"audio/aacp",
			"audio/mp4a",
			"audio/mp4",
			"audio/mp4a-latm",
			"audio/x-aac",
	};
	
	/**
	 * MIME pattern given to the picker so it lists video content of any subtype.
	 */
	private static final String VIDEO_FILE_TYPE = "video/*";
	
	/**
	 * Each package name below is probed with checkAppIsInstalled and launched if present; the
	 * matching site URL is the fallback opened through a view intent.
	 */
	private static final String VINE_PACKAGE_NAME = "co.vine.android";
	private static final String VINE_SITE_URL_STRING = "https://vine.co";
	
	private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
	private static final String INSTAGRAM_SITE_URL_STRING = "http://instagram.com";
	
	private static final String WORLDSTAR_PACKAGE_NAME = "com.pt.wshhp";
	private static final String WORLDSTAR_SITE_URL_STRING = "http://www.worldstarhiphop.com";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_import_video);
        
        // keep the url field centered while empty, align it top left once text is entered
        
        final EditText urlEditText = (EditText)this.findViewById(R.id.textView_video_url);
        urlEditText.setGravity(Gravity.CENTER);
        
        urlEditText.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Checked on every edit, so deleting the last character puts the field back to
                // centered.
                if (s.length() > 0) 
                {
                	urlEditText.setGravity(Gravity.TOP | Gravity.LEFT);
                }
                else 
                {
                	urlEditText.setGravity(Gravity.CENTER);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
	
	@Override
    protected void onStart() 
	{	
		// display the import video overlay only the first time
		// the user opens the import video screen
		
		boolean isFirstLaunch = this.getSettingsBoolean(FIRST_LAUNCH_KEY, true);
		if (isFirstLaunch)
		{
			Log.i(TAG, "this is the first time the import video screen has been shown, displaying help overlay");
			this.showOverlayActivity(ImportVideoOverlayActivity.class);
		}
		else
		{
			Log.d(TAG, "this is not the first time the import video screen has been shown, will not display the help overlay");
		}
		
		// Written after the read on every start, so any later onStart, including a return from
		// another screen, finds false and skips the overlay.
		this.setSettingsBoolean(FIRST_LAUNCH_KEY, false);
		
		super.onStart();
	}
	
	/**
	 * Opens the installed app if the package is found, else the site; the two handlers below
	 * follow the same pattern with their own package and URL.
	 */
	public void onLaunchVine(View view)
	{
		Log.i(TAG, "user has tapped 'Vine' button, will attempt to launch vine app");

		boolean isVineInstalled = this.checkAppIsInstalled(VINE_PACKAGE_NAME);

		if (isVineInstalled)
		{
			Log.i(TAG, "vine app was found, launching app: " + VINE_PACKAGE_NAME);

			this.launchExternalApp(VINE_PACKAGE_NAME);
		}
		else
		{
			Log.i(TAG, "vine app was not found, launching website: " + VINE_SITE_URL_STRING);

			this.launchWebsite(VINE_SITE_URL_STRING);
		}
	}

	public void onLaunchInstagram(View view)
	{
		Log.i(TAG, "user has tapped 'Instagram' button, will attempt to launch instagram app");

		boolean isInstagramInstalled = this.checkAppIsInstalled(INSTAGRAM_PACKAGE_NAME);

		if (isInstagramInstalled)
		{
			Log.i(TAG, "instagram app was found, launching app: " + INSTAGRAM_PACKAGE_NAME);

			this.launchExternalApp(INSTAGRAM_PACKAGE_NAME);
		}
		else
		{
			Log.i(TAG, "instagram app was not found, launching website: " + INSTAGRAM_SITE_URL_STRING);

			this.launchWebsite(INSTAGRAM_SITE_URL_STRING);
		}
	}

	public void onLaunchWorldstar(View view)
	{
		Log.i(TAG, "user has tapped 'Worldstar' button, will attempt to launch worldstar app");

		boolean isWorldStarInstalled = this.checkAppIsInstalled(WORLDSTAR_PACKAGE_NAME);

		if (isWorldStarInstalled)
		{
			Log.i(TAG, "worldstar app was found, launching app: " + WORLDSTAR_PACKAGE_NAME);

			this.launchExternalApp(WORLDSTAR_PACKAGE_NAME);
		}
		else
		{
			Log.i(TAG, "worldstar app was not found, launching website: " + WORLDSTAR_SITE_URL_STRING);

			this.launchWebsite(WORLDSTAR_SITE_URL_STRING);
		}
	}
	
	public void onImportVideoFromURL(View view)
	{
		Log.i(TAG, "user has tapped 'Import Video from URL' button, will attempt to download video");
		
		TextView urlEditText = (TextView)this.findViewById(R.id.textView_video_url);
		String urlString = urlEditText.getText().toString();

		// The validators are tried in this order and the first one that accepts the text picks the
		// downloader, so a string accepted by more than one goes to the earliest; text rejected by
		// all three gets the invalid-URL dialog.
		if (InstagramUtils.isValidURLString(urlString))
		{
			Log.i(TAG, String.format("user supplied a valid Instagram URL: %s", urlString));

			this.downloadInstagramVideoFromURL(urlString);
		}
		else if (VineUtils.isValidURLString(urlString))
		{
			Log.i(TAG, String.format("user supplied a valid Vine URL: %s", urlString));

			this.downloadVineVideoFromURL(urlString);
		}
		else if (WorldStarUtils.isValidURLString(urlString))
		{
			Log.i(TAG, String.format("user supplied a valid World Star Hip Hop URL: %s", urlString));

			this.downloadWorldStarVideoFromURL(urlString);
		}
		else 
		{
			Log.i(TAG, String.format("user supplied an invalid video URL: %s", urlString));
			
			this.showAlertDialog(
					R.string.title_dialog_invalid_url, 
					R.string.message_dialog_invalid_url);	
		}
	}
	
	public void onChooseVideoFromGallery(View view)
	{
		Log.i(TAG, "user has tapped 'Choose Video from Gallery' button, will show the gallery");

		// CATEGORY_OPENABLE limits choices to content that can be opened as a stream, which
		// onActivityResult relies on when it calls openInputStream.
		Intent videoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		videoPickerIntent.setType(VIDEO_FILE_TYPE);
		videoPickerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		videoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

		this.startActivityForResult(videoPickerIntent, SELECT_VIDEO_RESULT);
	}
	
	private void downloadInstagramVideoFromURL(String urlString)
	{
		// Every import, from any site or from the gallery, uses this same temporary file name.
		final File videoFile = FileUtils.getTemporaryFile(this, DOWNLOAD_VIDEO_FILE_PATH);
		
		InstagramVideoDownloadParameters params = new InstagramVideoDownloadParameters(urlString, videoFile.getPath());
		
		// The task runs asynchronously with this activity as its listener, so the result arrives
		// later in onTaskCompleted; the two methods below do the same with their own parameter and
		// task types.
		InstagramVideoDownloadTask task = new InstagramVideoDownloadTask(this);
		task.setOnTaskCompletedListener(this);
		task.execute(params);
	}
	
	private void downloadVineVideoFromURL(String urlString)
	{
		final File videoFile = FileUtils.getTemporaryFile(this, DOWNLOAD_VIDEO_FILE_PATH);
		
		VineVideoDownloadParameters params = new VineVideoDownloadParameters(urlString, videoFile.getPath());

		VineVideoDownloadTask task = new VineVideoDownloadTask(this);
		task.setOnTaskCompletedListener(this);
		task.execute(params);
	}
	
	private void downloadWorldStarVideoFromURL(String urlString)
	{
		final File videoFile = FileUtils.getTemporaryFile(this, DOWNLOAD_VIDEO_FILE_PATH);
		
		WorldStarVideoDownloadParameters params = new WorldStarVideoDownloadParameters(urlString, videoFile.getPath());

		WorldStarVideoDownloadTask task = new WorldStarVideoDownloadTask(this);
		task.setOnTaskCompletedListener(this);
		task.execute(params);
	}

	@Override
	public void onTaskCompleted(VideoDownloadResult result, boolean wasCancelled, Throwable error) 
	{
		// Checked first, so a cancelled task is only logged even if it also carries an error or
		// result; with no cancellation, no error and a null result nothing happens at all.
		if (wasCancelled)
		{
			Log.i(TAG, "video download was cancelled");
		}
		else if (error != null)
		{
			String errorTitle = this.getString(R.string.title_dialog_video_not_available);
			String errorMessage = error.getLocalizedMessage();
			
			// The error text is parsed as HTML, so markup in the message is rendered in the dialog
			// rather than shown literally; an error with no message shows the title alone.
			Spanned htmlErrorMessage = Html.fromHtml(errorMessage == null ? "" : errorMessage);
			
			this.showAlertDialog(errorTitle, htmlErrorMessage);
		}
		else if (result != null)
		{
			Log.i(TAG, "video download was successful");

			// Only a file whose tracks pass validation reaches the trim screen; validateMimeType
			// shows its own dialog on failure, so this branch only logs.
			boolean mimeTypeSupported = this.validateMimeType(result.getVideoFilePath());
			if (mimeTypeSupported)
			{
				Log.i(TAG, "video has supported audio/video codecs, will show trim video screen");

				this.startTrimVideoActivity(result.getVideoFilePath());
			}
			else
			{
				Log.w(TAG, "video has unsupported audio/video codec!");
			}
		}
	}
	
	private void startTrimVideoActivity(String videoFilePath)
	{
		Log.i(TAG, "starting trim video activity");
		
		Intent intent = new Intent(this, TrimVideoActivity.class);
		// Only the path is passed; the video itself stays in the temporary file.
		intent.putExtra("videoFilePath", videoFilePath);
		this.startActivity(intent);
	}
	
	/**
	 * Returns true only when both the video and audio track types are in their supported lists.
	 * When both fail, the video check wins, so the user sees a single dialog naming the video
	 * codec. If a check throws, any flag not yet set stays false, so the error dialog is followed
	 * by an unsupported-video dialog and false is returned.
	 */
	private boolean validateMimeType(String videoFilePath)
	{
		boolean videoTypeSupported = false;
		boolean audioTypeSupported = false;
		
		try
		{
			videoTypeSupported = VideoUtils.isMimeTypeSupported(videoFilePath, SUPPORTED_VIDEO_TYPES);
			audioTypeSupported = AudioUtils.isMimeTypeSupported(videoFilePath, SUPPORTED_AUDIO_TYPES);
		}
		catch (Exception ex)
		{
			Log.e(TAG, String.valueOf(ex.getMessage()));
			
			String title = this.getString(R.string.title_dialog_error_occurred);
			this.showAlertDialog(title, ex.getLocalizedMessage());
		}
		
		if (!videoTypeSupported) 
		{
			this.showAlertDialog(
					R.string.title_dialog_unsupported_video, 
					R.string.message_dialog_unsupported_video_video);
		}
		else if (!audioTypeSupported)
		{
			this.showAlertDialog(
					R.string.title_dialog_unsupported_video, 
					R.string.message_dialog_unsupported_video_audio);
		}
		
		return audioTypeSupported && videoTypeSupported;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any non-OK result, such as the user backing out of the picker, ends here without a
		// dialog.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		
		// copy the selected video into a temporary file the application can work with
		
		Uri uri = data.getData();
		// A null URI leaves the method without any feedback to the user.
		if (uri != null)
		{
			String videoPath = uri.toString();
			
			Log.i(TAG, String.format("user selected video at path: %s, will copy to external storage", videoPath));

			InputStream inputStream = null;
			OutputStream outputStream = null;

			try
			{	
				// FileOutputStream truncates an existing file, so a previous import at this name
				// is replaced by the new copy.
				final File videoFile = FileUtils.getTemporaryFile(this, DOWNLOAD_VIDEO_FILE_PATH);
				
				inputStream = this.getContentResolver().openInputStream(uri);
				outputStream = new FileOutputStream(videoFile.getPath());
				
				FileUtils.copyStream(inputStream, outputStream, FileUtils.COPY_BUFFER_SIZE);
				
				// Flushed before the file is validated, because validation reopens it by path
				// rather than reading from this stream.
				outputStream.flush();

				Log.i(TAG, String.format("copied to %s successfully", videoFile.getPath()));

				boolean mimeTypeSupported = this.validateMimeType(videoFile.getPath());
				if (mimeTypeSupported)
				{
					Log.i(TAG, "video has supported audio/video codecs, will show trim video screen");

					this.startTrimVideoActivity(videoFile.getPath());
				}
				else
				{
					Log.w(TAG, "video has unsupported audio/video codec!");
				}
			}
			catch (Exception ex)
			{
				// Any failure in opening, copying or validating shows the exception's message
				// under the generic error title; the streams are still closed in the finally
				// block.
				Log.e(TAG, String.valueOf(ex.getMessage()));
				
				String title = this.getString(R.string.title_dialog_error_occurred);
				this.showAlertDialog(title, ex.getLocalizedMessage());
			}
			finally
			{
				// Each stream is closed in its own try and close failures are ignored, so a
				// failure closing the input cannot stop the output from being closed.
				if (inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}

				if (outputStream != null)
				{
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}	
			}
		}
	}

	private boolean checkAppIsInstalled(String packageName)
	{
		PackageManager pm = this.getPackageManager();

		boolean app_installed;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed, the
			// only case mapped to false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;

			Log.d(TAG, "package not found: " + packageName);
		}

		return app_installed;
	}

	private void launchExternalApp(String packageName)
	{
		// Asks the package manager for the package's launcher entry intent, which starts the app
		// as if opened from the home screen.
		Intent appIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);

		this.startActivity(appIntent);
	}

	private void launchWebsite(String url)
	{
		// ACTION_VIEW on a web URI lets the system choose a browser or an app registered for the
		// link.
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(url));

		this.startActivity(webIntent);
	}
}
