package com.amazon.ion;

/**
 * Thrown when an unrecognized symbol ID or symbol text is given.
 */
public class UnknownSymbolException
    extends IonException
{
    /**
     * The symbol ID which was unknown.
     * Unused when {@link #symbolText} has a value.
     */
    public int symbolId;

    /**
     * The symbol text, if any, which was unknown.
     * Note that this may be <code>null</code>.
     */
    public String symbolText;

    /**
     * Known text is returned alone as the message; otherwise the id follows "$", e.g. id 10 gives
     * "Unknown symbol text for $10".
     */
    @Override
    public String getMessage()
    {
        if (symbolText == null)
        {
            return "Unknown symbol text for $" + symbolId;
        }

        return symbolText;
    }
}
