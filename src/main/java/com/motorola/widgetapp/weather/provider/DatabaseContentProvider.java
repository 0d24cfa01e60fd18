/*
 * Puts a single SQLite database behind the ContentProvider interface and leaves the table layout
 * and each operation to a subclass. onCreate opens the database once through an inner
 * SQLiteOpenHelper, whose create and upgrade callbacks call bootstrapDatabase and upgradeDatabase.
 * Queries pass straight through. Insert, update and delete each run their *Internal method inside
 * a transaction that is marked successful only when that method returns normally, and
 * StorageUtil.endTransaction closes the transaction in every case.
 */
package com.motorola.widgetapp.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider over one SQLite database. The subclass creates the tables in bootstrapDatabase
 * and does the work in the *Internal methods; every write runs in a transaction that
 * StorageUtil.endTransaction ends.
 */
public abstract class DatabaseContentProvider extends ContentProvider {

    private final String mDbName;
    private final int mDbVersion;

    /**
     * Set in onCreate and shared by every call, including the subclass's *Internal methods. Before
     * onCreate it is still null.
     */
    protected SQLiteDatabase mDb;

    public DatabaseContentProvider(String dbName, int dbVersion) {
        mDbName = dbName;
        mDbVersion = dbVersion;
    }

    @Override
    public boolean onCreate() {
        // getWritableDatabase first runs the helper's onCreate or onUpgrade when the stored
        // version differs from mDbVersion, so the schema is ready before the provider returns
        // true.
        mDb = new DatabaseHelper(getContext()).getWritableDatabase();
        return true;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, mDbName, null, mDbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            bootstrapDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When the subclass reports that it can't migrate from oldVersion, bootstrapDatabase
            // runs on the existing database instead. Whether old tables get dropped is left to
            // that method.
            if (!upgradeDatabase(db, oldVersion, newVersion)) {
                bootstrapDatabase(db);
            }
        }
    }

    public abstract void bootstrapDatabase(SQLiteDatabase db);

    protected abstract boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract Cursor queryInternal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    protected abstract Uri insertInternal(Uri uri, ContentValues values);

    protected abstract int updateInternal(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Reads run outside any transaction, unlike the three write methods below.
        return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDb.beginTransaction();
        try {
            Uri result = insertInternal(uri, values);
            // Reached only when insertInternal returned without throwing. An exception skips this
            // line, so the finally block ends a transaction that was never marked successful, and
            // SQLite rolls it back. The same holds for update and delete.
            mDb.setTransactionSuccessful();
            return result;
        } finally {
            StorageUtil.endTransaction(mDb, getContext());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mDb.beginTransaction();
        try {
            int count = updateInternal(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
            return count;
        } finally {
            StorageUtil.endTransaction(mDb, getContext());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mDb.beginTransaction();
        try {
            int count = deleteInternal(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
            return count;
        } finally {
            StorageUtil.endTransaction(mDb, getContext());
        }
    }
}
