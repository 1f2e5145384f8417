/*
 * Ion exception that always carries the fixed message "invalid UTF8".
 */
package com.amazon.ion.impl;

import com.amazon.ion.IonException;

public class IonUTF8$InvalidUnicodeCodePoint extends IonException {
    public IonUTF8$InvalidUnicodeCodePoint() {
        super("invalid UTF8");
    }
}
