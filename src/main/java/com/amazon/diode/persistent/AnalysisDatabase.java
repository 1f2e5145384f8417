package com.amazon.diode.persistent;

import a.f.g;

/**
 * Each subclass supplies the DAO for Inference and Analysis rows.
 */
public abstract class AnalysisDatabase extends g {
    public abstract AnalysisDao analysisDao();
}
