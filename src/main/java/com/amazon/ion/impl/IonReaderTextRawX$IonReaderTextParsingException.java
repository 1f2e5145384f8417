package com.amazon.ion.impl;

import com.amazon.ion.IonException;

/**
   signals a parsing error in Ion text input.
  */
public class IonReaderTextRawX$IonReaderTextParsingException extends IonException {
}
