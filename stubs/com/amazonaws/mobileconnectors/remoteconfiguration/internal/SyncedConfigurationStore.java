package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the remote-configuration client's local copy of the configuration: the last synced
 * document, kept in a file, or the default configuration before any sync.
 */
public class SyncedConfigurationStore {
    private final File file;
    private final JSONObject defaultConfiguration;

    /**
     * @param file where the last synced document is kept.
     * @param defaultConfiguration held until the first sync.
     */
    public SyncedConfigurationStore(File file, JSONObject defaultConfiguration) {
        this.file = file;
        this.defaultConfiguration = defaultConfiguration;
    }

    /**
     * @return the held configuration.
     * @throws UncheckedIOException when the kept document cannot be read.
     */
    public synchronized Configuration c() {
        try {
            return new ConfigurationImpl(currentJson());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the JSON text of the held configuration.
     */
    public synchronized String currentJson() throws IOException {
        if (file.isFile()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return defaultConfiguration.toString();
    }

    /**
     * Keeps the given document as the held configuration.
     */
    public synchronized void save(String json) throws IOException {
        final File tmp = new File(file.getPath() + ".tmp");
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
