package a.g.a;

import android.content.Context;

/**
 * Stand-in for the SQLite support library's SupportSQLiteOpenHelper (obfuscated name kept), with
 * its nested Callback ({@link a_2}), Configuration ({@link b_2}) and Factory ({@link c_2}).
 */
public interface c {
    /**
     * Opens the database for writing (creating it first if needed).
     *
     * @return the open database
     */
    a.g.a.b_2 a();

    /**
     * Told when the database is created or opened.
     */
    abstract class a_2 {
        /**
         * Schema version the database is opened at.
         */
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        /**
         * Called inside a transaction when the database file is new.
         */
        public abstract void onCreate(a.g.a.b_2 db);

        /**
         * Called outside any transaction each time the database is opened.
         */
        public abstract void onOpen(a.g.a.b_2 db);
    }

    /**
     * What to open: context, file name and the callback told of creation and opening.
     */
    class b_2 {
        public final Context context;
        public final String name;
        public final a_2 callback;

        public b_2(Context context, String name, a_2 callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    /**
     * Makes an open helper for a configuration.
     */
    interface c_2 {
        c a(b_2 configuration);
    }
}
