package com.amazon.diode.store;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

/**
 * Factory class for creating FIFOFile objects. This class handles all FIFOFile object creation and
 * persistence.
 */
public final class FIFOFileBuilder {
  public static final String TAG = "FIFOFileBuilder";
  /**
   * This is the initial file length. It must exceed the 16-byte header, or FIFOFile rejects the
   * file.
   */
  public static final int INITIAL_LENGTH_BYTES = 4096;

  public static synchronized FIFOFile build(final Context context,
      final File file,
      final int maxAllowedFileSize) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }

    return build(context, file, maxAllowedFileSize, -1/*maxAllowedElementCount*/);
  }

  public static RandomAccessFile open(File file) throws FileNotFoundException {
    // "rwd" makes every write of file content reach storage synchronously.
    return new RandomAccessFile(file, "rwd");
  }

  /**
   * helper method to prepare a seed file for the FIFO implementation.
   * @param file the file backing the FIFO.
   * @return random access file opened on the given file.
   */
  public static RandomAccessFile prepareFile(File file) throws IOException {
    if (!file.exists()) {
      // The seed is built under a temporary name and then renamed, so the real path only ever
      // holds a file with a header.
      File tempFile = new File(file.getPath() + ".temp");
      RandomAccessFile raf = open(tempFile);
      try{
        raf.setLength(INITIAL_LENGTH_BYTES);
        raf.seek(0L);
        // Only the length field is written. The count and positions come from the newly extended
        // bytes.
        raf.writeInt(INITIAL_LENGTH_BYTES);
      }catch (Exception e) {
        throw new IOException("Preparing the file, Exception while accessing the random access file");
      }finally {
        raf.close();
      }
      if (!tempFile.renameTo(file)) {
        throw new IOException("Rename failed");
      }
    }
    return open(file);
  }

  @SneakyThrows
  public static synchronized FIFOFile build(final Context context,
      final File file,
      final int maxAllowedFileSize,
      final int maxAllowedElementCount) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    FIFOFileRegistry registry = FIFOFileRegistry.getInstance();
    FIFOFile result = null;
    /**
     * check with the registry to see if there was an existing FIFOFile and
     * return that if available.
     */
    if (registry.containsFile(file)) {
      FIFOFile fifoFile = registry.getFIFOFile(file);
      // An open instance is returned as is, and the size and count limits passed in are ignored.
      if(!fifoFile.isClosed()) {
        return fifoFile;
      }
    }

    RandomAccessFile randomAccessFile = prepareFile(file);
    try {
      result = new FIFOFile(context, file, randomAccessFile, maxAllowedFileSize, maxAllowedElementCount);
      registry.add(file, result);
    } catch (Exception exp) {
      throw new IOException("Exception while creating FIFO file");
    } finally {
      // The file handle is closed only when construction failed.
      if (result == null) {
        randomAccessFile.close();
      }
    }
    return result;
  }

}
