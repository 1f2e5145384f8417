/*
 * Points the storage analyzer at the device's data directory, so the base class measures its free
 * space. The base class handles thresholds and inference building. getStorageState is not
 * overridden here, so this analyzer always takes the read-write measuring path. Instances can be
 * built directly or through the factory from getFactory.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.os.Environment;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;

/**
 * Implementation of an {@link Analyzer} instance that checks for the state of the internal storage medium.
 */
public class InternalStorageAnalyzer extends BaseStorageAnalyzer {
    public static final String NAME = "InternalStorageAnalyzer";
    public static final String VERSION = "v0.1";
    public static final String RESOURCE = "Storage";
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(Context context) {
                return new InternalStorageAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    public InternalStorageAnalyzer(Context context) {
        // The superclass call must come first, so the null check follows it; a null context still
        // fails construction.
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getStoragePath() {
        // Environment.getDataDirectory gives the internal data partition, and this path is what
        // StatFs reads in the base class.
        return Environment.getDataDirectory().getPath();
    }
}
