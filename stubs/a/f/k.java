package a.f;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Room runtime's SharedSQLiteStatement (obfuscated name kept): one compiled
 * statement reused by one caller at a time; a second caller meanwhile gets a fresh one.
 */
public abstract class k {
    private final g database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile a.g.a.f shared;

    public k(g database) {
        this.database = database;
    }

    protected abstract String createQuery();

    public a.g.a.f acquire() {
        database.assertNotMainThread();
        if (!inUse.compareAndSet(false, true)) {
            return database.compileStatement(createQuery());
        }
        if (shared == null) {
            shared = database.compileStatement(createQuery());
        }
        return shared;
    }

    public void release(a.g.a.f statement) {
        if (statement == shared) {
            inUse.set(false);
        }
    }
}
