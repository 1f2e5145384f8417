package a.f;

/**
 * Stand-in for the Room runtime's RoomOpenHelper (obfuscated name kept): the open helper's
 * callback, which creates the tables of a new database through the generated delegate and lets
 * the delegate configure each opened one. The schema has a single version, so no migration or
 * schema validation is run.
 */
public class h extends a.g.a.c.a_2 {
    private final a_2 delegate;

    public h(a.f.a_2 configuration, a_2 delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        this.delegate = delegate;
    }

    @Override
    public void onCreate(a.g.a.b_2 db) {
        delegate.createAllTables(db);
        delegate.onCreate(db);
    }

    @Override
    public void onOpen(a.g.a.b_2 db) {
        delegate.onOpen(db);
    }

    /**
     * The generated schema code.
     */
    public abstract static class a_2 {
        /**
         * Schema version.
         */
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        public abstract void createAllTables(a.g.a.b_2 db);

        public abstract void dropAllTables(a.g.a.b_2 db);

        public abstract void onCreate(a.g.a.b_2 db);

        public abstract void onOpen(a.g.a.b_2 db);

        public abstract void onPreMigrate(a.g.a.b_2 db);

        public abstract void onPostMigrate(a.g.a.b_2 db);

        public abstract b_2 onValidateSchema(a.g.a.b_2 db);
    }

    /**
     * Outcome of a schema check: valid, or a text naming the expected and the found schema.
     */
    public static class b_2 {
        public final boolean isValid;
        public final String expectedFoundMsg;

        public b_2(boolean isValid, String expectedFoundMsg) {
            this.isValid = isValid;
            this.expectedFoundMsg = expectedFoundMsg;
        }
    }
}
