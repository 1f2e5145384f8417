package a.g.a;

/**
 * Stand-in for the SQLite support library's SupportSQLiteProgram (obfuscated name kept): binds
 * the arguments of a compiled statement, positions counting from 1.
 */
public interface d {
    /**
     * Binds NULL.
     */
    void a(int index);

    /**
     * Binds an integer.
     */
    void a(int index, long value);

    /**
     * Binds text.
     */
    void a(int index, String value);
}
