// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): a small ORM over
// android.database.sqlite. initialize(Context) opens or creates the database "Application.db";
// each @Table model's table is created when its class is first used (TableInfo), so the app lists
// no models. The transaction calls go straight to that database.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    /**
     * The name is fixed here, whereas ActiveAndroid reads the database name from the manifest's
     * AA_DB_NAME meta-data and only falls back to this name.
     */
    static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        // A second call closes the open database and starts over, forgetting every table already
        // seen, whereas ActiveAndroid ignores a repeated initialize and keeps its first set-up.
        if (sHelper != null) {
            sHelper.close();
        }
        TableInfo.clear();
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sHelper.getWritableDatabase();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
