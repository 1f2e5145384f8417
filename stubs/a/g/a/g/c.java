package a.g.a.g;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the SQLite support library's FrameworkSQLiteOpenHelper (obfuscated name kept): an
 * {@link SQLiteOpenHelper} that hands creation and opening to the configured callback. As in
 * {@link SQLiteOpenHelper}, creation runs inside a transaction and opening outside one. No
 * migrations exist, so an older schema version on disk is refused.
 */
public class c implements a.g.a.c {
    private final SQLiteOpenHelper helper;
    private a.g.a.g.a_2 wrapper;

    public c(final a.g.a.c.b_2 configuration) {
        final a.g.a.c.a_2 callback = configuration.callback;
        helper = new SQLiteOpenHelper(configuration.context, configuration.name, null,
                callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                throw new IllegalStateException("No migration exists to bring schema version "
                        + oldVersion + " on disk to version " + newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(wrap(db));
            }
        };
    }

    @Override
    public a.g.a.b_2 a() {
        return wrap(helper.getWritableDatabase());
    }

    /**
     * Gives one wrapper per database object.
     */
    private synchronized a.g.a.g.a_2 wrap(SQLiteDatabase db) {
        if (wrapper == null || wrapper.a != db) {
            wrapper = new a.g.a.g.a_2(db);
        }
        return wrapper;
    }
}
