// Stand-in for ActiveAndroid's query.From (com.activeandroid, not served by Maven Central): the
// FROM/WHERE/ORDER BY/LIMIT part of a Select or Delete. The where() values are bound as
// parameters. execute() returns the selected rows as models, or runs the delete and returns null.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mSelect;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean select) {
        mType = type;
        mSelect = select;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = args != null ? args : new Object[0];
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    private String toSql(TableInfo info) {
        StringBuilder sb = new StringBuilder(mSelect ? "SELECT * FROM " : "DELETE FROM ")
                .append(info.getTableName());
        if (mWhere != null && mWhere.length() > 0) {
            sb.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sb.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sb.append(" LIMIT ").append(mLimit);
        }
        return sb.toString();
    }

    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(mType);
        if (!mSelect) {
            Object[] args = new Object[mWhereArgs.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = TableInfo.toSqlArg(mWhereArgs[i]);
            }
            ActiveAndroid.getDatabase().execSQL(toSql(info), args);
            return null;
        }
        String[] args = new String[mWhereArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = TableInfo.toSqlArg(mWhereArgs[i]);
            args[i] = arg != null ? arg.toString() : null;
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(toSql(info), args);
        try {
            while (cursor.moveToNext()) {
                T model = info.fromCursor(cursor);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (mSelect) {
            limit(1);
        }
        List<T> result = execute();
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }
}
