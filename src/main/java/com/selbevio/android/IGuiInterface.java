/*
 * Binder IPC contract for GUI callbacks: a state string, a quit request, a purchase-restore result
 * code, and a premium flag with a map. Stub is the receiving side: onTransact decodes each
 * incoming transaction by code and calls the matching abstract method. Proxy is the sending side:
 * it writes the interface token and arguments into a Parcel and transacts with the same codes.
 * asInterface returns the local Stub when caller and implementation share a process, and a Proxy
 * otherwise. If a remote transact reports the code unhandled and a default implementation is
 * registered, the Proxy calls that default instead.
 */
package com.selbevio.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IGuiInterface extends IInterface {
    void quitApp() throws RemoteException;

    void restorePurchasesResult(int result) throws RemoteException;

    void setPremium(boolean premium, Map map) throws RemoteException;

    void stateChanged(String state) throws RemoteException;

    public abstract class Stub extends Binder implements IGuiInterface {
        private static final String DESCRIPTOR = "com.selbevio.android.IGuiInterface";
        /**
         * Stub's onTransact and Proxy's transact calls use these codes as bare literals, so both
         * sides must keep 1 to 4 mapped the same way.
         */
        static final int TRANSACTION_quitApp = 2;
        static final int TRANSACTION_restorePurchasesResult = 3;
        static final int TRANSACTION_setPremium = 4;
        static final int TRANSACTION_stateChanged = 1;

        public static IGuiInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process queryLocalInterface finds the Stub registered by
            // attachInterface, so calls become direct Java calls without parceling.
            return (localInterface == null || !(localInterface instanceof IGuiInterface)) ? new Proxy(binder) : (IGuiInterface) localInterface;
        }

        public static IGuiInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The process-wide default can be set only once; a second call, or a null impl, returns
         * false and leaves it unchanged.
         */
        public static boolean setDefaultImpl(IGuiInterface impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Each branch runs enforceInterface, which checks the token the Proxy wrote, then
            // reads the arguments in the order the Proxy wrote them.
            if (code != 1) {
                if (code == 2) {
                    data.enforceInterface(descriptor);
                    quitApp();
                    reply.writeNoException();
                    return true;
                } else if (code == 3) {
                    data.enforceInterface(descriptor);
                    restorePurchasesResult(data.readInt());
                    reply.writeNoException();
                    return true;
                } else if (code == 4) {
                    data.enforceInterface(descriptor);
                    // The boolean arrives as an int, where any nonzero value is true; the map is
                    // read with this class's loader so its values can be unmarshalled.
                    setPremium(data.readInt() != 0, data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                } else if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(descriptor);
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                stateChanged(data.readString());
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements IGuiInterface {
            /**
             * Static, so one fallback is shared by every Proxy in the process; it is consulted
             * only after a transact returns false.
             */
            public static IGuiInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void stateChanged(String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(state);
                    // transact returns false when the remote did not handle the code; only then,
                    // with a default set, is the call rerouted. Otherwise readException rethrows
                    // any exception the remote wrote into the reply.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().stateChanged(state);
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void quitApp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().quitApp();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void restorePurchasesResult(int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(result);
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().restorePurchasesResult(result);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setPremium(boolean premium, Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Encodes the flag as 1 or 0 and then the map, matching the readInt and
                    // readHashMap order in onTransact.
                    data.writeInt(premium ? 1 : 0);
                    data.writeMap(map);
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setPremium(premium, map);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder is null, so it cannot carry IPC itself; it suits callers
     * that need an IGuiInterface that ignores every callback.
     */
    class Default implements IGuiInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void stateChanged(String state) throws RemoteException {
        }

        @Override
        public void quitApp() throws RemoteException {
        }

        @Override
        public void restorePurchasesResult(int result) throws RemoteException {
        }

        @Override
        public void setPremium(boolean premium, Map map) throws RemoteException {
        }
    }
}
