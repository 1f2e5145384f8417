/*
 * Storage operations the provider needs: inserting analyses and inferences, reading one analysis's
 * inferences as a cursor, and deletions that return counts.
 */
package com.amazon.diode.persistent;

import android.database.Cursor;

public interface AnalysisDao {
    void insert(Analysis analysis);

    Cursor getInferencesByAnalysisId(String analysisId);

    long insert(Inference inference);

    int deleteByIds(int[] ids);

    int deleteAnalysesOlderThan(long timestamp);

    int deleteAnalysis(String id);
}
