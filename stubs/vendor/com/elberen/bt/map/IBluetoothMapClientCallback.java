// Stand-in for the watch vendor's Bluetooth framework interface
// com.elberen.bt.map.IBluetoothMapClientCallback, which cannot be had here. Written from what
// com.elberen.bt.map.IBluetoothMapClient calls: a Binder interface the client registers, passed
// as its binder.
package com.elberen.bt.map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The callback a MAP client registers with IBluetoothMapClient.registerCallback. It carries no
 * calls of its own here; only its binder crosses.
 */
public abstract interface IBluetoothMapClientCallback extends IInterface
{
  /**
   * The client side extends this class. The same object registered and unregistered reaches the
   * service as the same binder.
   */
  public static abstract class Stub extends Binder
    implements IBluetoothMapClientCallback
  {
    private static final String DESCRIPTOR = "com.elberen.bt.map.IBluetoothMapClientCallback";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IBluetoothMapClientCallback asInterface(IBinder binder)
    {
      IBluetoothMapClientCallback callback;
      // A null binder gives a null callback.
      if (binder == null)
      {
        callback = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        // In the same process the query returns the Stub itself.
        if ((localInterface != null) && ((localInterface instanceof IBluetoothMapClientCallback)))
          callback = (IBluetoothMapClientCallback)localInterface;
        else
          callback = new Proxy(binder);
      }
      return callback;
    }

    public IBinder asBinder()
    {
      return this;
    }

    private static class Proxy
      implements IBluetoothMapClientCallback
    {
      private final IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }
    }
  }
}
