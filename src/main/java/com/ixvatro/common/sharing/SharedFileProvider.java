package com.ixvatro.common.sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files of the app's external files directory, read only, to the apps they are shared
 * with. From API 24 on a file:// URI must not leave the app, and the receiving app could not
 * read the app's directory anyway; a content URI of this provider with a read grant can be read
 * by it. The manifest declares it not exported and with grantUriPermissions under the authority
 * "<package name>.sharedfiles"; a send intent's EXTRA_STREAM gets the read grant when it starts.
 */
public class SharedFileProvider extends ContentProvider {

	private static final String AUTHORITY_SUFFIX = ".sharedfiles";

	/**
	 * The content URI of a file in the app's external files directory: its path below that
	 * directory.
	 */
	public static Uri getUriForFile(Context context, File file) {
		String root = context.getExternalFilesDir(null).getAbsolutePath();
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + AUTHORITY_SUFFIX)
				.path(file.getAbsolutePath().substring(root.length())).build();
	}

	private File getFile(Uri uri) {
		return new File(getContext().getExternalFilesDir(null), uri.getPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Name and size of the file, which mail and chat apps ask for to label an attachment.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Shared files are read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Shared files are read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Shared files are read only");
	}
}
