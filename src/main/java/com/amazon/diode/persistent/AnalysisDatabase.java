/*
 * Room database base that exposes the single DAO for analyses and inferences.
 */
package com.amazon.diode.persistent;

import androidx.room.RoomDatabase;

public abstract class AnalysisDatabase extends RoomDatabase {
    public abstract AnalysisDao analysisDao();
}
