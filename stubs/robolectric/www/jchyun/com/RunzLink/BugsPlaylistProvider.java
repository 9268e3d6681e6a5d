/*
 * Stand-in for the Bugs music player's playlist provider (content://com.tortara.android.bugs.provider):
 * query() answers with the projection asked for, from the rows given to insert(). register() also
 * installs the Bugs package in Robolectric's package manager.
 */
package www.jchyun.com.RunzLink;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class BugsPlaylistProvider extends ContentProvider {
	public static final String AUTHORITY = "com.tortara.android.bugs.provider";
	public static final Uri PLAYLIST = Uri.parse("content://" + AUTHORITY + "/playlist");
	public static final String PACKAGE = "com.tortara.android.bugs";

	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	public static void register(Context context) {
		Robolectric.setupContentProvider(BugsPlaylistProvider.class, AUTHORITY);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
