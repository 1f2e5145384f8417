package b.c.a;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Stand-in for protobuf-lite's Parser, under the name the app's code gives it: reads one message
 * from bytes.
 *
 * @param <T> message type
 */
public interface c<T> {
    /**
     * @throws InvalidProtocolBufferException when the bytes are not a valid message
     */
    T a(byte[] data) throws InvalidProtocolBufferException;
}
