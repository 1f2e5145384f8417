package a.f;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the Room runtime's DatabaseConfiguration (obfuscated name kept): what the database
 * is built from. Only the open helper factory, context, name and callbacks are used; journal mode,
 * executors, migration and pre-packaged database settings are accepted and not applied.
 */
public class a_2 {
    /**
     * Makes the open helper.
     */
    public final a.g.a.c.c_2 a;

    /**
     * Context the database file lives in.
     */
    public final Context b;

    /**
     * Database file name.
     */
    public final String c;

    /**
     * Callbacks told of database events; may be null.
     */
    public final List<g.a_2> callbacks;

    public a_2(Context context, String name, a.g.a.c.c_2 sqliteOpenHelperFactory,
               g.c migrationContainer, List<g.a_2> callbacks, boolean allowMainThreadQueries,
               g.b_2 journalMode, Executor queryExecutor, Executor transactionExecutor,
               boolean multiInstanceInvalidation, boolean requireMigration,
               boolean allowDestructiveMigrationOnDowngrade, Set<Integer> migrationNotRequiredFrom,
               String copyFromAssetPath, File copyFromFile) {
        this.a = sqliteOpenHelperFactory;
        this.b = context;
        this.c = name;
        this.callbacks = callbacks;
    }
}
