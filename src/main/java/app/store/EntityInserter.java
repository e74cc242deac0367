/*
 * Binds one entity through the subclass's bind into the statement from a(), runs F() on it, and
 * hands the statement to f() even if either throws.
 */
package app.store;

import androidx.room.h_2;

import app.store.d_2;

import w0.f_2;

public abstract class EntityInserter<T> extends d_2 {
    public EntityInserter(h_2 database) {
        super(database);
    }

    protected abstract void bind(f_2 statement, T entity);

    public final void insert(T entity) {
        f_2 stmt = a();
        try {
            bind(stmt, entity);
            stmt.F();
        } finally {
            f(stmt);
        }
    }


}
