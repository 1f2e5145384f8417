package com.amazon.ion;

/**
 * A parsing exception indicating an unsupported Ion version.
 */
public class UnsupportedIonVersionException
    extends IonException
{
    public String version;

    @Override
    public String getMessage()
    {
        // A version that was never set prints as "null".
        return "Unsupported Ion version " + version;
    }
}
