package com.amazon.diode.store;

import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.ValueSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A file that contains a series of byte array elements written to a File. This file behaves
 * like a bounded FIFO queue in that the maximum size of the file is limited to a certain number
 * of items.
 *
 * The ElementStore can limit its own size by specifying the maxSizeBytes parameter. When the
 * store grows beyond this size in bytes, the older items in the stores will be discarded to make
 * room.
 *
 * The maximum number of elements that can be stored can also be specified. When elements stored
 * grows beyond this limit, the oldest items will be discarded to make room.
 *
 * ElementStores should be used with the {@link ElementStoreProvider}
 *
 * @see ElementStoreProvider
 */
public class ElementStore {

    public static final int MIN_ALLOWED_FILE_SIZE_BYTES = 4_096;
    /**
     * 1_048_576 / 2 = 524_288 bytes. This is also the upper bound the constructor accepts.
     */
    public static final int DEFAULT_MAX_ALLOWED_FILE_SIZE_BYTES = 1_048_576 / 2; // 512k
    /**
     * -1 means there is no element-count limit, so only the byte limit applies.
     */
    public static final int DEFAULT_ELEMENT_COUNT = -1;

    public final File file;
    public final FIFOFile fifoFile;

    /**
     * Creates a new ElementStore from a file
     *
     * @param context The context of the client
     * @param file The file to write events to
     * @param maxSizeBytes The maximum size of the file in bytes
     */
    public ElementStore(@NonNull final Context context,
                        @NonNull final File file,
                        final int maxSizeBytes) {
        this(context, file, maxSizeBytes, DEFAULT_ELEMENT_COUNT);
    }

    /**
     * Creates a new ElementStore from a file
     *
     * @param context The context of the client
     * @param file The file to write events to
     * @param maxSizeBytes The maximum size of the file in bytes
     * @param maxElementCount The maximum size of elements in the file, default to -1, meaning
     *                        no additional limit is specified
     */
    public ElementStore(@NonNull final Context context,
                        @NonNull final File file,
                        final int maxSizeBytes,
                        final int maxElementCount) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        if (null == file) {
            throw new IllegalArgumentException("file is null");
        }

        this.file = file;
        // The accepted byte range is 4_096 to 524_288 inclusive. For example, 4_095 or 524_289
        // throws.
        if (maxSizeBytes < MIN_ALLOWED_FILE_SIZE_BYTES) {
            throw new IllegalArgumentException("Max element store size cannot be less than 4_096 bytes");
        }
        if (maxSizeBytes > DEFAULT_MAX_ALLOWED_FILE_SIZE_BYTES) {
            throw new IllegalArgumentException("Max element store size cannot be more than 1_048_576 bytes (1MiB)");
        }
        // Valid counts are -1 (no count limit) or 1 and up. A count of 0, or anything below -1, is
        // rejected.
        if (maxElementCount < -1 || maxElementCount == 0) {
            throw new IllegalArgumentException(String.format("Invalid maxElementCount for store, it can only be -1 or greater than 0"));
        }
        // Every argument check runs before this call, so invalid arguments fail before the builder
        // is reached.
        this.fifoFile = FIFOFileBuilder.build(context, file, maxSizeBytes, maxElementCount);
    }

    /**
     * Appends the element to the event store
     *
     * @param element The serialized element to write to the event store
     * @throws IOException if there is an error writing the event
     */
    public void add(@NonNull final byte[] element) throws IOException {
        if (element == null) {
            throw new IllegalArgumentException("data is null");
        }
        this.fifoFile.add(element);
    }

    /**
     * Clears all events from the store
     *
     * @throws IOException if clearing the store was unsuccessful
     */
    public void clear() throws IOException {
        this.fifoFile.clear();
    }

    /**
     * Returns the oldest element in the store without removing it from the
     * store. This is a blocking operation.
     *
     * @return The oldest element written to the store, or null if no elements
     * are present
     * @throws IOException If the peek was unsuccessful
     */
    public byte[] peek() throws IOException {
        return this.fifoFile.peek();
    }

    /**
     * Returns the oldest elements in the store without removing them from the
     * store
     *
     * @param maxElements The maximum number of events that can be returned
     * @return A publisher publishing byte arrays representing the
     *         elements from the store
     */
    public IPublisher<byte[]> peek(final int maxElements) {
        // Partial reads are always allowed on this overload.
        return this.fifoFile.peek(maxElements, true);
    }

    /**
     * Returns the oldest elements in the store without removing them from the
     * store. This is a blocking operation.
     *
     * @param maxElements The maximum number of events that can be returned
     * @param allowPartial If true, allows partial reads if errors are encountered while peeking
     * @return The elements written to the store, or an empty list
     * if no elements are present
     * @throws IOException If the peek was unsuccessful
     */
    @SneakyThrows
    public List<byte[]> peek(int maxElements, boolean allowPartial) {
        // maxElements presizes the list. A negative value makes ArrayList throw
        // IllegalArgumentException here.
        final List<byte[]> elements = new ArrayList<>(maxElements);
        // This is a one-slot array because the anonymous subscriber can only capture effectively
        // final locals. The slot lets it hand the error back.
        final Exception[] exceptions = new Exception[1];
        // The list and the error slot are read as soon as subscribe returns. Only values and
        // errors delivered before then are seen.
        this.fifoFile.peek(maxElements, true).subscribe(new ValueSubscriber<byte[]>() {
            @Override
            public void onNext(ISubscription subscription, byte[] value) {
                elements.add(value);
            }

            @Override
            public void onError(Exception error) {
                exceptions[0] = error;
            }
        });
        // The error is rethrown when partial reads are off, or when nothing was read. For example,
        // 3 values then an error with allowPartial true returns those 3 and drops the error.
        if (exceptions[0] != null && (!allowPartial || elements.isEmpty())) {
            // @SneakyThrows lets a checked exception from the subscriber be rethrown without a
            // throws clause.
            throw exceptions[0];
        }
        return elements;
    }

    /**
     * Returns and removes the oldest element from the store. This is
     * a blocking operation.
     *
     * @return The element written to the store, or null if no
     * elements are present
     * @throws IOException If polling the store was unsuccessful
     */
    public byte[] poll() throws IOException {
        return this.fifoFile.poll();
    }

    /**
     * Returns and removes all elements from the store.
     *
     * @return A publisher publishing the elements removed from the store
     */
    public IPublisher<byte[]> pollAll() {
        return this.fifoFile.pollAll();
    }

    /**
     * Get the number of elements stored in the queue, blocking.
     *
     * @return The number of elements reported by the underlying file
     */
    public int size() {
        return this.fifoFile.size();
    }

}
