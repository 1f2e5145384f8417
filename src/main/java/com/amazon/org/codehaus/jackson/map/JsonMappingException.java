/*
 * Adds the reference chain to the location-aware message: when path is set, getMessage appends "
 * (through reference chain: ", then each Reference joined by "->", then ')'. Each Reference prints
 * its class's package and simple name, then a bracketed quoted field name, index or '?'.
 */
package com.amazon.org.codehaus.jackson.map;

import com.amazon.org.codehaus.jackson.JsonProcessingException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Checked exception used to signal fatal problems with mapping of
 * content.
 */
public class JsonMappingException extends JsonProcessingException
{
    public LinkedList<Reference> path;

    /**
     * Expects path to be non-null; an empty list appends nothing. For references A and B it writes
     * "A->B", with no trailing arrow, because the separator is added only when another element
     * follows.
     */
    public void appendPath(StringBuilder sb)
    {
        Iterator<Reference> it = path.iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append("->");
            }
        }
    }

    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        if (path == null) {
            return msg;
        }
        StringBuilder sb;
        if (msg == null) {
            sb = new StringBuilder();
        } else {
            sb = new StringBuilder(msg);
        }
        sb.append(" (through reference chain: ");
        appendPath(sb);
        return sb.append(')').toString();
    }

    @Override
    public String toString()
    {
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * One step of the reference chain: a named field or an indexed element.
     */
    public static class Reference implements Serializable
    {
        public Object from;
        public String fieldName;
        public int index = -1;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // from may be a Class itself or an instance; a null from throws NullPointerException.
            Class<?> cls = (from instanceof Class) ? (Class<?>) from : from.getClass();
            Package pkg = cls.getPackage();
            if (pkg != null) {
                sb.append(pkg.getName());
                sb.append('.');
            }
            sb.append(cls.getSimpleName());
            sb.append('[');
            if (fieldName != null) {
                sb.append('"');
                sb.append(fieldName);
                sb.append('"');
            } else if (index >= 0) {
                sb.append(index);
            } else {
                sb.append('?');
            }
            return sb.append(']').toString();
        }
    }
}
