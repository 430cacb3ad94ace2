/*
 * Declares a binder interface with two remote calls, add and vibe, together with the stub and
 * proxy that carry them between processes. A service extends Stub and implements both methods;
 * onTransact checks the interface token, picks the method by transaction code, writes the
 * no-exception marker and then the int result. A client passes an IBinder to Stub.asInterface and
 * gets either the local object or a Proxy, which writes the token and arguments in the order
 * onTransact reads them. When transact returns false, Proxy falls back to a default implementation
 * set once through setDefaultImpl, which is shared by all proxies.
 */
package com.bratarex.dagdetectionuhf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISecondaryBlueDAGService extends IInterface {
    int add(int first, int second) throws RemoteException;

    boolean vibe() throws RemoteException;

    public static abstract class Stub extends Binder implements ISecondaryBlueDAGService {
        private static final String DESCRIPTOR = "com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService";
        /**
         * These constants must agree with the literal codes 1 and 2 passed to transact in Proxy
         * and compared in onTransact; changing only the constants changes neither side.
         */
        static final int TRANSACTION_add = 1;
        static final int TRANSACTION_vibe = 2;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it when the caller runs in the same process.
         */
        public Stub() {
            attachInterface(this, "com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
        }

        /**
         * A null binder gives null, a binder from this process gives the Stub itself so calls skip
         * parceling, and any other binder is wrapped in a new Proxy on every call.
         */
        public static ISecondaryBlueDAGService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
            if (iInterface != null && iInterface instanceof ISecondaryBlueDAGService)
                return (ISecondaryBlueDAGService)iInterface;
            return new Proxy(binder);
        }

        /**
         * Only the first non-null implementation is kept; later calls return false and leave the
         * stored one unchanged.
         */
        public static boolean setDefaultImpl(ISecondaryBlueDAGService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISecondaryBlueDAGService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    // 1598968902 is the interface transaction ('_NTF')
                    if (code != 1598968902)
                        return super.onTransact(code, data, reply, flags);
                    reply.writeString("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
                    return true;
                }
                data.enforceInterface("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
                // The boolean crosses the binder as 1 or 0, and Proxy.vibe turns any non-zero
                // value back into true.
                int result = vibe() ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            data.enforceInterface("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
            // Java evaluates arguments left to right, so the first readInt becomes first and the
            // second becomes second, matching the write order in Proxy.add.
            int result = add(data.readInt(), data.readInt());
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ISecondaryBlueDAGService {
            public static ISecondaryBlueDAGService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int add(int first, int second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
                    data.writeInt(first);
                    data.writeInt(second);
                    // A false return from transact means the remote did not handle the code; only
                    // then, and only if a default implementation exists, is the call served
                    // locally.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null)
                        return Stub.getDefaultImpl().add(first, second);
                    // readException rethrows any exception the remote recorded, so it must come
                    // before readInt because onTransact writes its marker ahead of the value.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService";
            }

            public boolean vibe() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bratarex.dagdetectionuhf.ISecondaryBlueDAGService");
                    if (!this.mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null)
                        return Stub.getDefaultImpl().vibe();
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation returning 0, false and a null binder, suitable for passing to
     * setDefaultImpl.
     */
    public static class Default implements ISecondaryBlueDAGService {
        public int add(int first, int second) throws RemoteException {
            return 0;
        }

        public IBinder asBinder() {
            return null;
        }

        public boolean vibe() throws RemoteException {
            return false;
        }
    }
}
