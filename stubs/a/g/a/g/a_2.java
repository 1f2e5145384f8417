package a.g.a.g;

import a.g.a.b_2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the SQLite support library's FrameworkSQLiteDatabase (obfuscated name kept): wraps
 * an {@link SQLiteDatabase}.
 */
public class a_2 implements b_2 {
    /**
     * The wrapped database.
     */
    public final SQLiteDatabase a;

    public a_2(SQLiteDatabase database) {
        a = database;
    }

    /**
     * Runs a query without arguments.
     */
    public Cursor a(String sql) {
        return a.rawQuery(sql, null);
    }

    /**
     * @return whether a transaction is open on this thread
     */
    public boolean b() {
        return a.inTransaction();
    }
}
