package com.amazon.diode.store;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Provides element stores backed by files in the application's files directory,
 * one file per client and store type.
 */
public final class ElementStoreProvider {
    public static final String TAG = ElementStoreProvider.class.getName();
    public static final String EVENTS_DIR = "events";
    public static final String INFERENCES_DIR = "inferences";
    /**
     * 102_400 bytes is 100 × 1_024. Every inference store gets this byte limit, which lies inside
     * ElementStore's 4_096 to 524_288 range.
     */
    public static final int DEFAULT_MAX_ALLOWED_INFERENCES_FILE_SIZE_BYTES = 102_400;

    /**
     * Returns a new event ElementStore for a given client, backed by the client's file in the
     * events directory. If you use your own client names, it is important to ensure the names are
     * unique, as it is not validated elsewhere.
     *
     * This will create an {@link ElementStore} with a size limited to 512KB and no additional
     * limit on the number of elements.
     *
     * @param context   The context of the calling application. Used to determine the directory
     *                  to read files from.
     * @return The EventStore for this client
     */
    @NonNull
    public static ElementStore getEventStoreForClient(@NonNull final String clientName,
                                                      @NonNull final Context context) {
        // The defaults are 524_288 bytes and no element-count limit.
        return getEventStoreForClient(
                clientName,
                context,
                ElementStore.DEFAULT_MAX_ALLOWED_FILE_SIZE_BYTES,
                ElementStore.DEFAULT_ELEMENT_COUNT);
    }

    /**
     * Returns a new event ElementStore for a given client, backed by the client's file in the
     * events directory. If you use your own client names, it is important to ensure the names are
     * unique, as it is not validated elsewhere.
     *
     * @param context        The context of the calling application. Used to determine the
     *                       directory to read files from.
     * @param maxSizeInBytes The maximum size of the event store. When the store reaches its
     *                       maximum size, old events will be removed to make room for new
     *                       events.
     * @param maxElementCount The maximum number of elements that can be stored in the file file.
     *                        This is in addition to the maxSizeInBytes limit. This limit is useful
     *                        to ensure it is easy to consume in memory, but may not make sense for
     *                        binary readers.
     * @throws IllegalArgumentException If an invalid clientName is supplied. Invalid values are
     *         null, empty or containing "." or "/" characters.
     * @return A new instance of ElementStore for this client
     */
    @NonNull
    public static ElementStore getEventStoreForClient(@NonNull final String clientName,
                                                      @NonNull final Context context,
                                                      final int maxSizeInBytes,
                                                      final int maxElementCount) {
        // These checks fail before any directory is touched. getStoreFile repeats them for its own
        // direct callers.
        if (null == clientName) {
            throw new IllegalArgumentException("client is null");
        } else if (null == context) {
            throw new IllegalArgumentException("context is null");
        }

        // The client name is validated, and the events directory is created if absent, before the
        // store is built.
        final File file = getStoreFile(clientName, context, EVENTS_DIR);
        return new ElementStore(context, file, maxSizeInBytes, maxElementCount);
    }

    /**
     * Returns a new inference ElementStore for a given client, backed by the client's file in the
     * inferences directory. If you use your own client names, it is important to ensure the
     * names are unique, as it is not validated elsewhere.
     *
     * @param clientName        The name of the event client that can be used to identify
     *                       elements written by it
     * @param context        The context of the calling application. Used to determine the
     *                       directory to read files from.
     * @return A new instance of ElementStore for this client
     */
    @NonNull
    public static ElementStore getInferenceStoreForClient(@NonNull final String clientName,
                                                          @NonNull final Context context) {
        // No element-count limit. The byte limit stays at 102_400.
        return getInferenceStoreForClient(clientName, context, ElementStore.DEFAULT_ELEMENT_COUNT);
    }

    /**
     * Returns a new inference ElementStore for a given client, backed by the client's file in the
     * inferences directory. If you use your own clientName, it is important to ensure the
     * clientName is unique, as it is not validated elsewhere.
     *
     * @param context                 The context of the calling application. Used to determine the
     *                                directory to read files from.
     * @param maxElementCount The maximum number of elements that can be stored in the file file.
     * @throws IllegalArgumentException If the clientName is null, or contains periods or slashes
     */
    @NonNull
    public static ElementStore getInferenceStoreForClient(final String clientName,
                                                          final Context context,
                                                          final int maxElementCount) {
        if (null == clientName) {
            throw new IllegalArgumentException("client is null");
        } else if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        // ElementStore enforces the same rule. Checking it here first gives a message that names
        // the client.
        if (maxElementCount < -1 || maxElementCount == 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid maxAnalysisResults for %s inference store. MaxAnalysisResults can only be -1 or greater than 0",
                    clientName));
        }
        final File file = getStoreFile(clientName, context, INFERENCES_DIR);
        // Inference stores have no byte-size parameter, so only the element count varies between
        // callers.
        return new ElementStore(context, file, DEFAULT_MAX_ALLOWED_INFERENCES_FILE_SIZE_BYTES, maxElementCount);
    }

    /**
     * Gets the default storage directory for a store for a given client, creating
     * the directory if it does not exist. Currently this will always be in the
     * {@link Context#getFilesDir()} directory.
     *
     * @param clientName The name of the event client that can be used to identify
     *             elements written by it
     * @param context     The context of the calling application. Used to determine the
     *                    directory to read files from.
     * @param directoryName The directory for the file
     * @return The File of the EventStore for this client
     * @throws IllegalArgumentException If an argument is null or the client name is invalid
     */
    @NonNull
    public static File getStoreFile(@NonNull final String clientName,
                                    @NonNull final Context context,
                                    @NonNull final String directoryName) {
        if (null == clientName) {
            throw new IllegalArgumentException("client is null");
        } else if (null == context) {
            throw new IllegalArgumentException("context is null");
        } else if (null == directoryName) {
            throw new IllegalArgumentException("directoryName is null");
        }

        // An empty name would make the store path the directory itself rather than a file inside
        // it.
        if (clientName.isEmpty()) {
            throw new IllegalArgumentException("Client must not be empty");
        } else if (clientName.contains(".") || clientName.contains("/")) {
            throw new IllegalArgumentException(String.format("Invalid event client %s cannot contain filesystem characters", clientName));
        }

        // The resulting layout is <filesDir>/<directoryName>/<clientName>. Clients share a file
        // only if their names are equal.
        final File baseStorageDirectory = new File(context.getFilesDir(), directoryName);
        // The directory is created only when it is not already a directory. The mkdirs result does
        // not stop the method.
        if (!baseStorageDirectory.isDirectory()) {
            if (baseStorageDirectory.mkdirs()) {
                String.format("Created %s directory", directoryName);
            }
        }
        // Only a path is returned; this method does not create the store file itself.
        return new File(baseStorageDirectory, clientName);
    }
}
