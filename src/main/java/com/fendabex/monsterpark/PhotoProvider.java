/*
 * Read-only ContentProvider that serves JPEG files from a "photos" folder in the app's files
 * directory. Every operation resolves its URI through file(), openFile opens it with the caller's
 * mode, query returns one metadata row, and all write operations throw.
 */
package com.fendabex.monsterpark;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Access to captured photos stored in the app's private files directory. */
public final class PhotoProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Accepts only a single-segment URI named capture_ plus lowercase letters or digits plus .jpg,
    // so the name cannot hold slashes or dots that leave the photos folder; anything else throws
    // FileNotFoundException.
    if (name == null || !name.matches("capture_[a-z0-9]+\\.jpg")
        || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException("Unknown photo");
    }
    return new File(new File(getContext().getFilesDir(), "photos"), name);
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // The mode string is parsed by parseMode, and a missing file makes open throw
    // FileNotFoundException.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override public Cursor query(Uri uri, String[] columns, String selection,
                                String[] selectionArgs, String sortOrder) {
    try {
      File photo = file(uri);
      if (columns == null) {
        // When no columns are requested, the cursor has the two standard openable columns, name
        // and size.
        columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      }
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] values = new Object[columns.length];
      for (int index = 0; index < columns.length; ++index) {
        // Unknown columns get null; File.length returns 0 when the file does not exist.
        values[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? photo.getName()
            : columns[index].equals(OpenableColumns.SIZE) ? Long.valueOf(photo.length()) : null;
      }
      cursor.addRow(values);
      return cursor;
    } catch (FileNotFoundException ignored) {
      // Names that fail validation yield a null cursor rather than an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    // Photos cannot be inserted, deleted or updated through this provider.
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  @Override public int update(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
