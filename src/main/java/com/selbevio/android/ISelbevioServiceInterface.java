/*
 * Defines a Binder remote-call contract of seven void commands and the two ends that carry it
 * between processes. A caller turns an IBinder into the interface with Stub.asInterface, which
 * returns the local object when the service runs in the same process and a Proxy otherwise. Each
 * Proxy method writes the interface token and its arguments into a Parcel and sends a numbered
 * transaction. The service's Stub subclass receives it in onTransact, checks the token, reads the
 * arguments in the same order and runs its own implementation. A process-wide default
 * implementation, set once, takes over calls the remote side reports as unhandled.
 */
package com.selbevio.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISelbevioServiceInterface extends android.os.IInterface {
  abstract static class Stub extends Binder implements ISelbevioServiceInterface {

    /**
     * Interface token: the Proxy writes it at the start of every request, and onTransact's
     * enforceInterface rejects requests carrying another token, so both processes must use the
     * same string.
     */
    private static final String DESCRIPTOR = "com.selbevio.android.ISelbevioServiceInterface";

    /**
     * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Proxy and Stub pick the
     * method only by this number, so changing or reordering the values breaks peers built with the
     * old numbering.
     */
    static final int TRANSACTION_disconnect = 1;

    static final int TRANSACTION_connect = 2;

    static final int TRANSACTION_cancel = 3;

    static final int TRANSACTION_connectService = 4;

    static final int TRANSACTION_setUsernamePassword = 5;

    static final int TRANSACTION_restorePurchases = 6;

    static final int TRANSACTION_sendStartupValues = 7;

    public Stub() {
      // Registering the descriptor lets queryLocalInterface return this object, which is how
      // asInterface detects a same-process caller.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder and the object itself when it lives in this process, where
     * calls run directly with no parceling; otherwise it returns a new Proxy that forwards each
     * call through transact.
     */
    public static ISelbevioServiceInterface asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof ISelbevioServiceInterface) {
        return (ISelbevioServiceInterface) iin;
      }
      return new ISelbevioServiceInterface.Stub.Proxy(obj);
    }

    public static ISelbevioServiceInterface getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    /**
     * The default can be set only once: a second call, or a null argument, leaves it unchanged and
     * returns false.
     */
    public static boolean setDefaultImpl(ISelbevioServiceInterface impl) {
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Unknown codes fall through to Binder's own handling. Each known case checks the token,
      // reads the arguments, calls the abstract method and writes the empty exception header that
      // the Proxy's readException expects.
      switch (code) {
        // Lets a peer ask which interface this binder implements.
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        case TRANSACTION_disconnect:
          {
            data.enforceInterface(DESCRIPTOR);
            disconnect();
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_connect:
          {
            data.enforceInterface(DESCRIPTOR);
            connect();
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_cancel:
          {
            data.enforceInterface(DESCRIPTOR);
            cancel();
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_connectService:
          {
            data.enforceInterface(DESCRIPTOR);
            connectService();
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_setUsernamePassword:
          {
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read in the order the Proxy writes them, username then password;
            // reordering either side swaps the values.
            java.lang.String _arg0;
            _arg0 = data.readString();
            java.lang.String _arg1;
            _arg1 = data.readString();
            setUsernamePassword(_arg0, _arg1);
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_restorePurchases:
          {
            data.enforceInterface(DESCRIPTOR);
            restorePurchases();
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_sendStartupValues:
          {
            data.enforceInterface(DESCRIPTOR);
            java.util.Map parameter;
            // The map arrives untyped; this class's loader is passed so that values of app-defined
            // Parcelable types can be rebuilt.
            parameter = data.readHashMap(this.getClass().getClassLoader());
            sendStartupValues(parameter);
            reply.writeNoException();
            return true;
          }
        default:
          {
            return super.onTransact(code, data, reply, flags);
          }
      }
    }

    private static class Proxy implements ISelbevioServiceInterface {

      /**
       * Shared by all Proxy instances and set through Stub.setDefaultImpl; while null, failed
       * transactions are not redirected.
       */
      public static ISelbevioServiceInterface sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void disconnect() throws RemoteException {
        // Both parcels come from the pool and are returned in the finally block, even when the
        // default implementation handles the call or an exception escapes.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 makes the call synchronous, so the caller blocks until the remote side replies.
          // A false result means the remote side did not handle the code; only then, and only when
          // a default is set, does the call go to the local fallback instead of reading the reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().disconnect();
            return;
          }
          // Rethrows an exception the remote side recorded in the reply; after a normal call it
          // reads the empty header and returns.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void connect() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().connect();
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void cancel() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().cancel();
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void connectService() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_connectService, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().connectService();
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setUsernamePassword(String username, String password) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written in the order onTransact reads them.
          _data.writeString(username);
          _data.writeString(password);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUsernamePassword, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().setUsernamePassword(username, password);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void restorePurchases() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_restorePurchases, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().restorePurchases();
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void sendStartupValues(java.util.Map parameter) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeMap accepts only values a Parcel can write; the receiving side rebuilds them as a
          // HashMap.
          _data.writeMap(parameter);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendStartupValues, _data, _reply, 0);
          if (!_status && ISelbevioServiceInterface.Stub.getDefaultImpl() != null) {
            ISelbevioServiceInterface.Stub.getDefaultImpl().sendStartupValues(parameter);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }

  /**
   * Each command returns nothing. Through a Proxy it throws RemoteException when the transaction
   * itself fails.
   */
  void disconnect() throws RemoteException;

  void connect() throws RemoteException;

  void cancel() throws RemoteException;

  void connectService() throws RemoteException;

  void setUsernamePassword(String username, String password) throws RemoteException;

  void restorePurchases() throws RemoteException;

  void sendStartupValues(java.util.Map parameter) throws RemoteException;

  /**
   * No-op implementation of every command, with asBinder returning null; it can be passed to
   * Stub.setDefaultImpl so that unhandled calls are silently dropped.
   */
  class Default implements ISelbevioServiceInterface {

    @Override
    public void disconnect() throws RemoteException {}

    @Override
    public void connect() throws RemoteException {}

    @Override
    public void cancel() throws RemoteException {}

    @Override
    public void connectService() throws RemoteException {}

    @Override
    public void setUsernamePassword(String username, String password) throws RemoteException {}

    @Override
    public void restorePurchases() throws RemoteException {}

    @Override
    public void sendStartupValues(java.util.Map parameter) throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
