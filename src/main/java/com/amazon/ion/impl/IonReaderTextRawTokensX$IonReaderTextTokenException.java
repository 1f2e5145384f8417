package com.amazon.ion.impl;

import com.amazon.ion.IonException;

/**
   signals a bad token in Ion text input.
  */
public class IonReaderTextRawTokensX$IonReaderTextTokenException extends IonException {
}
