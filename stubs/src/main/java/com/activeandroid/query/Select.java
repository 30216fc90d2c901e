// Stand-in for ActiveAndroid's query.Select (com.activeandroid, not served by Maven Central):
// "SELECT *" over a model's table; from(Class) starts the From clause.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
