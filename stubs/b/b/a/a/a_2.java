package b.b.a.a;

/**
 * Stand-in for a shrinker-made helper (obfuscated name kept) that starts a StringBuilder.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * @return a new builder holding the text
     */
    public static StringBuilder a(String text) {
        final StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }
}
