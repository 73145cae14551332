// Stands in for the phone's gallery, the MediaStore provider (authority "media"): insert keeps the
// row and gives its Uri; openFile opens the file named by the row's DATA column.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class Gallery extends ContentProvider {

  private final List<ContentValues> rows = new ArrayList<>();

  /** Puts a new, empty gallery on the phone. */
  public static Gallery install() {
    return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    rows.add(new ContentValues(values));
    return ContentUris.withAppendedId(uri, rows.size());
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    long id = ContentUris.parseId(uri);
    if (id < 1 || id > rows.size()) {
      throw new FileNotFoundException(uri.toString());
    }
    File file = new File(rows.get((int) id - 1).getAsString(MediaStore.MediaColumns.DATA));
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Gives null for every query, unlike the phone's MediaStore, which returns a Cursor over its
    // rows.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
