// Stand-in for ActiveAndroid's query.Delete (com.activeandroid, not served by Maven Central):
// "DELETE" from a model's table; from(Class) starts the From clause, execute() runs it.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
