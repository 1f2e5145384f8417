package b.a.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Stand-in for the log-analyzer app's binder API: one call, {@link #process}, that asks for a log
 * analysis. {@link Stub} is what a service (the real app or a fake one) implements;
 * {@link Stub.Proxy} calls it through an {@link IBinder} with {@link Parcel}s. Transaction: code
 * {@link IBinder#FIRST_CALL_TRANSACTION}; request = interface token {@link Stub#DESCRIPTOR}, then
 * int 1 and the {@link RequestModel} (int 0 for none); reply = no-exception marker, then int 1 and
 * the {@link ResponseModel} (int 0 for none).
 */
public interface LogAnalyzerService extends IInterface {
    ResponseModel process(RequestModel request) throws RemoteException;

    /**
     * Base of a service implementation.
     */
    abstract class Stub extends Binder implements LogAnalyzerService {
        public static final String DESCRIPTOR = LogAnalyzerService.class.getName();
        public static final int TRANSACTION_process = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps any binder, this process's own included, in a {@link Proxy}.
         *
         * @return null for a null binder
         */
        public static LogAnalyzerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_process) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            final RequestModel request =
                    data.readInt() != 0 ? RequestModel.CREATOR.createFromParcel(data) : null;
            final ResponseModel response = process(request);
            reply.writeNoException();
            if (response == null) {
                reply.writeInt(0);
            } else {
                reply.writeInt(1);
                response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
            return true;
        }

        /**
         * Calls a service through its binder.
         */
        public static class Proxy implements LogAnalyzerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ResponseModel process(RequestModel request) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    remote.transact(TRANSACTION_process, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ResponseModel.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
