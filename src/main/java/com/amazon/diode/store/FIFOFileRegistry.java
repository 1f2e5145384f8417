package com.amazon.diode.store;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Static registry responsible for maintaining a mapping of files to a FIFOFile object.
 * This class is to be used to ensure that a given file has at most one representative FIFOFile
 * object that provides access to its underlying data.
 */
public final class FIFOFileRegistry {
  public static final String TAG = "FIFOFileRegistry";
  /**
   * Created lazily in getInstance().
   */
  public static FIFOFileRegistry sInstance;
  /**
   * The map is keyed by File, whose equality compares path strings, so different paths to one file
   * get separate entries. Entries are never removed; a closed instance stays until build replaces
   * it.
   */
  public final Map<File, FIFOFile> fifoStores = new HashMap<File, FIFOFile>();

  /**
   * @return The FIFOFileRegistry singleton
   */
  public static synchronized FIFOFileRegistry getInstance() {
    if (sInstance == null) {
      sInstance = new FIFOFileRegistry();
    }
    return sInstance;
  }

  /**
   * @param file The file representing a given piece of data
   * @param fifoFile The FIFOFile object representing that data
   */
  public synchronized void add(final File file, final FIFOFile fifoFile) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    if (fifoFile == null) {
      throw new IllegalArgumentException("fifoFile is null");
    }
    // This replaces any earlier instance for the same path.
    this.fifoStores.put(file, fifoFile);
  }

  /**
   * @param file The file to check
   * @return If this registry has a FIFOFile object corresponding to the given file
   */
  public synchronized boolean containsFile(final File file) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    return this.fifoStores.containsKey(file);
  }

  /**
   * @param file The file representing a piece of data
   * @return The FIFOFile object that corresponds to the data represented by the input file, or
   * null if there is none
   */
  public synchronized FIFOFile getFIFOFile(final File file) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    return this.fifoStores.get(file);
  }
}
