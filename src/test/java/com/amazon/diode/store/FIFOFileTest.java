/*
 * Tests the file-backed FIFO behind the element stores that ElementStoreProvider opens: eviction
 * at the byte limit and at the count limit, wrap-around past the file's end, doubling growth,
 * reopening from disk and recovery from a corrupt length prefix. Every element is 1000 bytes
 * filled with its own number, so drain can tell from the first byte which element it got and check
 * that the rest is intact. Each test uses its own store name, so their files stay apart.
 */
package com.amazon.diode.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file store's own rules, through the stores the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FIFOFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void atTheSizeLimitTheOldestIsEvictedAndANewElementWrapsAround() throws Exception {
        // A 4096-byte limit and -1 for no count limit.
        final ElementStore store = ElementStoreProvider.getEventStoreForClient("wrap", context, 4096, -1);
        for (int i = 1; i <= 5; i++) {
            store.add(element(i));
        }
        // The fifth did not fit in 4096 bytes: the first went and the fifth runs past the end.
        assertEquals(4096, store.file.length());
        assertEquals(List.of(2, 3, 4, 5), drain(store));
        // Half the data region, less the length prefix, is the largest element.
        assertThrows(IllegalArgumentException.class, () -> store.add(new byte[2037]));
        // 2036 bytes plus the 4-byte prefix is 2040, exactly half of the 4080 bytes after the
        // 16-byte header, so this add is accepted.
        store.add(new byte[2036]);
    }

    @Test
    public void growthDoublesTheFileUnwrapsItsDataAndSurvivesAReopen() throws Exception {
        // An 8192-byte limit with no count limit.
        ElementStore store = ElementStoreProvider.getEventStoreForClient("grow", context, 8192, -1);
        for (int i = 0; i < 4; i++) {
            store.add(element(i));
        }
        store.poll();
        store.poll();
        // 4 wraps around the end, 5 lies wholly before the front, 6 needs a larger file.
        for (int i = 4; i <= 10; i++) {
            store.add(element(i));
        }
        // The file grew up to the limit and no further.
        assertEquals(8192, store.file.length());
        // 10 did not fit in 8192 bytes, so 2 was evicted.
        assertEquals(8, store.size());

        // Closing and reopening under the same name reads the elements back from the file on disk.
        store.fifoFile.close();
        store = ElementStoreProvider.getEventStoreForClient("grow", context, 8192, -1);
        assertEquals(List.of(3, 4, 5, 6, 7, 8, 9, 10), drain(store));
    }

    @Test
    public void theCountLimitEvictsTheOldest() throws Exception {
        // At most two elements, within 4096 bytes.
        final ElementStore store = ElementStoreProvider.getEventStoreForClient("count", context, 4096, 2);
        for (int i = 1; i <= 3; i++) {
            store.add(element(i));
        }
        // The count limit dropped element 1, so the oldest left is 2.
        assertEquals(2, store.peek()[0]);
        // peek(n) gives the newest n.
        assertEquals(3, store.peek(1, false).get(0)[0]);
        // An element too large for the store is refused without evicting one.
        assertThrows(IllegalArgumentException.class, () -> store.add(new byte[4097]));
        assertEquals(List.of(2, 3), drain(store));
    }

    @Test
    public void aCorruptElementResetsTheStore() throws Exception {
        final ElementStore store = ElementStoreProvider.getEventStoreForClient("corrupt", context, 4096, -1);
        for (int i = 1; i <= 3; i++) {
            store.add(element(i));
        }
        // The second element's length prefix (after the 16-byte header and the first element).
        try (RandomAccessFile file = new RandomAccessFile(store.file, "rw")) {
            // 16 header bytes + a 4-byte prefix + element 1's 1000 bytes land on element 2's
            // prefix; 5000 is more than the 4096-byte file can hold.
            file.seek(FIFOFile.FILE_HEADER_LENGTH_BYTES + 4 + 1000);
            file.writeInt(5000);
        }
        // Element 1 still reads back; reading element 2 then finds the bad length, and the store
        // is emptied.
        assertEquals(1, store.poll()[0]);
        assertNull(store.poll());
        assertEquals(0, store.size());

        // After the reset the store accepts and returns new elements as usual.
        store.add(element(4));
        assertEquals(List.of(4), drain(store));
    }

    private static byte[] element(int fill) {
        final byte[] data = new byte[1000];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    /** Polls every element, checking each is whole, and gives their fill values in order. */
    private static List<Integer> drain(ElementStore store) throws Exception {
        final List<Integer> fills = new ArrayList<>();
        byte[] data;
        while ((data = store.poll()) != null) {
            // Rebuilds the expected element from its first byte, so torn or mixed data fails the
            // comparison.
            assertArrayEquals(element(data[0]), data);
            fills.add((int) data[0]);
        }
        assertEquals(0, store.size());
        return fills;
    }
}
