/*
 * Stores and queries analyses and their inferences in the Room database passed to the constructor.
 * The constructor prepares two insert adapters and two reusable delete statements. Each write
 * method wraps its one statement in a database transaction that is marked successful only after
 * the statement completes, so an insert or delete that throws is rolled back. Reads return a raw
 * Cursor over the inference table, and deleteByIds builds its SQL on each call because the number
 * of placeholders follows the array length.
 */
package com.amazon.diode.persistent;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AnalysisDao_Impl implements AnalysisDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<Inference> __insertionAdapterOfInference;

    public final EntityInsertionAdapter<Analysis> __insertionAdapterOfAnalysis;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAnalysesOlderThan;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAnalysis;

    public AnalysisDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Insert adapter for Inference rows: nullif(?, 0) turns an _id of 0 into NULL so SQLite's
        // AUTOINCREMENT picks the key. A new Inference with _id 0 gets the next free id, while a
        // nonzero _id is stored as given; OR ABORT makes a duplicate key throw.
        this.__insertionAdapterOfInference = new EntityInsertionAdapter<Inference>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Inference` (`_id`,`analysisId`,`code`,`metadata`,`severity`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Inference value) {
                stmt.bindLong(1, value._id);
                if (value.analysisId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.analysisId);
                }
                if (value.code == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.code);
                }

                if (value.metadata == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.metadata);
                }
                if (value.severity == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.severity);
                }
            }
        };
        // Analysis keys are strings supplied by the caller, so inserting an _id that is already
        // present aborts with a constraint error instead of replacing the row.
        this.__insertionAdapterOfAnalysis = new EntityInsertionAdapter<Analysis>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Analysis` (`_id`,`startTime`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Analysis value) {
                if (value._id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value._id);
                }
                stmt.bindLong(2, value.startTime);
            }
        };
        // Shared statements are compiled once and handed out by acquire, and each use must release
        // them so the next call can reuse them.
        this.__preparedStmtOfDeleteAnalysesOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE from analysis WHERE startTime < ?";
                return query;
            }
        };
        this.__preparedStmtOfDeleteAnalysis = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM analysis WHERE _id = ?";
                return query;
            }
        };
    }

    @Override
    public Cursor getInferencesByAnalysisId(final String analysisId) {
        final String _sql = "SELECT * FROM inference WHERE analysisId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (analysisId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, analysisId);
        }
        final Cursor _cursor = __db.query(_statement);
        return _cursor;
    }

    @Override
    public long insert(final Inference inference) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfInference.insertAndReturnId(inference);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteByIds(final int[] ids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM inference WHERE _id IN (");
        final int _inputSize = ids.length;
        // one comma-separated placeholder per id
        for (int _i = 0; _i < _inputSize; _i++) {
            _stringBuilder.append("?");
            if (_i < _inputSize - 1) {
                _stringBuilder.append(",");
            }
        }
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled on every call rather than shared, because the SQL text depends on how many ids
        // are given.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : ids) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final Analysis analysis) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAnalysis.insert(analysis);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAnalysesOlderThan(final long startTime) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAnalysesOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, startTime);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // Releasing in finally returns the shared statement for reuse even when the delete
            // throws.
            __preparedStmtOfDeleteAnalysesOlderThan.release(_stmt);
        }
    }

    @Override
    public int deleteAnalysis(final String id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAnalysis.acquire();
        int _argIndex = 1;
        if (id == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, id);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAnalysis.release(_stmt);
        }
    }
}
