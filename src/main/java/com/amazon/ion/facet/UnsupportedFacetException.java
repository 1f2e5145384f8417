/*
 * Puts the unsupported facet class and its target into the message.
 */
package com.amazon.ion.facet;

public class UnsupportedFacetException
    extends UnsupportedOperationException
{
    public Class<?> facetClass;

    public Object target;

    @Override
    public String getMessage()
    {
        // Throws NullPointerException when facetClass is null; a null target prints as "null".
        return "Facet " + facetClass.getName()
            + " is not supported by " + target;
    }
}
