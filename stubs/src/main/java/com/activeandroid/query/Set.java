// Stand-in for ActiveAndroid's query.Set (com.activeandroid, not served by Maven Central): the
// SET and WHERE parts of an Update; execute() runs it with every value bound as a parameter.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final Object[] mSetArgs;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];

    Set(Class<? extends Model> type, String clause, Object[] args) {
        mType = type;
        mSet = clause;
        mSetArgs = args != null ? args : new Object[0];
    }

    public Set where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = args != null ? args : new Object[0];
        return this;
    }

    public void execute() {
        TableInfo info = TableInfo.get(mType);
        String sql = "UPDATE " + info.getTableName() + " SET " + mSet
                + (mWhere != null && mWhere.length() > 0 ? " WHERE " + mWhere : "");
        Object[] args = new Object[mSetArgs.length + mWhereArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = i < mSetArgs.length ? mSetArgs[i] : mWhereArgs[i - mSetArgs.length];
            args[i] = TableInfo.toSqlArg(arg);
        }
        ActiveAndroid.getDatabase().execSQL(sql, args);
    }
}
