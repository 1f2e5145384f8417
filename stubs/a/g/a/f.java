package a.g.a;

/**
 * Stand-in for the SQLite support library's SupportSQLiteStatement (obfuscated name kept).
 */
public interface f extends d {
    /**
     * Runs an UPDATE or DELETE.
     *
     * @return the number of rows changed
     */
    int b();

    /**
     * Runs an INSERT.
     *
     * @return the new row's id, or -1 when nothing was inserted
     */
    long c();
}
