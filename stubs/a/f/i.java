package a.f;

import android.database.sqlite.SQLiteProgram;

/**
 * Stand-in for the Room runtime's RoomSQLiteQuery (obfuscated name kept): a query and its
 * arguments, bound when the query runs.
 */
public class i {
    final String sql;
    private final Object[] args;

    private i(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    /**
     * Makes a query with the given number of arguments, all NULL until bound.
     */
    public static i a(String sql, int argCount) {
        return new i(sql, argCount);
    }

    /**
     * Binds NULL at a position counting from 1.
     */
    public void a(int index) {
        args[index - 1] = null;
    }

    /**
     * Binds text at a position counting from 1.
     */
    public void a(int index, String value) {
        args[index - 1] = value;
    }

    void bindTo(SQLiteProgram program) {
        for (int index = 1; index <= args.length; index++) {
            if (args[index - 1] == null) {
                program.bindNull(index);
            } else {
                program.bindString(index, (String) args[index - 1]);
            }
        }
    }
}
