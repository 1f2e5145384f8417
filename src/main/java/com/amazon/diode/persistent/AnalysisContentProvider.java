/*
 * Serves a Room-backed store of analyses and their inferences through content URIs: the collection
 * URI for analyses, and analysis/<id> for one analysis's inferences. The static helpers build
 * these URIs and selection strings and call the ContentResolver, which routes back into query,
 * insert and delete here. Those methods match the URI, accept only the fixed selection forms the
 * helpers send, and call the AnalysisDao set up in onCreate. Insert and delete notify observers of
 * the URI after the DAO call succeeds. Updating rows and querying the whole collection throw.
 */
package com.amazon.diode.persistent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.room.Room;

import b.a.a.a.b.a.a.a_2;

import com.amazon.diode.model.AnalyzerRunStatus;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Content provider for managing access to the persistent store for analyses
 */
public class AnalysisContentProvider extends ContentProvider {
    public static final String TAG = AnalysisContentProvider.class.getName();

    public static final String AUTHORITY = AnalysisContentProvider.class.getName();

    public static final String DATABASE_NAME = "inferences";
    public static final String TABLE_ALL_ANALYSES = "analysis";
    /**
     * Both names are the same string, so one analysis is addressed as analysis/<id> under the
     * collection path.
     */
    public static final String TABLE_SINGLE_ANALYSIS = "analysis";

    public static final Uri URI_ANALYSES = Uri.parse(
            String.format("content://%s/%s", AUTHORITY, TABLE_ALL_ANALYSES));

    public static final int CODE_ALL_ANALYSES = 1;
    public static final int CODE_SINGLE_ANALYSIS = 2;

    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @SuppressWarnings("HardCodedStringLiteral")
    public static final String INFERENCE_CONTENT_VALUE = "inference";
    /**
     * Stays null until onCreate runs, and every DAO-backed path dereferences it.
     */
    public AnalysisDao analysisDao;

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_ALL_ANALYSES, CODE_ALL_ANALYSES);
        // The * pattern matches exactly one further segment, so analysis/abc gives
        // CODE_SINGLE_ANALYSIS while plain analysis gives CODE_ALL_ANALYSES.
        URI_MATCHER.addURI(AUTHORITY,
                String.format("%s/*", TABLE_SINGLE_ANALYSIS),
                CODE_SINGLE_ANALYSIS);
    }

    public static Uri insertAnalysis(Context context, String analysisId) {
        ContentValues values = new ContentValues();
        values.put(Analysis.ID_COLUMN, analysisId);
        // The provider's insert for the collection URI stamps the start time itself, so only the
        // id is sent.
        return context.getContentResolver().insert(URI_ANALYSES, values);
    }

    public static List<Pair<Integer, InferenceDetails>> queryInferences(Context context,
                                                                        String analysisId) {
        Uri analysisUri = getUriForAnalysis(analysisId);
        // The selection, arguments and sort order are all passed as null, because the provider's
        // inference query rejects any of them that is set.
        try (Cursor cursor = context.getContentResolver().query(analysisUri,
                null, null, null, null)) {
            if (cursor == null) {
                return Collections.emptyList();
            }
            List<Pair<Integer, InferenceDetails>> inferences = new ArrayList<>();
            while (cursor.moveToNext()) {
                InferenceDetails inference = inferenceFromCursor(cursor);
                // Each pair holds the inference row's _id, the key that deleteInferences later
                // takes as a string.
                int index = cursor.getInt(
                        cursor.getColumnIndexOrThrow("_id"));
                inferences.add(new Pair<>(index, inference));
            }
            return inferences;
        }
    }

    public static int deleteAnalysis(Context context, String analysisId) {
        // The selection must equal Analysis.BY_ID exactly, because the provider compares the
        // string rather than parsing it.
        return context.getContentResolver().delete(URI_ANALYSES,
                Analysis.BY_ID, new String[]{analysisId});
    }

    public static int deleteOldAnalyses(Context context, long startTime) {
        // For example, startTime 1000 sends OLDER_THAN with ["1000"], which the provider parses
        // back into a long before calling the DAO.
        return context.getContentResolver().delete(URI_ANALYSES,
                Analysis.OLDER_THAN, new String[]{String.valueOf(startTime)});
    }

    public static int deleteInferences(Context context,
                                       String analysisId,
                                       List<String> inferenceIndicesToDelete) {
        Uri analysisUri = getUriForAnalysis(analysisId);
        // Each id in the list becomes one selection argument; for example, ["3","7"] reaches the
        // provider as two arguments and is parsed into {3, 7}.
        return context.getContentResolver().delete(analysisUri,
                "WHERE _id IN (?)",
                inferenceIndicesToDelete.toArray(new String[0]));
    }

    /**
     * Room loads the generated implementation by name: AnalysisDatabase gives
     * AnalysisDatabase_Impl in the same package.
     */
    @Override
    public boolean onCreate() {
        Context context = Objects.requireNonNull(getContext());
        AnalysisDatabase database = Room.databaseBuilder(context, AnalysisDatabase.class, DATABASE_NAME).build();
        analysisDao = database.analysisDao();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case CODE_ALL_ANALYSES:
                throw new UnsupportedOperationException("Querying analyses is not supported");
            case CODE_SINGLE_ANALYSIS:
                // Only the analysis/<id> form can be read, and its cursor comes straight from the
                // DAO.
                return queryInferences(uri, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Cannot handle URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case CODE_ALL_ANALYSES:
                // Both codes report a directory type, because each URI stands for a set of rows.
                return "vnd.android.cursor.dir/vnd.com.amazon.diode.analysis";
            case CODE_SINGLE_ANALYSIS:
                return "vnd.android.cursor.dir/vnd.com.amazon.diode.inference";
            default:
                throw new IllegalArgumentException("Cannot handle URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (contentValues == null) {
            throw new IllegalArgumentException("Must provide content values");
        }

        Uri result;

        int code = URI_MATCHER.match(uri);
        switch (code) {
            case CODE_ALL_ANALYSES:
                result = insertAnalysis(contentValues);
                break;
            case CODE_SINGLE_ANALYSIS:
                result = insertInference(uri, contentValues);
                break;
            default:
                throw new IllegalArgumentException("Cannot handle URI " + uri);
        }

        // This runs only when the insert did not throw, so observers are not told about failed
        // writes.
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int result;

        switch (code) {
            case CODE_ALL_ANALYSES:
                result = deleteAnalysis(whereClause, selectionArgs);
                break;
            case CODE_SINGLE_ANALYSIS:
                result = deleteInferences(whereClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Cannot handle URI " + uri);
        }

        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Uri insertAnalysis(ContentValues values) {
        String analysisId = values.getAsString(Analysis.ID_COLUMN);
        // The start time is taken when the row is inserted, and it is the value that OLDER_THAN
        // deletions compare against.
        Analysis analysis = new Analysis(analysisId, System.currentTimeMillis());
        analysisDao.insert(analysis);
        // The returned URI is the analysis/<id> address that later inference inserts and queries
        // use.
        return getUriForAnalysis(analysisId);
    }

    private Uri insertInference(Uri uri, ContentValues values) {
        // The analysis id is the URI's last segment, so inferences must be inserted at
        // analysis/<id>.
        String analysisId = getAnalysisId(uri);
        Log.i(TAG, String.format("Got log manager inference for analysis %s", analysisId));
        // A missing or non-byte value under the inference key throws NullPointerException here,
        // before any parsing.
        byte[] data = Objects.requireNonNull(values.getAsByteArray(INFERENCE_CONTENT_VALUE));
        try {
            final a_2.b_2 inference = a_2.b_2.i.a(data);
            // The metadata is passed through JSONObject, so the stored text is the JSON that
            // JSONObject writes out.
            Inference details =
                    new Inference(analysisId,
                            inference.k(),
                            new JSONObject(inference.m().c()).toString(),
                            inference.l());
            long dbEntityId = analysisDao.insert(details);
            // The new row id is appended to the incoming analysis URI.
            return ContentUris.withAppendedId(uri, dbEntityId);
        } catch (InvalidProtocolBufferException e) {
            // A parse failure becomes an IllegalArgumentException, so the caller sees the same
            // exception type used for other bad input.
            throw new IllegalArgumentException("Failed to parse protobuf data", e);
        }
    }

    private Cursor queryInferences(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection != null || selection != null || selectionArgs != null || sortOrder != null) {
            throw new UnsupportedOperationException("Inferences do not support complex queries.");
        }
        String analysisId = getAnalysisId(uri);
        return analysisDao.getInferencesByAnalysisId(analysisId);
    }

    private int deleteAnalysis(String selection, String[] selectionArgs) {
        // The selection is matched by exact string equality, so an equivalent but differently
        // written clause is rejected.
        if (Analysis.OLDER_THAN.equals(selection)) {
            if (selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("End timestamp missing");
            }
            // A non-numeric argument throws NumberFormatException here.
            long endTime = Long.parseLong(selectionArgs[0]);
            return analysisDao.deleteAnalysesOlderThan(endTime);
        } else if (Analysis.BY_ID.equals(selection)) {
            if (selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Analysis ID missing");
            }
            String analysisToDelete = selectionArgs[0];
            return analysisDao.deleteAnalysis(analysisToDelete);
        }
        throw new IllegalArgumentException("Unsupported deletion selection");

    }

    private int deleteInferences(String where, String[] selectedIndices) {
        int result;
        // Only the exact clause sent by the static deleteInferences helper is accepted.
        if (!"WHERE _id IN (?)".equals(where)) {
            throw new IllegalArgumentException("Can only delete items by list of ids");
        }
        if (selectedIndices == null || selectedIndices.length == 0) {
            Log.w(TAG, "No ids to delete");
            // An empty id list deletes nothing, but delete still notifies observers afterwards.
            result = 0;
        } else {
            int[] intIds = new int[selectedIndices.length];
            for (int i = 0; i < selectedIndices.length; i++) {
                // Each id must parse as an int, and a bad value throws NumberFormatException
                // before the DAO is called.
                intIds[i] = Integer.parseInt(selectedIndices[i]);
            }
            result = analysisDao.deleteByIds(intIds);
        }
        return result;
    }

    private void notifyChange(Uri uri) {
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null);
    }

    public static InferenceDetails inferenceFromCursor(Cursor cursor) {
        final String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        final String metadata = cursor.getString(cursor.getColumnIndexOrThrow("metadata"));
        // valueOf throws IllegalArgumentException if the stored text is not a Severity constant
        // name.
        final Severity severity = Severity.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("severity")));
        // Status is always SUCCESS and the timestamp is the read time, not the time the inference
        // was stored.
        return InferenceDetails.builder()
                .code(code)
                .metadata(metadata)
                .status(AnalyzerRunStatus.SUCCESS)
                .severity(severity)
                .timestamp(System.currentTimeMillis())
                .build();
    }

    public static String getAnalysisId(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static Uri getUriForAnalysis(String id) {
        return Uri.parse(
                String.format("content://%s/%s/%s", AUTHORITY, TABLE_ALL_ANALYSES, id));
    }
}
