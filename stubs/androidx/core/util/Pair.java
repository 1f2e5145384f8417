package a.c.b;

/**
 * Stand-in for the support library's pair of two values (obfuscated name kept): a holds the
 * first, b_4 the second.
 */
public class b_2<F, S> {
    public final F a;
    public final S b_4;

    public b_2(F first, S second) {
        a = first;
        b_4 = second;
    }
}
