/*
 * Room implementation of the analysis database. createOpenHelper supplies the schema callbacks
 * that Room runs when the file is opened: it creates the tables on first use, checks the stored
 * layout against the expected one, and enables foreign keys on every open so that deleting an
 * analysis cascades to its inferences. The invalidation tracker watches the same two tables.
 * clearAllTables empties both tables, children before parents, and analysisDao lazily builds one
 * DAO bound to this database.
 */
package com.amazon.diode.persistent;

import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AnalysisDatabase_Impl extends AnalysisDatabase {
    /**
     * volatile so that a DAO assigned inside the lock is seen fully built by threads that read the
     * field without locking.
     */
    public volatile AnalysisDao _analysisDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash after the delegate is the value createAllTables writes
        // into room_master_table, and RoomOpenHelper compares the two on open to tell whether the
        // stored schema is the one this code expects.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Each Inference belongs to an Analysis through analysisId, and ON DELETE CASCADE
                // removes inferences together with their analysis; the index below speeds up
                // lookups by analysisId.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Inference` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `analysisId` TEXT NOT NULL, `code` TEXT NOT NULL, `metadata` TEXT NOT NULL, `severity` TEXT NOT NULL, FOREIGN KEY(`analysisId`) REFERENCES `Analysis`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Inference_analysisId` ON `Inference` (`analysisId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Analysis` (`_id` TEXT NOT NULL, `startTime` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Keeps a single row with a fixed id, replacing any earlier one, so later opens
                // can read the stored identity hash back.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e05f57194626f4f5db4732b3ee0bae6b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the child table before its parent, then notifies each registered callback
                // that data was lost through a destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `Inference`");
                _db.execSQL("DROP TABLE IF EXISTS `Analysis`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                // SQLite leaves foreign key enforcement off for each new connection, so it is
                // turned on at every open; without it the cascade from Analysis to Inference would
                // not fire.
                _db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i ++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Collects every trigger name and closes the cursor before any DROP runs, so no
                // statement executes while the query is still being read. Only triggers carrying
                // Room's FTS content sync prefix are then dropped.
                List<String> _diTables = new ArrayList<String>();
                Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (_cursor.moveToNext()) {
                        _diTables.add(_cursor.getString(0));
                    }
                } finally {
                    _cursor.close();
                }
                for (String _diTable : _diTables) {
                    if (_diTable.startsWith("room_fts_content_sync_")) {
                        _db.execSQL("DROP TRIGGER IF EXISTS " + _diTable);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected description of each table and compares it with what
                // TableInfo.read finds in the file. The first mismatch, checking Inference before
                // Analysis, returns a failed result whose message shows both layouts; otherwise
                // the result is valid. Column entries give name, type, not-null flag and primary
                // key position, which is 1 for _id and 0 for the other columns.
                final HashMap<String, TableInfo.Column> _columnsInference = new HashMap<String, TableInfo.Column>(5);
                _columnsInference.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsInference.put("analysisId", new TableInfo.Column("analysisId", "TEXT", true, 0, null, 1));
                _columnsInference.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, 1));
                _columnsInference.put("metadata", new TableInfo.Column("metadata", "TEXT", true, 0, null, 1));
                _columnsInference.put("severity", new TableInfo.Column("severity", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysInference = new HashSet<TableInfo.ForeignKey>(1);
                // Expects analysisId to reference Analysis._id with CASCADE on delete and NO
                // ACTION on update, matching the CREATE TABLE text.
                _foreignKeysInference.add(new TableInfo.ForeignKey("Analysis", "CASCADE", "NO ACTION", Arrays.asList("analysisId"), Arrays.asList("_id")));
                final HashSet<TableInfo.Index> _indicesInference = new HashSet<TableInfo.Index>(1);
                _indicesInference.add(new TableInfo.Index("index_Inference_analysisId", false, Arrays.asList("analysisId")));
                final TableInfo _infoInference = new TableInfo("Inference", _columnsInference, _foreignKeysInference, _indicesInference);
                final TableInfo _existingInference = TableInfo.read(_db, "Inference");
                if (!_infoInference.equals(_existingInference)) {
                    return new RoomOpenHelper.ValidationResult(false, "Inference(com.amazon.diode.persistent.Inference).\n"
                            + " Expected:\n" + _infoInference + "\n"
                            + " Found:\n" + _existingInference);
                }
                final HashMap<String, TableInfo.Column> _columnsAnalysis = new HashMap<String, TableInfo.Column>(2);
                _columnsAnalysis.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                _columnsAnalysis.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAnalysis = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAnalysis = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAnalysis = new TableInfo("Analysis", _columnsAnalysis, _foreignKeysAnalysis, _indicesAnalysis);
                final TableInfo _existingAnalysis = TableInfo.read(_db, "Analysis");
                if (!_infoAnalysis.equals(_existingAnalysis)) {
                    return new RoomOpenHelper.ValidationResult(false, "Analysis(com.amazon.diode.persistent.Analysis).\n"
                            + " Expected:\n" + _infoAnalysis + "\n"
                            + " Found:\n" + _existingAnalysis);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "e05f57194626f4f5db4732b3ee0bae6b", "5655f5f33790e23dff4c3464083c8405");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // With no shadow tables or views declared, both maps stay empty and only the two entity
        // tables are tracked for change notifications.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Inference","Analysis");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Children go first so that no Inference is left pointing at a removed Analysis.
            _db.execSQL("DELETE FROM `Inference`");
            _db.execSQL("DELETE FROM `Analysis`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block turns foreign keys back on and checkpoints the WAL even if a
            // delete failed. VACUUM is skipped while a transaction is still open.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // Only the checkpoint's side effect is needed, so the returned cursor is closed at
            // once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AnalysisDao analysisDao() {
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
