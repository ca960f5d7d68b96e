/*
 * A read-only content provider that serves files from the app's cache folder by name, so another
 * app can read an exported KMZ through a content URI. uriFor builds the URI that openFile later
 * resolves. The other provider operations return null or 0 and change nothing.
 */
package services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Lets the app that a KMZ file is shared with read it from the cache folder. */
public class KmzProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.agtek.smartplan.kmz";
    public static final String KMZ_TYPE = "application/vnd.google-earth.kmz";

    public static Uri uriFor(File file)
    {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Taking the name of the last segment drops any folder parts, so the path always points
        // directly inside the cache folder.
        File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
        // The mode asked for is ignored and the file is always opened read-only; a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        return KMZ_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
