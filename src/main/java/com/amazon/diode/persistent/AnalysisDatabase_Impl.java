package com.amazon.diode.persistent;

import a.f.e;
import a.f.g;
import a.f.h;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AnalysisDatabase_Impl extends AnalysisDatabase {
    /**
     * volatile lets the unsynchronised read in analysisDao() see a fully built instance.
     */
    public volatile AnalysisDao _analysisDao;

    @Override
    public a.g.a.c createOpenHelper(a.f.a_2 configuration) {
        final h _openCallback = new h(configuration, new h.a_2(1) {
            @Override
            public void createAllTables(a.g.a.b_2 db) {
                final a.g.a.g.a_2 _db = (a.g.a.g.a_2) db;
                // Inference may name Analysis before that table exists, because SQLite checks
                // foreign keys only when rows change. The analysisId index serves lookups by
                // analysis and cascade deletes.
                _db.a.execSQL("CREATE TABLE IF NOT EXISTS `Inference` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `analysisId` TEXT NOT NULL, `code` TEXT NOT NULL, `metadata` TEXT NOT NULL, `severity` TEXT NOT NULL, FOREIGN KEY(`analysisId`) REFERENCES `Analysis`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.a.execSQL("CREATE INDEX IF NOT EXISTS `index_Inference_analysisId` ON `Inference` (`analysisId`)");
                _db.a.execSQL("CREATE TABLE IF NOT EXISTS `Analysis` (`_id` TEXT NOT NULL, `startTime` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                _db.a.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash literal must stay identical to the first hash passed to the open
                // callback. Any change to the schema has to update both.
                _db.a.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e05f57194626f4f5db4732b3ee0bae6b')");
            }

            @Override
            public void dropAllTables(a.g.a.b_2 db) {
                final a.g.a.g.a_2 _db = (a.g.a.g.a_2) db;
                // Inference is dropped before its parent table Analysis.
                _db.a.execSQL("DROP TABLE IF EXISTS `Inference`");
                _db.a.execSQL("DROP TABLE IF EXISTS `Analysis`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        ((g.a_2) mCallbacks.get(_i)).b();
                    }
                }
            }

            @Override
            public void onCreate(a.g.a.b_2 db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        ((g.a_2) mCallbacks.get(_i)).a();
                    }
                }
            }

            @Override
            public void onOpen(a.g.a.b_2 db) {
                mDatabase = db;
                final a.g.a.g.a_2 _db = (a.g.a.g.a_2) db;
                _db.a.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        ((g.a_2) mCallbacks.get(_i)).c();
                    }
                }
            }

            @Override
            public void onPreMigrate(a.g.a.b_2 db) {
                final a.g.a.g.a_2 _db = (a.g.a.g.a_2) db;
                List<String> _diTables = new ArrayList<String>();
                // Trigger names are copied out first and the cursor is closed before any DROP
                // runs. Only triggers starting with "room_fts_content_sync_" are dropped.
                Cursor _cursor = _db.a("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (_cursor.moveToNext()) {
                        _diTables.add(_cursor.getString(0));
                    }
                } finally {
                    _cursor.close();
                }
                for (String _diTable : _diTables) {
                    if (_diTable.startsWith("room_fts_content_sync_")) {
                        _db.a.execSQL("DROP TRIGGER IF EXISTS " + _diTable);
                    }
                }
            }

            // Each table's expected columns, foreign keys and indices are compared with the live
            // schema. The first mismatch returns false with both descriptions, and true needs both
            // tables to match.
            @Override
            public h.b_2 onValidateSchema(a.g.a.b_2 db) {
                final HashMap<String, a.f.n.b_2.a_2> _columnsInference = new HashMap<String, a.f.n.b_2.a_2>(5);
                _columnsInference.put("_id", new a.f.n.b_2.a_2("_id", "INTEGER", true, 1, null, 1));
                _columnsInference.put("analysisId", new a.f.n.b_2.a_2("analysisId", "TEXT", true, 0, null, 1));
                _columnsInference.put("code", new a.f.n.b_2.a_2("code", "TEXT", true, 0, null, 1));
                _columnsInference.put("metadata", new a.f.n.b_2.a_2("metadata", "TEXT", true, 0, null, 1));
                _columnsInference.put("severity", new a.f.n.b_2.a_2("severity", "TEXT", true, 0, null, 1));
                final HashSet<a.f.n.b_2.b_3> _foreignKeysInference = new HashSet<a.f.n.b_2.b_3>(1);
                _foreignKeysInference.add(new a.f.n.b_2.b_3("Analysis", "CASCADE", "NO ACTION", Arrays.asList("analysisId"), Arrays.asList("_id")));
                final HashSet<a.f.n.b_2.d> _indicesInference = new HashSet<a.f.n.b_2.d>(1);
                _indicesInference.add(new a.f.n.b_2.d("index_Inference_analysisId", false, Arrays.asList("analysisId")));
                final a.f.n.b_2 _infoInference = new a.f.n.b_2("Inference", _columnsInference, _foreignKeysInference, _indicesInference);
                final a.f.n.b_2 _existingInference = a.f.n.b_2.a(db, "Inference");
                if (!_infoInference.equals(_existingInference)) {
                    return new h.b_2(false, "Inference(com.amazon.diode.persistent.Inference).\n"
                            + " Expected:\n" + _infoInference + "\n"
                            + " Found:\n" + _existingInference);
                }
                final HashMap<String, a.f.n.b_2.a_2> _columnsAnalysis = new HashMap<String, a.f.n.b_2.a_2>(2);
                _columnsAnalysis.put("_id", new a.f.n.b_2.a_2("_id", "TEXT", true, 1, null, 1));
                _columnsAnalysis.put("startTime", new a.f.n.b_2.a_2("startTime", "INTEGER", true, 0, null, 1));
                final HashSet<a.f.n.b_2.b_3> _foreignKeysAnalysis = new HashSet<a.f.n.b_2.b_3>(0);
                final HashSet<a.f.n.b_2.d> _indicesAnalysis = new HashSet<a.f.n.b_2.d>(0);
                final a.f.n.b_2 _infoAnalysis = new a.f.n.b_2("Analysis", _columnsAnalysis, _foreignKeysAnalysis, _indicesAnalysis);
                final a.f.n.b_2 _existingAnalysis = a.f.n.b_2.a(db, "Analysis");
                if (!_infoAnalysis.equals(_existingAnalysis)) {
                    return new h.b_2(false, "Analysis(com.amazon.diode.persistent.Analysis).\n"
                            + " Expected:\n" + _infoAnalysis + "\n"
                            + " Found:\n" + _existingAnalysis);
                }
                return new h.b_2(true, null);
            }

            @Override
            public void onPostMigrate(a.g.a.b_2 db) {
            }
        }, "e05f57194626f4f5db4732b3ee0bae6b", "5655f5f33790e23dff4c3464083c8405");
        // A null context stops the helper from being built at all.
        final Context _context = configuration.b;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final a.g.a.c.b_2 _sqliteConfig = new a.g.a.c.b_2(_context, configuration.c, _openCallback);
        final a.g.a.c _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public e createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow or view tables exist, so only the two base tables are tracked.
        return new e(this, _shadowTablesMap, _viewTables, "Inference","Analysis");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final a.g.a.b_2 _db = super.getOpenHelper().a();
        // foreign_keys cannot be changed inside a transaction, so before LOLLIPOP it is switched
        // off ahead of beginTransaction. From LOLLIPOP on, defer_foreign_keys is set inside the
        // transaction instead, and it ends with the transaction.
        final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                ((a.g.a.g.a_2)_db).a.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                ((a.g.a.g.a_2)_db).a.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            ((a.g.a.g.a_2)_db).a.execSQL("DELETE FROM `Inference`");
            ((a.g.a.g.a_2)_db).a.execSQL("DELETE FROM `Analysis`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block turns foreign keys back on and checkpoints the WAL even if a
            // delete failed. VACUUM is skipped when the b() check is true.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                ((a.g.a.g.a_2)_db).a.execSQL("PRAGMA foreign_keys = TRUE");
            }
            ((a.g.a.g.a_2)_db).a("PRAGMA wal_checkpoint(FULL)").close();
            if (!((a.g.a.g.a_2)_db).b()) {
                ((a.g.a.g.a_2)_db).a.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AnalysisDao analysisDao() {
        // Double-checked locking means at most one AnalysisDao_Impl is ever created per database
        // instance.
        if (_analysisDao != null) {
            return _analysisDao;
        } else {
            synchronized(this) {
                if(_analysisDao == null) {
                    _analysisDao = new AnalysisDao_Impl(this);
                }
                return _analysisDao;
            }
        }
    }
}
