package com.amazon.diode.store;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.metrics.MinervaMetricEventFactory;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An implementation of FIFO to store data in a single file. The data stored is opaque and is
 * preferred to be in simple serialized format.
 *
 * This implementation has bounds on max file size and max element count and evicts elements to make
 * room for newer elements. if the effective requirement is greater than current file size , the
 * file is expanded up to the max file size.
 *
 * Access to the store is serialized through a write lock. (FIFOFileBuilder class provides a factory
 * method to create/get store objects atomically)
**/
public class FIFOFile implements Closeable {
    /**
     * Used as log tag and as metrics source.
     */
    public static final String TAG = FIFOFile.class.getCanonicalName();
    /**
     * The header occupies bytes 0-15 as four big-endian ints: file length, element count, front
     * position and rear position. Element data lives in the circular region from byte 16 up to
     * fileLength.
     */
    public static final int FILE_BEGINNING = 0;
    public static final int FILE_LENGTH_OFFSET = 0;
    /**
     * Besides its header offset, the value 4 also serves as the size of the length prefix before
     * each element. An element at position p has its length at p and its data at p + 4.
     */
    public static final int ELEMENT_COUNT_OFFSET = 4;
    public static final int FRONT_ELEMENT_OFFSET = 8;
    public static final int REAR_ELEMENT_OFFSET = 12;
    public static final int FILE_HEADER_LENGTH_BYTES = 16;

    public final Context context;
    /**
     * max file size supported on disk.
     */
    public final int maxAllowedFileSize;
    /**
     * max number of elements allowed in the store.
     */
    public final int maxAllowedElementCount;

    public final File file;
    /**
     * Every read and write seeks first and then transfers bytes, so all access must be serialized
     * by writeLock. Otherwise two threads can interleave seeks.
     */
    public final RandomAccessFile randomAccessFile;
    /**
     * set once the file has been closed; further access is rejected.
     */
    public boolean isClosed;

    /**
     * Synchronization for write operations for this object. Multiple client threads interact with
     * data layer and they can concurrently run add/poll. This object will serialize the execution
     * of queries.
     */
    public final ReentrantLock writeLock = new ReentrantLock();

    /**
     * length of the file as recorded in the header.
     */
    public int fileLength;
    /**
     * element count.
     */
    public int elementCount;
    /**
     * front element currently present in the store.
     */
    public Element frontElement;
    /**
     * rear element currently present in the store.
     */
    public Element rearElement;

    /**
     * use this constructor when the store does not need restriction on elements.
     */
    public FIFOFile(Context context, File file,  final RandomAccessFile randomAccessFile,
             final int maxAllowedFileSize)
            throws IOException {
        // With -1, add() never evicts by count. The limit only applies when it is greater than 0,
        // so 0 also means unlimited.
        this(context, file, randomAccessFile, maxAllowedFileSize, -1);
    }

    /**
     * @param context used to make various calls in library. cannot be null.
     * @param file  file used for storage.
     * @param randomAccessFile object performing operations on the file.
     * @param maxAllowedFileSize  max allowed file size.
     * @param maxAllowedElementCount max allowed elements. -1 means there is no restriction.
     * @throws IOException if filesystem is corrupted. Client should delete and create again.
     *         Runtime errors - Unchecked exceptions are thrown on invalid arguments
     */
    public FIFOFile(Context context, File file,  final RandomAccessFile randomAccessFile,
            final int maxAllowedFileSize, final int maxAllowedElementCount) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (randomAccessFile == null) {
            throw new IllegalArgumentException("randomAccessFile is null");
        }

        this.context = context;
        this.file = file;
        this.maxAllowedFileSize = maxAllowedFileSize;
        this.randomAccessFile = randomAccessFile;
        this.maxAllowedElementCount = maxAllowedElementCount;
        // This only reads and validates the header. A file rejected here is left unchanged on
        // disk.
        initializeFIFOFile();
    }

    /**
     * Evicts elements from the front until the free space in the file is at least
     * minPhysicalBytesNeeded.
     */
    private void adjustFrontElement(int minPhysicalBytesNeeded) throws IOException {
        int evictedElements = 0;
        // Each pass drops the front element together with its 4-byte prefix. The header is written
        // once, after the loop.
        while (this.availableBytes() < minPhysicalBytesNeeded) {
            // The next element starts after the prefix and data. For example, front at 100 with
            // length 50 gives 154.
            int nextPosition = wrapPosition(
                    this.frontElement.getPosition() + ELEMENT_COUNT_OFFSET +
                    this.frontElement.getLength());

            this.frontElement = getElement(nextPosition);
            this.elementCount--;
            evictedElements++;
        }
        Log.w(TAG, "Overwriting " + evictedElements + " elements to make room in store " +
                this.file.getName());

        // The header gets the reduced count and new front before the new element is written, so it
        // never counts an evicted element. The rear is unchanged.
        this.updateHeader(this.fileLength, this.elementCount, this.frontElement.getPosition(),
                this.rearElement.getPosition());
    }

    private int availableBytes() {
        // occupiedBytes() includes the 16 header bytes, so this is the free space in the data
        // region only.
        return this.fileLength - this.occupiedBytes();
    }

    private void enforceIsOpen() {
        if (this.isClosed()) {
            throw new IllegalStateException("file isClosed");
        }
    }

    /**
     * Doubles the file length, wraps around elements so as to the elements are in sequential
     * locations of file, updates the file header accordingly.
     * Assumes that the write lock is held by the current thread of execution.
     * @return if the expand has succeeded.
     * @throws IOException if expanding the file, wrapping elements around or updating the header
     * fails.
     */
    private boolean expand() throws IOException {
        // Growth happens by doubling only. For example, with max 8000 and length 4096, the file
        // never grows and add() evicts instead.
        if (this.fileLength * 2 > this.maxAllowedFileSize) {
            return false;
        }

        int newFileLength = this.fileLength * 2;
        // The file is enlarged before any data moves so the copy target exists. If a failure stops
        // here, the header still holds the old length, which initializeFIFOFile accepts.
        this.setLength(newFileLength);

        // This uses the old length, still held in this.fileLength. A result at or before the front
        // means the data wraps past the end, including when only the rear element straddles it.
        int wrappedRearEnd = this.wrapPosition(this.rearElement.getPosition() + ELEMENT_COUNT_OFFSET +
                this.rearElement.getLength());
        if (wrappedRearEnd <= this.frontElement.getPosition()) {
            FileChannel channel = randomAccessFile.getChannel();
            // Bytes 16..rearEnd are copied to start at the old end, so the data runs from front to
            // the end without wrapping. For example, with old length 4096, front 3000 and rear at
            // 100 with length 50, rearEnd is 154 and 138 bytes go to 4096..4233.
            channel.position(this.fileLength);

            /**
             * this transfer has to work as it makes wrapped data sequential. or else it is corrupted state.
             * The amount of data moved is (RearEnd - header(16byte)) because the new part of the file
             * which gets modified is either free space or start of the first element.
             */
            if (channel.transferTo(FILE_HEADER_LENGTH_BYTES, wrappedRearEnd - FILE_HEADER_LENGTH_BYTES,
                    channel) != wrappedRearEnd - FILE_HEADER_LENGTH_BYTES) {
                throw new IOException("Exception while moving data to make the elements continuous in the FIFO file");
            }
        }

        Element newRearElement = this.rearElement;
        // Only a rear element that started before the front moves. One that straddled the end
        // keeps its position and only has its tail copied. The new position is old + oldLength -
        // 16, for example 100 + 4096 - 16 = 4180. getElement still wraps with the old length here
        // and reads the original copy, which holds the same bytes.
        if (this.rearElement.getPosition() < this.frontElement.getPosition()) {
            newRearElement = this.getElement(this.rearElement.getPosition() + this.fileLength -
                    FILE_HEADER_LENGTH_BYTES);
            this.updateHeader(newFileLength, this.elementCount,
                    this.frontElement.getPosition(), newRearElement.getPosition());
        } else {
            this.updateHeader(newFileLength, this.elementCount,
                    this.frontElement.getPosition(), this.rearElement.getPosition());
        }
        /**
         * assign rear and file length only after successfully rearranging the data and updating the file header.
         */
        this.rearElement = newRearElement;
        this.fileLength = newFileLength;
        return true;
    }

    /**
     * reads the header of the element at the given position and creates a new Element object.
     * @param elementPosition absolute position of element - this will not be 0 based index of element.
     * This is 4 bytes less the position in file where actual data begins.
     * @throws IOException if there is any exception in reading the element header.
     */
    private Element getElement(final int elementPosition) throws IOException {
        byte elementSizeBuf[] = new byte[ELEMENT_COUNT_OFFSET];
        try {
            this.readFromFile(elementPosition, elementSizeBuf);
        } catch (IOException e) {
            //do not assume what cause was. Does not need to preserve the original exception.
            throw new IOException("IOException while reading element header from file");
        }
        // The length comes straight from file bytes and is not range-checked here.
        // readElementFromFile rejects negative values and values over 4096.
        int elementSize = this.readInt(elementSizeBuf, 0/*offset*/);
        return new Element(elementPosition, elementSize);
    }

    /**
     * assumes - the file already has the header.
     * @throws IOException if file is truncated or corrupted.
     */
    private void initializeFIFOFile() throws IOException {
        final byte[] header = new byte[FILE_HEADER_LENGTH_BYTES];

        this.randomAccessFile.seek(FILE_BEGINNING);
        this.randomAccessFile.readFully(header);
        this.fileLength = this.readInt(header, FILE_LENGTH_OFFSET);
        this.elementCount = this.readInt(header, ELEMENT_COUNT_OFFSET);

        // For an empty store both positions are 0, and the elements read here carry no meaning.
        // Every use is guarded by the element count.
        this.frontElement = this.getElement(this.readInt(header, FRONT_ELEMENT_OFFSET));
        this.rearElement = this.getElement(this.readInt(header, REAR_ELEMENT_OFFSET));

        /**
         * file length in header cannot be greater than actual file length (defensive check).
         * it can be smaller when a new bigger file has been allocated for the current store,
         * but it has not been updated in the header.
         */
        if (this.fileLength > this.randomAccessFile.length()
                || this.fileLength <= FILE_HEADER_LENGTH_BYTES) {
            throw new IOException("File is either truncated or corrupted");
        }
    }

    private boolean isEmpty() {
        return this.elementCount == 0;
    }
    /**
     * length of occupied bytes in the file, header included.
     * in case nothing is present in the store, return the size of header.
     * if the rear element lies before the front element, the elements wrap around the end of
     * the file.
     */
    private int occupiedBytes() {
        if(this.elementCount == 0) {
            return FILE_HEADER_LENGTH_BYTES;
        }else if(this.rearElement.getPosition() >= this.frontElement.getPosition()){
            // Contiguous case: rear end minus front, plus the header. For example, front 16 and
            // rear at 100 with length 50 give 154 - 16 + 16 = 154.
            return (this.rearElement.getPosition() + ELEMENT_COUNT_OFFSET + this.rearElement.getLength() -
                    this.frontElement.getPosition() + FILE_HEADER_LENGTH_BYTES);
        }else {
            // Wrapped case: the tail from front to the end, plus bytes 16..rearEnd, plus the
            // header, which sums to fileLength - front + rearEnd. For example, length 4096, front
            // 4000 and rear at 100 with length 50 give 96 + 154 = 250.
            return (this.fileLength - this.frontElement.getPosition() +
                    this.rearElement.getPosition() + ELEMENT_COUNT_OFFSET + this.rearElement.getLength());
        }
    }

    /**
     * assumes the write lock is held by the caller.
     */
    private byte[] pollInternal() throws IOException {
        try {
            this.enforceIsOpen();
            // This returns null rather than throwing. The count-limit eviction in add() calls it
            // without checking size.
            if (this.size() == 0) {
                return null;
            }

            // Data is read before any pointer moves, so a corruption exception leaves the header
            // untouched until the reset below.
            byte[] data = this.readElementFromFile(frontElement);
            int nextElementPosition = this.wrapPosition(
                    this.frontElement.getPosition() + ELEMENT_COUNT_OFFSET +
                            this.frontElement.getLength());

            // After the last element is polled, this reads whatever follows the rear. It is not
            // used while elementCount is 0, and add() places the next element at 16.
            this.frontElement = this.getElement(nextElementPosition);

            // elementCount is decremented only after this header write succeeds.
            this.updateHeader(this.fileLength, this.elementCount - 1,
                    this.frontElement.getPosition(), this.rearElement.getPosition());

            this.elementCount--;

            return data;
        } catch(FIFOFileCorruptedException fifoFileCorruptedException) {
            // The corruption exception is unchecked, so it is caught here rather than surfacing as
            // an IOException. The whole store is wiped, every stored element is lost, and the poll
            // reports empty.
            Log.e(TAG, "Detected element store corruption in poll() call", fifoFileCorruptedException);
            new MetricsRecorder(this.context).recordCount(TAG, "FIFOFileCorrupted");
            this.resetToEmptyState();
            return null;
        }
    }

    /**
     * reads data of the given element from the file without modifying the 'frontElement'
     * pointer position.
     */

    private byte[] readElementFromFile(final Element element) throws IOException {
        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        // Lengths come from file bytes, so out-of-range values mean a damaged file. They raise the
        // unchecked corruption exception, which poll() and peek() handle by resetting the store.
        if(element.getLength() < 0) {
            throw new FIFOFileCorruptedException(
                    "Element size " + element.getLength() + " cannot be negative");
        }
        // 4096 matches the per-element cap in add(). Raising one without the other would make
        // stored elements read as corrupt.
        if(element.getLength() > 4096) {
            throw new FIFOFileCorruptedException(
                    "Element size " + element.getLength() + " at position " + element.getPosition() +
                            " is larger than max size " + 4096);
        }
        int readFrom = element.getPosition();
        final byte data[] = new byte[element.getLength()];
        try{
            // This skips the 4-byte length prefix.
            this.readFromFile(readFrom + ELEMENT_COUNT_OFFSET, data);
        }catch(IOException e){
            //do not assume what cause was. Does not need to preserve the original exception.
            throw new IOException("IOException while reading element data from file");
        }
        return data;
    }

    /**
     * Reads 'data.length' number of bytes starting 'position'.
     * Wrapping is handled. At the end of the function , we should get 'data.length' number of bytes.
     * Note: the file positions 0 to 15 are reserved for the storing the header.
     *
     * @param position start read position (absolute)
     * @param data buffer to read
     * @throws IOException if operation fails.
     */
    private void readFromFile(final int position, final byte[] data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        // The position is wrapped only once, so it must be below 2 * fileLength - 16, and
        // data.length must not exceed fileLength - 16. A read past the end continues at byte 16,
        // skipping the header. For example, 4 bytes at 4094 with length 4096 come as 2 bytes from
        // 4094 and 2 from 16.
        int readFrom = this.wrapPosition(position);
        if (readFrom + data.length > this.fileLength) {
            int bytesToReadBeforeWrap = this.fileLength - readFrom;
            this.randomAccessFile.seek(readFrom);
            this.randomAccessFile.readFully(data, 0, bytesToReadBeforeWrap);

            this.randomAccessFile.seek(FILE_HEADER_LENGTH_BYTES);
            this.randomAccessFile.readFully(data, bytesToReadBeforeWrap,
                    data.length - bytesToReadBeforeWrap);
        } else {
            this.randomAccessFile.seek(readFrom);
            this.randomAccessFile.readFully(data, 0, data.length);
        }
    }

    /**
     * Must be called while the writeLock is held.
     */
    private void resetToEmptyState() throws IOException {
        // isLocked() is true when any thread holds the lock, not only the caller.
        if (!this.writeLock.isLocked()) {
            throw new IllegalStateException("resetToEmptyState() must be called " +
                    "with the write lock held");
        }
        this.enforceIsOpen();
        // This zeroes the data region. The buffer is fileLength bytes, but only fileLength - 16
        // are written, starting after the header.
        byte[] clearBuf = new byte[this.fileLength];
        // The header is cleared first, so an interrupted clear leaves an empty store rather than
        // pointers into partly zeroed data.
        this.updateHeader(this.fileLength, 0/*elementCount*/, 0/*frontPosition*/, 0/*rearPosition*/);
        this.randomAccessFile.seek(FILE_HEADER_LENGTH_BYTES);
        this.randomAccessFile.write(clearBuf, 0/*offset*/, this.fileLength - FILE_HEADER_LENGTH_BYTES /*size*/);
        this.elementCount = 0;
        // an empty store points front and rear at position 0, as the header does
        this.frontElement = this.getElement(0);
        this.rearElement = this.getElement(0);
    }

    /**
     * Sets the file length and forces the change to disk.
     */
    private void setLength(final int newLength) throws IOException {
        this.randomAccessFile.setLength(newLength);
        // force(true) pushes the new length to storage before the header is updated to claim it.
        this.randomAccessFile.getChannel().force(true);
    }

    /**
     * Writes the header fields to the beginning of the file.
     */
    private void updateHeader(final int fileLength, final int elementCount,
                              final int frontPosition, final int rearPosition ) throws IOException{
        // The header goes out as a single 16-byte write. With the "rwd" mode used by
        // FIFOFileBuilder, it reaches storage synchronously.
        this.randomAccessFile.seek(FILE_BEGINNING);
        byte[] header = new byte[FILE_HEADER_LENGTH_BYTES];
        this.writeInt(header, FILE_LENGTH_OFFSET, fileLength);
        this.writeInt(header, ELEMENT_COUNT_OFFSET, elementCount);
        this.writeInt(header, FRONT_ELEMENT_OFFSET, frontPosition);
        this.writeInt(header, REAR_ELEMENT_OFFSET, rearPosition);
        this.randomAccessFile.write(header, 0, FILE_HEADER_LENGTH_BYTES);
    }

    /**
     * Essentially does a "mod" to make sure that the returned position wraps around when it goes
     * beyond the file length. At present we do not support negative input values.
     * @param absolutePosition input position
     * @return wrapped position if absolutePosition is >= file length.
     */
    private int wrapPosition(int absolutePosition) {
        // This wraps one lap only: positions at or past fileLength map into the data region after
        // the header. With length 4096, 4100 becomes 20, while 8176 or more stays out of range.
        if(absolutePosition < this.fileLength) {
            return absolutePosition;
        } else {
            return absolutePosition + FILE_HEADER_LENGTH_BYTES - this.fileLength;
        }
    }

    private void writeElementToFile(Element element, byte[] data) throws IOException {
        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        int writeFrom = element.getPosition();
        int dataSize = element.getLength();

        // The physical size is the data plus its 4-byte length prefix.
        int physicalSizeNeeded = dataSize + ELEMENT_COUNT_OFFSET;
        // By this point add() has already expanded as far as allowed, so eviction is the only way
        // left to make room.
        if (this.availableBytes() < physicalSizeNeeded) {
            this.adjustFrontElement(physicalSizeNeeded);
        }
        byte[] elementSize = new byte[ELEMENT_COUNT_OFFSET];
        this.writeInt(elementSize,0, dataSize);
        try {
            // The prefix is written before the data. The caller updates the header only after both
            // writes succeed, so a failure leaves the new bytes unreferenced.
            this.writeToFile(writeFrom, elementSize);
            this.writeToFile(writeFrom + ELEMENT_COUNT_OFFSET, data);
        }catch(IOException e){
            //do not assume what cause was. Does not need to preserve the original exception.
            throw new IOException("IOException while writing element to the file");
        }
    }

    /**
     * Write 'data.length' number of bytes starting from 'position' in-memory offset, to the  file.
     * Wrapping is handled. At the end of the function, we would have added 'data.length' number of
     * bytes. Note: the file positions 0 to 15 are reserved for the header.
     *
     * @param position start write position (absolute)
     * @param data buffer to write
     * @throws IOException if operation fails.
     */
    private void writeToFile(int position, byte[] data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        int writeFrom = this.wrapPosition(position);
        // This follows the same wrap rule as readFromFile: writes past the end continue at byte
        // 16.
        if (writeFrom + data.length > this.fileLength) {
            int bytesToWriteBeforeWrap = this.fileLength - writeFrom;
            this.randomAccessFile.seek(writeFrom);
            this.randomAccessFile.write(data, 0, bytesToWriteBeforeWrap);

            this.randomAccessFile.seek(FILE_HEADER_LENGTH_BYTES);
            this.randomAccessFile.write(data, bytesToWriteBeforeWrap,
                    data.length - bytesToWriteBeforeWrap);
        } else {
            this.randomAccessFile.seek(writeFrom);
            this.randomAccessFile.write(data, 0, data.length);
        }
    }

    /**
     * Adds data to the FIFO.
     * @param data to be serialised in the FIFO. cannot be null.
     * @throws IOException if an irrecoverable failure occurs in attempting to add this data to the file.
     */
    public void add(byte[] data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        this.writeLock.lock();
        try {
            this.enforceIsOpen();
            if (data.length == 0) {
                throw new IllegalArgumentException("Data size zero");
            }
            // An element must fit in half the maximum data region. For example, maxAllowedFileSize
            // 8192 allows at most (8192 - 16) / 2 - 4 = 4084 data bytes.
            if (data.length > 4096
                    || data.length + ELEMENT_COUNT_OFFSET >
                        (this.maxAllowedFileSize - FILE_HEADER_LENGTH_BYTES) / 2) {
                throw new IllegalArgumentException("Data too large");
            }
            /**
             * evict the oldest element when the element count limit is reached.
             */
            if (this.maxAllowedElementCount > 0 && this.elementCount >= this.maxAllowedElementCount) {
                // This removes the oldest element by count, once the new one is known to fit. With
                // a limit of 1, every add replaces the only element.
                this.pollInternal();
            }
            /**
             * expand the file until the new element fits or the file cannot grow any further.
             */
            while (this.availableBytes() < data.length + ELEMENT_COUNT_OFFSET) {
                boolean isExpanded = false;
                try {
                    isExpanded = this.expand();
                } catch (IOException e) {
                    throw new IOException("Adding an new element, "
                            + "IOException while expanding the file size");
                }
                if (!isExpanded) {
                    // The file is at its size limit, so writeElementToFile evicts from the front
                    // instead.
                    break;
                }
            }
            // This is computed after expanding, because expand() can move the rear element. An
            // empty store always starts writing at 16.
            int elementPosition =
                    this.size() != 0 ?
                        this.wrapPosition(this.rearElement.getPosition() + ELEMENT_COUNT_OFFSET +
                                this.rearElement.getLength()) : FILE_HEADER_LENGTH_BYTES;
            Element newElement = new Element(elementPosition, data.length);

            // Data reaches disk before the header references it.
            this.writeElementToFile(newElement ,data);
            // size() can drop to 0 if eviction removed every element. In that case the new element
            // is also the front.
            int newFrontPosition = (this.size() == 0) ? elementPosition :
                    this.frontElement.getPosition();
            try {
                this.updateHeader(this.fileLength, this.elementCount + 1,
                        newFrontPosition, elementPosition);
            } catch (IOException e) {
                throw new IOException("Adding an new element, "
                        + "IOException while updating the file header");
            }

            // In-memory fields change only after the header write has succeeded.
            this.rearElement = newElement;
            if(this.size() == 0) {
                this.frontElement = this.rearElement;
            }
            this.elementCount++;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Clears the FIFO store
     * @throws IOException if an irrecoverable failure occurs while modifying the underlying file
     */
    public void clear() throws IOException {
        this.writeLock.lock();
        try {
            this.resetToEmptyState();
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        // This is not guarded by writeLock. The store is marked closed before the file is closed,
        // so later calls fail in enforceIsOpen.
        this.isClosed = true;
        this.randomAccessFile.close();
    }

    /**
     * Closes the FIFO store and deletes the underlying file from the filesystem.
     * @return {@code true} if the file was successfully deleted.
     * @throws IOException if closing the file fails.
     */
    public boolean delete() throws IOException {
        this.writeLock.lock();
        try {
            this.enforceIsOpen();
            // Marking this closed makes FIFOFileBuilder.build create a new instance for this path
            // instead of returning this one.
            this.isClosed = true;
            this.randomAccessFile.close();

            return this.file.delete();
        } finally {
            this.writeLock.unlock();
        }
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Returns a custom iterator to iterate over the elements inside of this file-based store
     * starting from the first (frontElement) one to the last (rearElement) one.
     * @return an iterator to an ElementIterator.
     */
    public ElementIterator iterator() {
        return new ElementIterator();
    }

    /**
     * Returns the front element of this store without removing it.
     * @return A non-null byte[] of data if this store has any elements, or null otherwise
     * @throws IOException if file interaction fails.
     */
    public byte[] peek() throws IOException {
        byte[] data = null;
        this.writeLock.lock();
        try {
            this.enforceIsOpen();
            if (this.size() != 0) {
                data = this.readElementFromFile(this.frontElement);
            }
        } catch(FIFOFileCorruptedException fifoFileCorruptedException) {
            Log.e(TAG, "Detected element store corruption in peek() call", fifoFileCorruptedException);
            new MetricsRecorder(this.context).recordCount(TAG, "FIFOFileCorrupted");
            this.resetToEmptyState();
        } finally {
            this.writeLock.unlock();
        }
        return data;
    }

    /**
     * Returns the front element of this store and removes it from the FIFO .
     * @return A non-null byte[] of data if this store has any elements, or null otherwise
     * @throws IOException if an irrecoverable failure occurs while removing the element from the underlying file.
     */
    public byte[] poll() throws IOException {
        this.writeLock.lock();
        try {
            return this.pollInternal();
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Get n elements in the store: the first n, or the last n if requiresLatestElements is set.
     * If n is greater than the number of elements currently present, this call will fetch all
     * elements.
     * In either case, this call does not modify the store.
     *
     * @param numberOfElements number of elements to fetch. Valid values are -1 or greater than 0,
     *                         -1 means all OR fetch at most 'numberOfElements'.
     * @param requiresLatestElements whether to fetch the elements from the rear of the store.
     * @return publisher of the resultSet. Non null.
     */
    public IPublisher<byte[]> peek(final int numberOfElements, boolean requiresLatestElements) {
        // Nothing is read until subscription; the lock is taken in provide().
        return new PublisherImpl<byte[]>()
                .withProvider(new ElementProvider(numberOfElements, requiresLatestElements, false));
    }

    /**
     * Gets all the elements in the file ordered as they were inserted.
     * @return publisher to fetch all the elements in the file.
     * this call resets the store to an empty state after all elements have been emitted.
     * NOTE: this publisher locks writeLock. any modification to the FIFOFile will be waiting for
     * lock and will be run only after the provider has completed.
     */
    public IPublisher<byte[]> pollAll() {
        // Reading and resetting happen under one hold of writeLock, so no add can land between the
        // last read and the reset and be discarded.
        return new PublisherImpl<byte[]>()
                .withProvider(new ElementProvider(true));
    }
    /**
     * Reads 4 byte integer from the incoming buffer starting at offset.
     *
     * @param buf buffer to read - cannot be null
     * @param offset offset to read from.
     */
    public int readInt(final byte[] buf, final int offset) {
        if (buf == null) {
            throw new IllegalArgumentException("buf is null");
        }
        // Big-endian, the same byte order RandomAccessFile.writeInt uses when the file is seeded.
        // For example, 00 00 10 00 reads as 4096. Masking with 0xFF keeps sign extension out of
        // each byte.
        return ((buf[offset] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) +
               ((buf[offset + 2] & 0xFF) << 8) + (buf[offset + 3] & 0xFF);

    }

    /**
     * Gets the current number of elements in the FIFO store
     * @return the number of elements present in the FIFO file
     */
    public int size() {
        return this.elementCount;
    }

    /**
     * Writes 4 byte integer data to the offset byte in byte array.
     *
     * @param buf    buffer to write - has to be preallocated.
     * @param offset offset to write.
     * @param i      integer to write.
     */
    public void writeInt(final byte[] buf, final int offset, final int i) {
        if (buf == null) {
            throw new IllegalArgumentException("buf is null");
        }
        // Big-endian, the inverse of readInt.
        buf[offset] = (byte) (i >> 24);
        buf[offset + 1] = (byte) (i >> 16);
        buf[offset + 2] = (byte) (i >> 8);
        buf[offset + 3] = (byte) i;
    }

    /**
     * ElementProvider - provider to encapsulate querying of data and invoking the subscriber
     * on the data while holding the write lock.
     */
    public final class ElementProvider extends DataProviderImpl<byte[]> {
        public final int numberOfElements;
        public final boolean requiresLatestElements;

        public final boolean resetToEmptyState;


        /**
         * constructor.
         *
         * @param resetToEmptyState reset the FIFO file after reading all the elements from it.
         */
        public ElementProvider(boolean resetToEmptyState) {
            this(-1, false, resetToEmptyState);
        }

        public ElementProvider(final int numberOfElements, final boolean requiresLatestElements,
                boolean resetToEmptyState) {
            this.requiresLatestElements = requiresLatestElements;
            this.resetToEmptyState = resetToEmptyState;
            /**
             * handle invalid values for numberOfElements.
             */
            if(numberOfElements < -1) {
                this.numberOfElements = 0;
            }else {
                this.numberOfElements = numberOfElements;
            }
        }

        @Override
        public String getName() {
            return "ElementProvider";
        }

        @Override
        public void provide(final ISubscriber<byte[]> iSubscriber) {
            // An empty store or a count of 0 completes without taking the lock.
            if (size() == 0 || this.numberOfElements == 0) {
                iSubscriber.onCompleted();
            } else {
                try {
                    // The lock is held for the whole emission, including subscriber callbacks.
                    // Other threads block in add, poll and peek until provide returns.
                    FIFOFile.this.writeLock.lock();

                    // -1 means all elements present at this point.
                    int nItemsToRead = (numberOfElements == -1) ? size() : numberOfElements;
                    int count = 0;
                    ElementIterator it = iterator();

                    if (this.requiresLatestElements) {
                        int nItemsToSkip = 0;
                        // This keeps only the last n. For example, 10 elements with n = 3 skip 7
                        // and emit the last 3. When n exceeds size, nothing is skipped.
                        if (size() >= nItemsToRead) {
                            nItemsToSkip = size() - nItemsToRead;
                        }
                        for (int skipCount = 0; it.hasNext() && skipCount < nItemsToSkip ; skipCount++) {
                            it.next();
                        }
                    }

                    while (count < nItemsToRead && it.hasNext()) {
                        // Returning here still releases the lock in finally and skips the reset,
                        // so a cancelled pollAll leaves the elements in place.
                        if (this.getSubscription().isCancelled()) {
                            return;
                        }
                        final Element element = it.next();
                        count++;
                        iSubscriber.onNext(this.getSubscription(),
                                FIFOFile.this.readElementFromFile(element));
                    }

                    if (this.resetToEmptyState) {
                        /**
                         * elements present in the file are discarded.
                         */
                        FIFOFile.this.resetToEmptyState();
                    }

                    if (!this.getSubscription().isCancelled()) {
                        // Only a request that did not exceed the element count must emit exactly n
                        // elements.
                        if (nItemsToRead <= size() && count != nItemsToRead) {
                            throw new FIFOFileCorruptedException("Iterator failed to iterate requested number of elements");
                        }
                        iSubscriber.onCompleted();
                    }
                } catch (Exception exp) {
                    Log.e(TAG, "Error in providing elements ", exp);
                    String exceptionName = exp.getClass().getSimpleName();
                    new MetricsRecorder(FIFOFile.this.context)
                            .recordMinervaMetricEvent(MinervaMetricEventFactory
                                    .createIterationExceptionCount(exceptionName));
                    iSubscriber.onError(exp);
                } finally {
                    FIFOFile.this.writeLock.unlock();
                }
            }
        }
    }

    public final class ElementIterator {
        public int nextElementPosition;
        public int nextElementIndex;

        private ElementIterator() {
            //this is the absolute position of the first element.
            this.nextElementIndex = 0;
            // The iterator starts at the current front. The store must not change while iterating.
            this.nextElementPosition = FIFOFile.this.frontElement.getPosition();
        }

        /**
         * NOTE: the calling thread has to hold the write lock.
         *
         * @return true if iteration has more elements.
         */
        public boolean hasNext() {
            FIFOFile.this.enforceIsOpen();
            // This compares against the live count, so an add or poll during iteration changes
            // where it stops.
            return this.nextElementIndex != FIFOFile.this.elementCount;
        }

        /**
         * @return next element in the iteration sequence.
         */
        public Element next() throws IOException {
            FIFOFile.this.enforceIsOpen();
            if(FIFOFile.this.isEmpty() || (this.nextElementIndex >= FIFOFile.this.elementCount)) {
                throw new NoSuchElementException();
            }
            // The length is read from the file at each step. A bad length only surfaces when the
            // element's data is read.
            Element currentElement = FIFOFile.this.getElement(this.nextElementPosition);
            // This advances past the prefix and data, wrapping once.
            this.nextElementPosition = FIFOFile.this.wrapPosition(
                    currentElement.getPosition() + ELEMENT_COUNT_OFFSET + currentElement.getLength());
            this.nextElementIndex++;
            return currentElement;
        }
    }

    /**
     * The exception is unchecked so it can pass through methods declared to throw IOException.
     * poll() and peek() catch it and reset the store.
     */
    public static class FIFOFileCorruptedException extends RuntimeException {
        public FIFOFileCorruptedException(final String message) {
            super(message);
        }
    }
}
