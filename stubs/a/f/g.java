package a.f;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stand-in for the Room runtime's RoomDatabase (obfuscated name kept): runs transactions, queries
 * and statements on the {@code android.database.sqlite} database of the open helper that the
 * generated subclass builds. Change observation is not provided (nothing observes tables).
 */
public abstract class g {
    /**
     * Callbacks from the configuration, told of creation, destructive migration and opening.
     */
    protected List<a_2> mCallbacks;

    /**
     * The open database, set by the generated open callback.
     */
    protected volatile a.g.a.b_2 mDatabase;

    private a.g.a.c openHelper;

    public g() {
    }

    /**
     * Builds the open helper; the database itself is opened on first use.
     */
    public void init(a.f.a_2 configuration) {
        openHelper = createOpenHelper(configuration);
        mCallbacks = configuration.callbacks;
    }

    protected abstract a.g.a.c createOpenHelper(a.f.a_2 configuration);

    protected abstract e createInvalidationTracker();

    public abstract void clearAllTables();

    /**
     * Starts change tracking on a newly opened database; there is no tracking to start.
     */
    protected void internalInitInvalidationTracker(a.g.a.b_2 db) {
    }

    /**
     * Main-thread use is allowed (the host calls providers on the main thread).
     */
    public void assertNotMainThread() {
    }

    /**
     * Coroutine transactions do not exist here, so there is nothing to check.
     */
    public void assertNotSuspendingTransaction() {
    }

    public a.g.a.c getOpenHelper() {
        return openHelper;
    }

    public void beginTransaction() {
        assertNotMainThread();
        database().beginTransaction();
    }

    public void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public void endTransaction() {
        database().endTransaction();
    }

    /**
     * Runs a query, binding its arguments (NULL included) on the compiled program.
     */
    public Cursor query(final i query) {
        assertNotMainThread();
        return database().rawQueryWithFactory((db, driver, editTable, program) -> {
            query.bindTo(program);
            return new SQLiteCursor(driver, editTable, program);
        }, query.sql, null, null);
    }

    public a.g.a.f compileStatement(String sql) {
        assertNotMainThread();
        assertNotSuspendingTransaction();
        return new a.g.a.g.f(database().compileStatement(sql));
    }

    private SQLiteDatabase database() {
        return ((a.g.a.g.a_2) openHelper.a()).a;
    }

    /**
     * Told of database events; each method does nothing unless overridden.
     */
    public abstract static class a_2 {
        /**
         * The database was created.
         */
        public void a() {
        }

        /**
         * The database was dropped and recreated.
         */
        public void b() {
        }

        /**
         * The database was opened.
         */
        public void c() {
        }
    }

    /**
     * Journal mode of the database file.
     */
    public enum b_2 {
        AUTOMATIC,
        TRUNCATE,
        WRITE_AHEAD_LOGGING;

        /**
         * Resolves {@link #AUTOMATIC}: write-ahead logging unless the device is low on memory.
         */
        public b_2 a(Context context) {
            if (this != AUTOMATIC) {
                return this;
            }
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && !manager.isLowRamDevice()) {
                return WRITE_AHEAD_LOGGING;
            }
            return TRUNCATE;
        }
    }

    /**
     * Migrations between schema versions; the project ships one version and so has none.
     */
    public static class c {
        public c() {
        }
    }
}
