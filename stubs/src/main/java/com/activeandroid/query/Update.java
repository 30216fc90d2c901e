// Stand-in for ActiveAndroid's query.Update (com.activeandroid, not served by Maven Central):
// "UPDATE" of a model's table; set(clause, args) gives the Set clause.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String clause, Object... args) {
        return new Set(mType, clause, args);
    }
}
