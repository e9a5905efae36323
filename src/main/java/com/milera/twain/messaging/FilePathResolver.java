package com.milera.twain.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path (MediaStore DATA) of a picked image, one lookup per SDK range as MainActivity chooses.
 * A "file" URI gives its own path.
 */
public final class FilePathResolver {

	private static final String[] PROJECTION = { MediaStore.Images.Media.DATA };

	private FilePathResolver() {
	}

	/** Below Honeycomb: a ContentResolver query of the URI. */
	public static String getPathFromResolver(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		return readPath(context.getContentResolver().query(uri, PROJECTION, null, null, null));
	}

	/** Honeycomb up to KitKat: a CursorLoader query of the URI. */
	public static String getPathFromLoader(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		return readPath(new CursorLoader(context, uri, PROJECTION, null, null, null).loadInBackground());
	}

	/**
	 * KitKat and later: a document id such as "image:123" is looked up in MediaStore by _id. A URI
	 * that is not a document (file or plain content URI) goes to getPathFromResolver.
	 */
	public static String getPathFromDocumentUri(Context context, Uri uri) {
		if (!DocumentsContract.isDocumentUri(context, uri))
			return getPathFromResolver(context, uri);
		String documentId = DocumentsContract.getDocumentId(uri);
		String id = documentId.substring(documentId.indexOf(':') + 1);
		return readPath(context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				PROJECTION, MediaStore.Images.Media._ID + "=?", new String[] { id }, null));
	}

	/** DATA of the first row, or null; closes the cursor. */
	private static String readPath(Cursor cursor) {
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}
}
