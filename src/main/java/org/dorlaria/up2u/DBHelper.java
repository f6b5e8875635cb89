/*
 * Creates the two SQLite tables that PageProvider reads and writes: one row per item (name,
 * amount, unit), and the card fields. Table names come from PageProvider and column names from
 * ProviderContract.
 */
package org.dorlaria.up2u;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind PageProvider: the items and the card data of the last card read.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "pages";
    /**
     * A higher number makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    private static final int DATABASE_VERSION = 1;

    DBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Item numbers are assigned by SQLite, so rows inserted in order get rising ITEMNUM
        // values.
        db.execSQL("CREATE TABLE " + PageProvider.TABLE_NAME_ITEMS + " ("
                + ProviderContract.ITEMNUM + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ProviderContract.ITEMNAME + " TEXT,"
                + ProviderContract.ITEMAMOUNT + " INTEGER,"
                + ProviderContract.ITEMUNIT + " TEXT);");
        // Card fields are all INTEGER columns with their own autoincrement _ID.
        db.execSQL("CREATE TABLE " + PageProvider.TABLE_NAME_CARDS + " ("
                + ProviderContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ProviderContract.CARDID + " INTEGER,"
                + ProviderContract.IUSERID + " INTEGER,"
                + ProviderContract.PIN + " INTEGER,"
                + ProviderContract.VALUE + " INTEGER,"
                + ProviderContract.TRANSACTIONNUMBER + " INTEGER,"
                + ProviderContract.VOUCHERTOPUPNUMBER + " INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and everything stored in them, then builds them again
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + PageProvider.TABLE_NAME_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + PageProvider.TABLE_NAME_CARDS);
        onCreate(db);
    }
}
