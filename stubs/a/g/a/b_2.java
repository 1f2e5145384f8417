package a.g.a;

/**
 * Stand-in for the SQLite support library's SupportSQLiteDatabase (obfuscated name kept).
 * Callers always cast it to the framework implementation {@link a.g.a.g.a_2}, which runs SQL on
 * {@code android.database.sqlite}; this type declares nothing of its own.
 */
public interface b_2 {
}
