/*
 * Serves two tables of a DBHelper database, item_table and card_table, chosen by URI path through
 * uriMatcher codes 1 and 2. query, insert, delete and update each map the URI to a table name,
 * throw IllegalArgumentException for any other URI, then run the matching SQLiteDatabase call. The
 * three write methods notify content observers after the change. dbHelper is set in onCreate and
 * used by every other method.
 */
package org.dorlaria.up2u;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PageProvider extends ContentProvider {
    DBHelper dbHelper;

    static final String TABLE_NAME_ITEMS = "item_table";
    static final String TABLE_NAME_CARDS = "card_table";

    /**
     * Code 1 is item_table and code 2 is card_table. Any other path gives NO_MATCH, which each
     * switch sends to its default case.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        uriMatcher.addURI(ProviderContract.AUTHORITY, TABLE_NAME_ITEMS, 1);
        uriMatcher.addURI(ProviderContract.AUTHORITY, TABLE_NAME_CARDS, 2);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Reads also use the writable database handle.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String TABLE_NAME = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                TABLE_NAME = TABLE_NAME_ITEMS;
                break;
            case 2:
                TABLE_NAME = TABLE_NAME_CARDS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No grouping is applied, and the caller's projection, selection and sort order pass
        // through as given.
        return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String mime;
        // Both table URIs hold many rows, so they get the dir type; any other URI gets the item type.
        if (uriMatcher.match(uri) != UriMatcher.NO_MATCH) {
            mime = "vnd.android.cursor.dir/PageProvider.data.text";
        } else {
            mime = "vnd.android.cursor.item/PageProvider.data.text";
        }
        return mime;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String TABLE_NAME = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                TABLE_NAME = TABLE_NAME_ITEMS;
                break;
            case 2:
                TABLE_NAME = TABLE_NAME_CARDS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // db.insert returns -1 on failure. The returned URI then ends in "/-1" and observers are
        // still notified.
        long id = db.insert(TABLE_NAME, null, values);
        // The database stays open: it is shared with other callers' queries and open cursors.

        Uri mUri = ContentUris.withAppendedId(uri, id);

        Log.d("PageProvider", mUri.toString());
        // Observers are notified on the new row's URI, not the table URI.
        getContext().getContentResolver().notifyChange(mUri, null);
        return mUri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String TABLE_NAME = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                TABLE_NAME = TABLE_NAME_ITEMS;
                break;
            case 2:
                TABLE_NAME = TABLE_NAME_CARDS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // db.delete returns the number of rows removed, not a row id. That count is returned,
        // and the change is notified on the table URI itself.
        long id = db.delete(TABLE_NAME, selection, selectionArgs);

        // Here mUri only feeds the log line. Deleting 3 rows from card_table logs
        // ".../card_table/3".
        Uri mUri = ContentUris.withAppendedId(uri, id);

        Log.d("PageProvider", mUri.toString());
        getContext().getContentResolver().notifyChange(uri, null);
        return (int)id;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String TABLE_NAME = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                TABLE_NAME = TABLE_NAME_ITEMS;
                break;
            case 2:
                TABLE_NAME = TABLE_NAME_CARDS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // db.update returns the number of rows changed. That count is the result, and it is also
        // the number appended to the logged URI.
        long id = db.update(TABLE_NAME, values, selection, selectionArgs);

        Uri mUri = ContentUris.withAppendedId(uri, id);

        Log.d("PageProvider", mUri.toString());
        getContext().getContentResolver().notifyChange(uri, null);
        return (int)id;
    }
}
