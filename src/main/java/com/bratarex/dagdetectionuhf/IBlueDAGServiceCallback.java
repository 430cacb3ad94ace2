/*
 * Defines the one-method Binder interface a service uses to push a string to a registered client.
 * The client subclasses Stub and implements valueChanged; the service receives it through
 * IBlueDAGService.registerCallback, already wrapped by Stub.asInterface, so calling it reaches a
 * Proxy that writes the string into a Parcel when the client is in another process. Calls are
 * synchronous, so the caller waits until valueChanged returns on the other side.
 */
package com.bratarex.dagdetectionuhf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBlueDAGServiceCallback extends IInterface
{
  void valueChanged(String value) throws RemoteException;

  public static abstract class Stub extends Binder implements IBlueDAGServiceCallback
  {
    /**
     * Must match on both ends; enforceInterface checks it against the token Proxy writes first.
     */
    private static final String DESCRIPTOR = "com.bratarex.dagdetectionuhf.IBlueDAGServiceCallback";
    static final int TRANSACTION_valueChanged = 1;

    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Null stays null, a binder from this process yields the local object, and any other binder
     * gets a new Proxy.
     */
    public static IBlueDAGServiceCallback asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IBlueDAGServiceCallback)
        return (IBlueDAGServiceCallback)iin;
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
        case TRANSACTION_valueChanged:
          data.enforceInterface(DESCRIPTOR);
          // The string may be null, since Parcel carries a null string through writeString and
          // readString.
          valueChanged(data.readString());
          reply.writeNoException();
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IBlueDAGServiceCallback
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
      public void valueChanged(String value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          // On a false status with a default implementation set, the call is handed to it instead
          // of reading a reply.
          boolean status = mRemote.transact(TRANSACTION_valueChanged, _data, _reply, 0);
          if (!status && getDefaultImpl() != null)
          {
            getDefaultImpl().valueChanged(value);
            return;
          }
          _reply.readException();
        }
        finally
        {
          // Returns both parcels to the pool even when the call throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      public static IBlueDAGServiceCallback sDefaultImpl;
    }

    /**
     * Keeps only the first non-null implementation and returns false otherwise.
     */
    public static boolean setDefaultImpl(IBlueDAGServiceCallback impl)
    {
      if (Stub.Proxy.sDefaultImpl != null)
      {
        return false;
      }
      if (impl != null)
      {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static IBlueDAGServiceCallback getDefaultImpl()
    {
      return Stub.Proxy.sDefaultImpl;
    }
  }

  /**
   * Implementation whose valueChanged ignores its argument and whose asBinder returns null.
   */
  class Default implements IBlueDAGServiceCallback
  {
    @Override
    public void valueChanged(String value) throws RemoteException
    {
    }

    @Override
    public IBinder asBinder()
    {
      return null;
    }
  }
}
