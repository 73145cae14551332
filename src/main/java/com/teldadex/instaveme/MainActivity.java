package com.teldadex.instaveme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teldadex.instaveme.data.Veme;
import com.teldadex.instaveme.data.VemeAdapter;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.overlay.MainOverlayActivity;
import com.teldadex.instaveme.repository.VemeRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Vemes main screen.
 */
public final class MainActivity extends BaseActivity
    implements
      AdapterView.OnItemClickListener,
      AdapterView.OnItemLongClickListener,
      VemeAdapter.OnItemSharedListener {

  /**
   * Used for log entries.
   */
  private static final String TAG = "MainActivity";

  /**
   * The name of the setting saved in the application shared preferences.
   */
  private static final String FIRST_LAUNCH_KEY = "IsFirstLaunchMain";

  /**
   * List view of the vemes.
   */
  private ListView listView;

  /**
   * Message displayed to the user when the list of vemes is empty.
   */
  private TextView emptyTextView;

  /**
   * The veme repository.
   */
  private VemeRepository vemeRepository;

  /**
   * List of vemes - used by the adapter, do not interact directly with this list.
   */
  private ArrayList<Veme> vemes;

  /**
   * The adapter that is loaded into the list view to display the vemes.
   */
  private VemeAdapter adapter;

  /**
   * Menu item index for "Save Veme to Gallery".
   */
  private static final int LONG_PRESS_SAVE_VEME = 0;

  /**
   * Menu item index for "Share Veme".
   */
  private static final int LONG_PRESS_SHARE_VEME = 1;

  /**
   * Menu item index for "Delete Veme".
   */
  private static final int LONG_PRESS_DELETE_VEME = 2;

  /**
   * The name of the public folder where the saved vemes live - this
   * is where we will copy the vemes if saving to the photo gallery
   * or sharing.
   */
  private static final String VEMES_BUCKET_NAME = "Vemes";

  /**
   * The default social message that will be added to the message when sharing content.
   */
  private static final String VEMES_DEFAULT_SHARE_TEXT =
          "Check out this veme I made with Instaveme!";

  /**
   * Initializes the main screen.
   *
   * @param savedInstanceState the saved instance state.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // get a reference to the list box where the vemes will be listed, and the empty message
    // that is displayed when there are no vemes.
    listView = (ListView) findViewById(R.id.listView_vemes);
    emptyTextView = (TextView) findViewById(R.id.textView_empty_list);

    // initialize the adapter that is used by the list to show the vemes information
    vemes = new ArrayList<>();
    adapter = new VemeAdapter(this, vemes);
    adapter.setOnItemSharedListener(this);

    // get the path where the repository is located
    File vemeRepositoryRoot = FileUtils.getStorageFile(this, VemeRepository.VEMES_ROOT_DIRECTORY);

    // create a veme repository save manager
    vemeRepository = new VemeRepository(vemeRepositoryRoot.getPath());

    // set up the list view
    listView.setEmptyView(emptyTextView);
    // sortByDateDescending returns the adapter itself, so the same sorted adapter is attached to
    // the list view.
    listView.setAdapter(adapter.sortByDateDescending());
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
  }

  /**
   * Performs some operations when the activity is initializing.
   */
  @Override
  protected void onStart() {

    // check if this is the first time we display this screen. If so, we will
    // show the overlay to give the user instructions on how to use the app.
    // we only want to do this the first time the user uses the app, so
    // we are going to save this flag in the application shared preferences.
    final boolean isFirstLaunch = getSettingsBoolean(FIRST_LAUNCH_KEY, true);
    // The flag defaults to true when never saved, so the overlay shows on the very first start
    // only; it is written false right after, whichever branch runs.
    if (isFirstLaunch) {
      Log.i(TAG, "this is the first time the main screen has been shown, displaying help overlay");
      showOverlayActivity(MainOverlayActivity.class);
    } else {
      Log.i(TAG, "this is not the first time the main screen has been shown, will not display the help overlay");
    }

    // save the current value of this flag
    setSettingsBoolean(FIRST_LAUNCH_KEY, false);

    // execute code in the base class
    super.onStart();
  }

  /**
   * Updates the UI to reflect the list of vemes.
   */
  @Override
  protected void onResume() {
    // Refreshing on every resume picks up vemes created or changed in other screens, such as
    // import or preview.
    refreshVemes();
    super.onResume();
  }

  /**
   * Initializes the options menu.
   *
   * @param menu the menu object.
   * @return true if the menu is shown, false if not.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Called when an option menu option is selected.
   *
   * @param item the selected menu option
   * @return true if the menu option was able to be handled, false otherwise.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = true;
    final int id = item.getItemId();
    if (id == R.id.action_new_veme) {
      Log.i(TAG, "user has tapped 'New Veme' button, will show import video screen");
      startImportVideoActivity();
    } else if (id == R.id.action_settings) {
      Log.i(TAG, "user has tapped 'Settings' button, will show settings creen");
      startSettingsActivity();
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Starts the import video activity.
   */
  private void startImportVideoActivity() {
    Log.i(TAG, "starting import video activity");
    final Intent importVideoIntent = new Intent(this, ImportVideoActivity.class);
    startActivity(importVideoIntent);
  }

  /**
   * Called when the user taps on a veme.
   *
   * @param adapterView the [ListView] object.
   * @param view        the clicked view.
   * @param position    the veme index.
   * @param id          the underlying row id.
   */
  @Override
  public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
    // position indexes the shared vemes list that backs the adapter, so it matches the displayed
    // row only while the adapter keeps that list in sync.
    final Veme veme = vemes.get(position);
    Log.i(TAG, String.format("user tapped on veme #%d (%s, %s), will show preview", position, veme.getTopCaption(), veme.getBottomCaption()));
    startPreviewVemeActivity(veme.getFullFilePath(), veme.getTopCaption(), veme.getBottomCaption());
  }

  /**
   * Called when the user long-presses a veme.
   *
   * @param adapterView the [ListView] object.
   * @param view        the clicked view.
   * @param position    the veme index.
   * @param id          the underlying row id.
   * @return true if the long press is handled, false if not.
   */
  @Override
  public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
    final Veme veme = vemes.get(position);
    Log.i(TAG, String.format("user long-pressed on veme #%d (%s, %s), will show veme options", position, veme.getTopCaption(), veme.getBottomCaption()));
    showVemeOptions(veme);
    return true;
  }

  /**
   * Called when the user taps the "Share" button on a veme thumbnail.
   *
   * @param adapter  the adapter holding the veme.
   * @param view     the clicked view.
   * @param position the veme index.
   * @param id       the underlying row id.
   */
  @Override
  public void onItemShared(final ArrayAdapter<?> adapter, final View view, final int position, final long id) {
    final Veme veme = vemes.get(position);
    Log.i(TAG, String.format("user clicked 'share' on veme #%d (%s, %s), will show veme options", position, veme.getTopCaption(), veme.getBottomCaption()));
    showVemeOptions(veme);
  }

  /**
   * Show a veme on the preview screen.
   *
   * @param videoFilePath the path to the video file.
   * @param topCaption the top caption.
   * @param bottomCaption the bottom caption.
   */
  private void startPreviewVemeActivity(final String videoFilePath, final String topCaption, final String bottomCaption) {
    Log.i(TAG, "starting preview veme activity");
    final Intent previewIntent = new Intent(this, PreviewVemeActivity.class);
    previewIntent.putExtra("videoFilePath", videoFilePath);
    previewIntent.putExtra("topCaption", topCaption);
    previewIntent.putExtra("bottomCaption", bottomCaption);
    // canSave is false because vemes listed here are already stored in the repository.
    previewIntent.putExtra("canSave", false);
    startActivity(previewIntent);
  }

  /**
   * Start app settings activity.
   */
  private void startSettingsActivity() {
    Log.i(TAG, "starting settings activity");
    final Intent settingsIntent = new Intent(this, SettingsActivity.class);
    startActivity(settingsIntent);
  }

  /**
   * Show the veme options in an alert dialog so that the user can decide what to do with
   * the selected veme.
   *
   * @param selectedVeme the selected veme.
   */
  private void showVemeOptions(final Veme selectedVeme) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(selectedVeme.getFullCaption());
    final DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int optionIndex) {
        // These indices must match the order of entries in R.array.array_veme_options, since the
        // dialog reports only the tapped position.
        if (optionIndex == LONG_PRESS_SAVE_VEME) {
          Log.i(TAG, "user has selected 'Save Veme to Gallery', will save to local album");
          saveVemeToGallery(selectedVeme);
        } else if (optionIndex == LONG_PRESS_SHARE_VEME) {
          Log.i(TAG, "user has selected 'Share Veme', will show share options");
          shareVeme(selectedVeme);
        } else if (optionIndex == LONG_PRESS_DELETE_VEME) {
          Log.i(TAG, "user has selected 'Delete Veme', will delete veme");
          // The list is reloaded from the repository after deletion rather than removing the
          // single item from the adapter.
          vemeRepository.delete(selectedVeme);
          refreshVemes();
        }
      }
    };
    builder.setItems(R.array.array_veme_options, itemClickListener);
    builder.show();
  }

  /**
   * Saves the selected veme to the phone gallery.
   *
   * @param selectedVeme the selected veme.
   */
  private void saveVemeToGallery(final Veme selectedVeme) {
    final ContentResolver contentResolver = getContentResolver();

    // we will need to know the mime type in order to tell android media scanner
    // what type of file we are trying to save
    final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    metadataRetriever.setDataSource(selectedVeme.getFullFilePath());
    // The MIME type is read from the source file itself so the gallery record matches the actual
    // container format; the retriever is released right after the read.
    final String mimeType = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
    try { metadataRetriever.release(); } catch (final IOException e) { }

    // determine the name of the output file in the public movies folder
    final File saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    final File saveFolder = new File(saveDirectory, VEMES_BUCKET_NAME);
    // mkdirs is called every time; an already existing folder is fine, and its return value is not
    // checked.
    saveFolder.mkdirs();
    final File outputFile = new File(saveFolder, selectedVeme.getVemeId() + ".mp4");

    // this values object will be used to create a record in the phone gallery using
    // android's media catalog service
    final ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Video.VideoColumns.TITLE, selectedVeme.getFullCaption());
    values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, VEMES_BUCKET_NAME);
    values.put(MediaStore.Video.Media.DATA, outputFile.getPath());

    // this will create the actual record in the phone's gallery, and give us a handle to
    // the URI that we will use to copy the file
    final Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

    // if we were able to get a URI, it means that the gallery is now containing a new
    // record that points to the output file (which may not exist yet)
    if (uri == null) {
      Log.w(TAG, "URI is null, has veme already been saved?");
    } else {
      Log.i(TAG, String.format("saving video to %s (%s)", uri.toString(), outputFile.getPath()));

      // show something on the screen while we save...
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setTitle(R.string.title_dialog_save_veme);
      progressDialog.setMessage(getString(R.string.message_dialog_saving_veme_to_gallery));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();

      InputStream videoInput = null;
      OutputStream videoOutput = null;
      try {
        // this is where we copy the actual video bytes from the source file in
        // the repository to the destination file in the photo gallery folder
        videoInput = new FileInputStream(selectedVeme.getFullFilePath());
        // The bytes are written through the content resolver stream for the new gallery record,
        // not through a FileOutputStream on outputFile, so the record and the written file stay
        // tied to the same URI.
        videoOutput = contentResolver.openOutputStream(uri);
        // Copies in 64 KiB (65536 byte) chunks on the calling thread; the progress dialog shown
        // above stays up until the finally block dismisses it after the copy completes or fails.
        FileUtils.copyStream(videoInput, videoOutput, FileUtils.COPY_BUFFER_SIZE);
        videoOutput.flush();

        // ask the media scanner to pick up the new video
        scanMediaFile(outputFile);

      } catch (final Exception ex) {
        Log.e(TAG, String.format("unable to save: %s", ex.getMessage()));
        // the gallery record would point at a missing or partial file
        contentResolver.delete(uri, null, null);
        final String titleText = getString(R.string.title_dialog_error_occurred);
        showAlertDialog(titleText, ex.getLocalizedMessage());
      } finally {
        // The dialog is dismissed before the streams are closed so it never outlives the save
        // attempt, whether the copy succeeded or threw.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        // Close failures are swallowed so that one failed close never skips closing the other
        // stream.
        if (videoInput != null) {
          try { videoInput.close(); } catch (final IOException e) { }
        }
        if (videoOutput != null) {
          try { videoOutput.close(); } catch (final IOException e) { }
        }
      }
    }
  }

  /**
   * Shares the selected veme by email, message, social media, etc...
   *
   * @param selectedVeme the selected veme.
   */
  private void shareVeme(final Veme selectedVeme) {
    try {
      // Copies the repository file to the public folder first, because the share target receives a
      // plain file URI and needs a path outside the app's own storage.
      final File shareFile = copyToPublicFolder(selectedVeme);
      final Uri shareUri = Uri.fromFile(shareFile);
      final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("video/*");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, VEMES_DEFAULT_SHARE_TEXT);
      shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, selectedVeme.getFullCaption());
      // "subject" and "sms_body" repeat EXTRA_SUBJECT and EXTRA_TEXT under the plain keys that
      // some messaging apps read instead.
      shareIntent.putExtra("subject", selectedVeme.getFullCaption());
      shareIntent.putExtra("sms_body", VEMES_DEFAULT_SHARE_TEXT);
      shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
      final String sharePromptTitle = getString(R.string.title_dialog_share_veme);
      startActivity(Intent.createChooser(shareIntent, sharePromptTitle));
    } catch (final Exception ex) {
      Log.e(TAG, String.format("unable to share: %s", ex.getMessage()));
      showAlertDialog(getString(R.string.title_dialog_error_occurred), ex.getLocalizedMessage());
    }
  }

  /**
   * Refresh the UI to display the updated list of vemes.
   */
  private void refreshVemes() {
    try {
      // vemeRepository is null only before onCreate has finished; in that case the list is left
      // unchanged but is still re-sorted and redrawn below.
      if (vemeRepository != null) {
        // Clearing before reloading keeps deleted vemes from lingering and prevents duplicates,
        // since refresh runs on every onResume and after each delete.
        adapter.clear();
        final Veme[] vemesArray = vemeRepository.getAll();
        for (final Veme veme : vemesArray) {
          // Each veme gets the repository root so that getFullFilePath, used by preview, save and
          // share, can resolve against it.
          veme.setRepositoryPath(vemeRepository.getRootDirectoryPath());
        }
        Log.i(TAG, String.format("refreshed vemes list, now showing %d items", vemesArray.length));
        adapter.addAll(vemesArray);
      }
      // Sorting must follow addAll, because positions from click callbacks index into the vemes
      // list in its sorted order.
      adapter.sortByDateDescending();
      adapter.notifyDataSetChanged();
    } catch (final Exception ex) {
      Log.e(TAG, String.format("unable to retrieve vemes: %s", ex.getMessage()));
      final String titleText = getString(R.string.title_dialog_error_occurred);
      showAlertDialog(titleText, ex.getLocalizedMessage());
    }
  }

  /**
   * Ask the media scanner to look at this output file.
   *
   * @param mediaFile the output media file.
   */
  private void scanMediaFile(final File mediaFile) {
    final Uri uri = Uri.fromFile(mediaFile);
    final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scanIntent.setData(uri);
    sendBroadcast(scanIntent);
  }

  /**
   * Copies the veme raw video source file from the repository to a public folder in the
   * photo gallery.
   *
   * @param selectedVeme the selected veme.
   * @return the copied file.
   */
  private File copyToPublicFolder(final Veme selectedVeme) throws IOException {
    // determine the name of the output file in the public movies folder
    final File saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    final File saveFolder = new File(saveDirectory, VEMES_BUCKET_NAME);
    saveFolder.mkdirs();
    final File outputFile = new File(saveFolder, selectedVeme.getVemeId() + ".mp4");

    // this is where we copy the actual video bytes from the source file in
    // the repository to the destination file in the public folder
    InputStream videoInput = null;
    OutputStream videoOutput = null;
    try {
      videoInput = new FileInputStream(selectedVeme.getFullFilePath());
      videoOutput = new FileOutputStream(outputFile);
      FileUtils.copyStream(videoInput, videoOutput, FileUtils.COPY_BUFFER_SIZE);
    } finally {
      if (videoInput != null) {
        try { videoInput.close(); } catch (final IOException e) { }
      }
      if (videoOutput != null) {
        try { videoOutput.close(); } catch (final IOException e) { }
      }
    }

    return outputFile;
  }
}
