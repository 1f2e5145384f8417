package a.g.a.g;

/**
 * Stand-in for the SQLite support library's FrameworkSQLiteOpenHelperFactory (obfuscated name
 * kept): makes open helpers backed by {@code android.database.sqlite}.
 */
public final class d implements a.g.a.c.c_2 {
    public d() {
    }

    @Override
    public a.g.a.c a(a.g.a.c.b_2 configuration) {
        return new c(configuration);
    }
}
