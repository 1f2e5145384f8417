package amazon.os;

/**
 * Stand-in for the device vendor's extension of {@link android.os.Build}: everything the app reads
 * through it ({@code SDK_INT}, {@code INCREMENTAL}, {@code SERIAL}, {@code getSerial()},
 * {@code ID}, {@code DEVICE}) is inherited from the platform class, so Robolectric's ShadowBuild
 * setters and static-field changes on {@link android.os.Build} apply unchanged.
 */
public class Build extends android.os.Build {

    /**
     * Adds the vendor OS version to the platform's version fields.
     */
    public static class VERSION extends android.os.Build.VERSION {
        /**
         * Vendor OS version, "major.minor...". The app takes the text before the first '.' as
         * the major version, so the value must contain a '.'. A run sets it; the default "0.0"
         * stands for "no vendor OS" (major 0 turns the version-gated checks off).
         */
        public static String FIREOS = "0.0";
    }
}
