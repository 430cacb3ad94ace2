/*
 * Defines a Binder interface through which a client registers and unregisters an
 * IBlueDAGServiceCallback with a service, possibly in another process. The service side subclasses
 * Stub and implements both methods, and onTransact unpacks each incoming call by transaction code.
 * The client calls Stub.asInterface on the binder it received and gets either the Stub itself,
 * inside one process, or a Proxy that writes each call into a Parcel and sends it. Callbacks
 * travel as binders, so the service can call back through them across processes.
 */
package com.bratarex.dagdetectionuhf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBlueDAGService extends IInterface
{
  void registerCallback(IBlueDAGServiceCallback callback) throws RemoteException;
  void unregisterCallback(IBlueDAGServiceCallback callback) throws RemoteException;

  public static abstract class Stub extends Binder implements IBlueDAGService
  {
    /**
     * Token written first by Proxy and checked by enforceInterface in onTransact; both ends must
     * use the same string or the call is rejected.
     */
    private static final String DESCRIPTOR = "com.bratarex.dagdetectionuhf.IBlueDAGService";
    /**
     * Codes shared by Proxy and onTransact; 1 equals FIRST_CALL_TRANSACTION, and renumbering one
     * side breaks the other.
     */
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_unregisterCallback = 2;

    public Stub()
    {
      // Registering itself lets queryLocalInterface find this object, which is how asInterface
      // skips the Parcel path within one process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object when the binder belongs to this process,
     * and otherwise a new Proxy around it.
     */
    public static IBlueDAGService asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IBlueDAGService)
        return (IBlueDAGService)iin;
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_registerCallback:
          data.enforceInterface(DESCRIPTOR);
          // A null callback arrives as a null binder, which asInterface turns back into null
          // before the implementation sees it.
          registerCallback(IBlueDAGServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case TRANSACTION_unregisterCallback:
          data.enforceInterface(DESCRIPTOR);
          unregisterCallback(IBlueDAGServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
      }
      // Any other code goes to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IBlueDAGService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public void registerCallback(IBlueDAGServiceCallback callback) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
          // Flags 0 makes the call synchronous. A false status goes to the default implementation
          // when one is set; otherwise readException rethrows any exception the service wrote into
          // the reply.
          boolean status = mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
          if (!status && getDefaultImpl() != null)
          {
            getDefaultImpl().registerCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when the call throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void unregisterCallback(IBlueDAGServiceCallback callback) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
          boolean status = mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!status && getDefaultImpl() != null)
          {
            getDefaultImpl().unregisterCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * One field shared by every Proxy in the process.
       */
      public static IBlueDAGService sDefaultImpl;
    }

    /**
     * Keeps only the first non-null implementation; a later call or a null argument returns false.
     */
    public static boolean setDefaultImpl(IBlueDAGService impl)
    {
      if (Proxy.sDefaultImpl != null)
      {
        return false;
      }
      if (impl != null)
      {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static IBlueDAGService getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
  }

  /**
   * Implementation whose methods do nothing and whose asBinder returns null, usable as the
   * fallback given to setDefaultImpl.
   */
  class Default implements IBlueDAGService
  {
    @Override
    public void registerCallback(IBlueDAGServiceCallback callback) throws RemoteException
    {
    }

    @Override
    public void unregisterCallback(IBlueDAGServiceCallback callback) throws RemoteException
    {
    }

    @Override
    public IBinder asBinder()
    {
      return null;
    }
  }
}
