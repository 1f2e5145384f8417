package a.b;

/**
 * Stand-in for the support library's sparse array from int keys to objects (obfuscated name
 * kept). Callers work on its arrays directly: keys b sorted ascending, values c, size d; a
 * removed value is the marker e, and a_5 says such markers may be present.
 */
public class e<E> {
    /** Marker for a removed value. */
    public static final Object e = new Object();

    /** True when c may hold the removed marker. */
    public boolean a_5;
    /** Keys, sorted ascending in the first d slots. */
    public int[] b;
    /** Values, matching b slot by slot. */
    public Object[] c;
    /** Number of slots in use. */
    public int d;

    public e() {
        int capacity = b_2.a(10);
        b = new int[capacity];
        c = new Object[capacity];
    }

    /**
     * Drops the removed markers, moving the remaining entries down in order.
     */
    public void d() {
        int kept = 0;
        for (int i = 0; i < d; i++) {
            Object value = c[i];
            if (value != e) {
                if (i != kept) {
                    b[kept] = b[i];
                    c[kept] = value;
                    c[i] = null;
                }
                kept++;
            }
        }
        a_5 = false;
        d = kept;
    }
}
