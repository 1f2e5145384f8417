package a.g.a.g;

import android.database.sqlite.SQLiteStatement;

/**
 * Stand-in for the SQLite support library's FrameworkSQLiteStatement (obfuscated name kept):
 * wraps an {@link SQLiteStatement}.
 */
public class f implements a.g.a.f {
    private final SQLiteStatement statement;

    public f(SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public void a(int index) {
        statement.bindNull(index);
    }

    @Override
    public void a(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public void a(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public int b() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long c() {
        return statement.executeInsert();
    }
}
