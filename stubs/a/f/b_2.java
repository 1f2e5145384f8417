package a.f;

/**
 * Stand-in for the Room runtime's EntityInsertionAdapter (obfuscated name kept): binds an entity
 * to the insert statement and runs it.
 *
 * @param <T> entity type
 */
public abstract class b_2<T> extends k {
    public b_2(g database) {
        super(database);
    }

    protected abstract void bind(a.g.a.f statement, T entity);

    public final void insert(T entity) {
        insertAndReturnId(entity);
    }

    /**
     * @return the new row id
     */
    public final long insertAndReturnId(T entity) {
        final a.g.a.f statement = acquire();
        try {
            bind(statement, entity);
            return statement.c();
        } finally {
            release(statement);
        }
    }
}
