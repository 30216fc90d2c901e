// Stand-in for ActiveAndroid's Model (com.activeandroid, not served by Maven Central): a row of
// its class's @Table, keyed by the Long column "Id". save() inserts a new row or updates its own.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null || db.update(info.getTableName(), values,
                TableInfo.ID_COLUMN + "=?", new String[] {String.valueOf(mId)}) == 0) {
            if (mId != null) {
                values.put(TableInfo.ID_COLUMN, mId);
            }
            mId = db.insertOrThrow(info.getTableName(), null, values);
        }
        return mId;
    }
}
