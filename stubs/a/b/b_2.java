package a.b;

/**
 * Stand-in for the support library's container helpers (obfuscated name kept): the sorted-key
 * search and the array sizing used by the sparse array {@link e}.
 */
public class b_2 {

    /**
     * Binary search over the first size keys, which are sorted ascending.
     *
     * @return the index of key, or the complement of the index it would be inserted at
     */
    public static int a(int[] keys, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int found = keys[mid];
            if (found < key) {
                low = mid + 1;
            } else if (found > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    /**
     * Capacity for an int array holding at least need entries.
     */
    public static int a(int need) {
        return need;
    }
}
