package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.AttributesImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.SyncedConfigurationStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the remote-configuration client of one app configuration. The configuration server
 * is a local file: a sync reads the document published for the app-configuration id from
 * {@link #documentFile} = {@code <files dir>/remote-config/<id>.json}, where {@code <id>} is the
 * app-configuration id with every character other than {@code A-Z a-z 0-9 . _ -} replaced by
 * '_' (the app's files dir is {@link Context#getFilesDir()}). The run writes that file (a JSON
 * object); nothing leaves the machine.
 *
 * <p>The held configuration ({@link #b}) is the last synced document, kept in
 * {@code <files dir>/remote-config/<id>.synced.json}, or the builder's default before any sync.
 */
public class RemoteConfigurationManager {

    /** The held configuration. */
    public final SyncedConfigurationStore b;

    /** Client-context attributes describing the device to the server. */
    public final AttributesImpl d = new AttributesImpl();

    private final File documentFile;

    /**
     * @param builder gives the context, the app-configuration id and the default configuration.
     * @param unused not used.
     */
    public RemoteConfigurationManager(Builder builder, Object unused) {
        documentFile = documentFile(builder.b, builder.a);
        b = new SyncedConfigurationStore(new File(documentFile.getParentFile(),
                fileKey(builder.a) + ".synced.json"), builder.c);
    }

    /**
     * @return the file holding the document published for the app-configuration id.
     */
    public static File documentFile(Context context, String appConfigId) {
        return new File(new File(context.getFilesDir(), "remote-config"),
                fileKey(appConfigId) + ".json");
    }

    private static String fileKey(String appConfigId) {
        return appConfigId.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Syncs once, synchronously, calling exactly one method of the callback:
     * {@code onFailure} when the document is absent, unreadable or not a JSON object;
     * {@code onConfigurationUnmodified} when it equals the held configuration;
     * {@code onConfigurationModified} after it became the held configuration otherwise.
     */
    public void a(ConfigurationSyncCallback callback) {
        final String json;
        final boolean modified;
        try {
            json = new JSONObject(new String(Files.readAllBytes(documentFile.toPath()),
                    StandardCharsets.UTF_8)).toString();
            synchronized (b) {
                modified = !json.equals(b.currentJson());
                if (modified) {
                    b.save(json);
                }
            }
        } catch (IOException | JSONException e) {
            callback.onFailure(e);
            return;
        }
        if (modified) {
            callback.onConfigurationModified(new ConfigurationImpl(json));
        } else {
            callback.onConfigurationUnmodified(new ConfigurationImpl(json));
        }
    }

    /**
     * Gathers what a manager is built from.
     */
    public static class Builder {
        /** Managers by app-configuration id. */
        public static final ConcurrentMap<String, RemoteConfigurationManager> d =
                new ConcurrentHashMap<>();

        /** The app-configuration id. */
        public String a;

        /** The context. */
        public Context b;

        /** The default configuration, held until the first sync. */
        public JSONObject c;

        public Builder(Context context, String appConfigId) {
            b = context;
            a = appConfigId;
        }
    }
}
