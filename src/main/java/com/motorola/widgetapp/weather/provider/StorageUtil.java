package com.motorola.widgetapp.weather.provider;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

public class StorageUtil
{
    private static final String ACTION_DEVICE_STORAGE_FULL = "com.motorola.blur.service.blur.Actions.DEVICE_STORAGE_FULL";
    private static final String TAG = StorageUtil.class.getSimpleName();

    // sends a broadcast that device storage is full.
    public static final void sendStorageFullIntent(Context context) {
        Intent intent = new Intent(ACTION_DEVICE_STORAGE_FULL);
        context.sendBroadcast(intent);
    }

    /**
     * Ends the transaction only if one is open; a null database or no open transaction does
     * nothing.
     */
    public static void endTransaction(SQLiteDatabase db, Context ctx) {
        try {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (SQLiteFullException e) {
            //cant recover from this run time exception. but lets make sure
            //we send out intent that storage is full.
            Log.e(TAG, "Storage is full.");
            // The broadcast goes out before the retry and rethrow, so listeners learn storage is
            // full even though the caller still gets the exception.
            sendStorageFullIntent(ctx);
            try {
                db.endTransaction();
            } catch (SQLiteException ex) {}
            throw e;
          }
      }
}
