/*
 * Defines a Binder IPC contract of twenty operations, most aimed at a BluetoothDevice server plus
 * an instance number and tagged with a caller id string. Callers get an implementation through
 * Stub.asInterface, which returns the local object when the binder lives in this process and
 * otherwise wraps it in Proxy. Proxy writes the descriptor token and then the arguments into a
 * Parcel in a fixed order, sends them under a numbered transaction code, and reads back an
 * exception header followed by the result. Stub.onTransact does the reverse: it checks the token,
 * reads the same fields in the same order and calls the matching abstract method. Both sides
 * depend only on the descriptor string, the code numbering and the field order, so all three must
 * change together.
 */
package com.elberen.bt.map;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through Proxy crosses a process boundary
 * and can fail in transit. Calls on a local Stub subclass go straight to the implementation with
 * no marshalling.
 */
public abstract interface IBluetoothMapClient extends IInterface
{
  /**
   * Sent as code 8. A null server is allowed: it travels as a single 0 marker and reaches the
   * implementation as null.
   */
  public abstract boolean abortOperation(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  /**
   * Sent as code 6. It has the same wire layout as disconnect, abortOperation, updateInbox and the
   * two notification methods: client id, nullable device, then instance id.
   */
  public abstract boolean connect(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  public abstract boolean disconnect(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  /**
   * The only operation with no arguments and no result. Its reply under code 9 carries just the
   * exception header.
   */
  public abstract void disconnectAll()
    throws RemoteException;

  /**
   * Sent as code 12. maxLength and offset cross unchanged as two ints in that order, with no range
   * check on either side, so any limits must be enforced by the implementation.
   */
  public abstract boolean getFolderList(String clientId, BluetoothDevice server, int serverInstanceId, int maxLength, int offset, boolean returnAsObject)
    throws RemoteException;

  /**
   * The only method that returns a String. Code 11 sends it back with writeString, so a null
   * result reaches the caller as null.
   */
  public abstract String getFolderPath(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  /**
   * Sent as code 14. charset crosses as one raw byte and is not interpreted by either side of the
   * transport.
   */
  public abstract boolean getMessage(String clientId, BluetoothDevice server, int serverInstanceId, String messageHandle, byte charset, boolean includeAttachments, boolean returnAsObject)
    throws RemoteException;

  /**
   * Sent as code 13, the longest argument list. Both filters are nullable Parcelables, and each is
   * preceded by its own presence marker, so either one can be omitted without affecting the other.
   */
  public abstract boolean getMessageList(String clientId, BluetoothDevice server, int serverInstanceId, int maxLength, int offset, BluetoothMessageListFilter listFilter, BluetoothMessageParameterFilter paramFilter, boolean returnAsObject)
    throws RemoteException;

  /**
   * Sent as code 20. Like searchMseInstances (code 3), it carries only the client id and the
   * device, with no instance number.
   */
  public abstract boolean getMseInstances(String clientId, BluetoothDevice server)
    throws RemoteException;

  /**
   * Sent as code 17. contentUri is passed as a plain string and is not parsed here; isRetry and
   * autoSend each become a separate int flag.
   */
  public abstract boolean pushMessage(String clientId, BluetoothDevice server, int serverInstanceId, String contentUri, byte charset, boolean isRetry, boolean autoSend)
    throws RemoteException;

  /**
   * Sent as code 1. The callback crosses as a strong binder, so the receiving side gets an object
   * it can call back into the caller's process.
   */
  public abstract boolean registerCallback(String clientId, IBluetoothMapClientCallback callback)
    throws RemoteException;

  public abstract boolean registerForNotification(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  public abstract boolean searchMseInstances(String clientId, BluetoothDevice server)
    throws RemoteException;

  /**
   * Sent as code 10. folderPath is written after the instance id and read back in that same
   * position.
   */
  public abstract boolean setFolderPath(String clientId, BluetoothDevice server, int serverInstanceId, String folderPath)
    throws RemoteException;

  /**
   * Sent as code 16. statusType crosses as a single byte, and isSet is sent as 1 or 0.
   */
  public abstract boolean setMessageStatus(String clientId, BluetoothDevice server, int serverInstanceId, String messageHandle, byte statusType, boolean isSet)
    throws RemoteException;

  /**
   * Sent as code 4. Its only argument is the name string; there is no device or client id.
   */
  public abstract boolean startNotificationServer(String name)
    throws RemoteException;

  /**
   * Sent as code 5. It has no arguments and returns a boolean.
   */
  public abstract boolean stopNotificationServer()
    throws RemoteException;

  public abstract boolean unregisterCallback(String clientId, IBluetoothMapClientCallback callback)
    throws RemoteException;

  public abstract boolean unregisterForNotification(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  public abstract boolean updateInbox(String clientId, BluetoothDevice server, int serverInstanceId)
    throws RemoteException;

  /**
   * Server-side base class. An implementation extends Stub and supplies the twenty methods;
   * incoming transactions are unpacked by onTransact and routed to those methods.
   */
  public static abstract class Stub extends Binder
    implements IBluetoothMapClient
  {
    /**
     * This is the interface token. Proxy writes it first into every request, and onTransact checks
     * it with enforceInterface, so a mismatch fails the call before any argument is read. The same
     * text also appears as literals throughout, and every copy must stay identical for tokens to
     * match.
     */
    private static final String DESCRIPTOR = "com.elberen.bt.map.IBluetoothMapClient";
    /**
     * These name the transaction codes. onTransact and Proxy use the matching literal numbers, so
     * renumbering a constant without changing those literals breaks dispatch. The codes run from 1
     * to 20 with no gaps or duplicates.
     */
    static final int TRANSACTION_abortOperation = 8;
    static final int TRANSACTION_connect = 6;
    static final int TRANSACTION_disconnect = 7;
    static final int TRANSACTION_disconnectAll = 9;
    static final int TRANSACTION_getFolderList = 12;
    static final int TRANSACTION_getFolderPath = 11;
    static final int TRANSACTION_getMessage = 14;
    static final int TRANSACTION_getMessageList = 13;
    static final int TRANSACTION_getMseInstances = 20;
    static final int TRANSACTION_pushMessage = 17;
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_registerForNotification = 18;
    static final int TRANSACTION_searchMseInstances = 3;
    static final int TRANSACTION_setFolderPath = 10;
    static final int TRANSACTION_setMessageStatus = 16;
    static final int TRANSACTION_startNotificationServer = 4;
    static final int TRANSACTION_stopNotificationServer = 5;
    static final int TRANSACTION_unregisterCallback = 2;
    static final int TRANSACTION_unregisterForNotification = 19;
    static final int TRANSACTION_updateInbox = 15;

    /**
     * Registers this object under the descriptor. That registration is what lets
     * queryLocalInterface in asInterface find the object and skip marshalling for callers in the
     * same process.
     */
    public Stub()
    {
      attachInterface(this, "com.elberen.bt.map.IBluetoothMapClient");
    }

    /**
     * Returns null for a null binder. Otherwise it returns the local implementation if the binder
     * was registered in this process under the descriptor, or a new Proxy on every call if not.
     * For example, passing a Stub subclass instance returns that same instance, while a binder
     * from another process gets wrapped.
     */
    public static IBluetoothMapClient asInterface(IBinder binder)
    {
      IBluetoothMapClient client;
      if (binder == null)
      {
        client = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.elberen.bt.map.IBluetoothMapClient");
        // The instanceof check means an object registered under the descriptor that does not
        // implement this interface is not cast. Such a binder falls through to a Proxy instead.
        if ((localInterface != null) && ((localInterface instanceof IBluetoothMapClient)))
          client = (IBluetoothMapClient)localInterface;
        else
          client = new Proxy(binder);
      }
      return client;
    }

    /**
     * Stub is itself the Binder, so the local object and its binder are the same instance.
     */
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Every numbered case follows one pattern. It verifies the token, reads the arguments in
     * exactly the order Proxy wrote them, calls the implementation, writes a no-exception header
     * and then writes the result. Returning true tells Binder the code was handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled;
      switch (code)
      {
      case 1:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        // Reads the strong binder that Proxy wrote and converts it into a callable callback
        // interface.
        IBluetoothMapClientCallback callback = IBluetoothMapClientCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = registerCallback(clientId, callback);
        reply.writeNoException();
        // Booleans go back as int 1 or 0, and Proxy treats any nonzero value as true.
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 2:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        IBluetoothMapClientCallback callback = IBluetoothMapClientCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = unregisterCallback(clientId, callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 3:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        // This is the presence marker. Nonzero means a BluetoothDevice follows and is rebuilt from
        // its creator; zero means the caller passed null and no device bytes follow.
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        boolean result = searchMseInstances(clientId, server);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 4:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String name = data.readString();
        boolean result = startNotificationServer(name);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 5:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        boolean result = stopNotificationServer();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 6:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        // Read after the device because Proxy writes it after the device payload. Reading it
        // earlier would consume the device's bytes instead.
        int serverInstanceId = data.readInt();
        boolean result = connect(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 7:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        boolean result = disconnect(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 8:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        boolean result = abortOperation(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      // No result follows the header, which matches the void method.
      case 9:
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        disconnectAll();
        reply.writeNoException();
        handled = true;
        break;
      case 10:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        String folderPath = data.readString();
        boolean result = setFolderPath(clientId, server, serverInstanceId, folderPath);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 11:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        String result = getFolderPath(clientId, server, serverInstanceId);
        reply.writeNoException();
        // writeString accepts null, so a null path reaches the caller unchanged.
        reply.writeString(result);
        handled = true;
        break;
      }
      case 12:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        int maxLength = data.readInt();
        int offset = data.readInt();
        // Four ints follow the device, in this order: instance id, maxLength, offset, then the
        // returnAsObject flag.
        boolean returnAsObject = data.readInt() != 0;
        boolean result = getFolderList(clientId, server, serverInstanceId, maxLength, offset, returnAsObject);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 13:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        int maxLength = data.readInt();
        int offset = data.readInt();
        // Each filter has its own marker. The list filter can be absent while the parameter filter
        // is present, or the reverse, and the reads stay aligned either way.
        BluetoothMessageListFilter listFilter;
        if (data.readInt() != 0)
          listFilter = BluetoothMessageListFilter.CREATOR.createFromParcel(data);
        else
          listFilter = null;
        BluetoothMessageParameterFilter paramFilter;
        if (data.readInt() != 0)
          paramFilter = BluetoothMessageParameterFilter.CREATOR.createFromParcel(data);
        else
          paramFilter = null;
        // This is the last field. It is read only after both filter payloads have been consumed,
        // because Proxy writes it after them.
        boolean returnAsObject = data.readInt() != 0;
        boolean result = getMessageList(clientId, server, serverInstanceId, maxLength, offset, listFilter, paramFilter, returnAsObject);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 14:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        String messageHandle = data.readString();
        // charset is one byte read with readByte, mirroring writeByte in Proxy. Reading it as an
        // int would misalign every field after it.
        byte charset = data.readByte();
        boolean includeAttachments = data.readInt() != 0;
        boolean returnAsObject = data.readInt() != 0;
        boolean result = getMessage(clientId, server, serverInstanceId, messageHandle, charset, includeAttachments, returnAsObject);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 15:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        boolean result = updateInbox(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 16:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        String messageHandle = data.readString();
        // statusType is a single byte, followed by isSet as an int flag.
        byte statusType = data.readByte();
        boolean isSet = data.readInt() != 0;
        boolean result = setMessageStatus(clientId, server, serverInstanceId, messageHandle, statusType, isSet);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 17:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        // contentUri is read as a string, followed by charset as a byte and then two int flags:
        // isRetry first, autoSend second.
        String contentUri = data.readString();
        byte charset = data.readByte();
        boolean isRetry = data.readInt() != 0;
        boolean autoSend = data.readInt() != 0;
        boolean result = pushMessage(clientId, server, serverInstanceId, contentUri, charset, isRetry, autoSend);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 18:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        boolean result = registerForNotification(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 19:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        int serverInstanceId = data.readInt();
        boolean result = unregisterForNotification(clientId, server, serverInstanceId);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      case 20:
      {
        data.enforceInterface("com.elberen.bt.map.IBluetoothMapClient");
        String clientId = data.readString();
        BluetoothDevice server;
        if (data.readInt() != 0)
          server = BluetoothDevice.CREATOR.createFromParcel(data);
        else
          server = null;
        boolean result = getMseInstances(clientId, server);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        handled = true;
        break;
      }
      // This case needs no token check, because it is how a remote caller learns the descriptor in
      // the first place.
      case 1598968902:
        // INTERFACE_TRANSACTION: report the descriptor
        reply.writeString("com.elberen.bt.map.IBluetoothMapClient");
        handled = true;
        break;
      default:
        // Unknown codes go to Binder.onTransact, which handles the framework's own codes and
        // returns false for anything else.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    /**
     * Client-side implementation used when the binder belongs to another process. Each method
     * marshals its arguments, makes a blocking transact and unmarshals the reply.
     */
    private static class Proxy
      implements IBluetoothMapClient
    {
      /**
       * The remote binder that every call is sent through. It is set once in the constructor and
       * never replaced.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      /**
       * Returns the remote binder, not this object. Passing a Proxy's binder back into asInterface
       * therefore wraps the same binder again instead of nesting proxies.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public boolean abortOperation(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        // Parcels come from a shared pool. Both are returned in the finally block even when
        // transact or readException throws, and neither may be touched after recycle.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token goes first because onTransact enforces it before reading anything else.
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          // A null device is encoded as a single 0 int. Otherwise the code writes 1 and then the
          // device's own parcel form, matching the marker check in onTransact.
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Flags 0 makes this a two-way call that blocks until the other side has written the
          // reply.
          this.mRemote.transact(8, data, reply, 0);
          // Rethrows any exception the remote side reported, before the result int is read. On a
          // normal reply it only consumes the no-exception header.
          reply.readException();
          // Any nonzero int counts as true.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean connect(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Code 6 must match case 6 in onTransact. Otherwise the call lands on a different
          // method, which misreads the arguments.
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean disconnect(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Sent as code 7 with the same three fields as connect.
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void disconnectAll()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          // This is still a blocking call. It waits for the remote disconnectAll to finish and
          // surfaces its exception, although no result is read.
          this.mRemote.transact(9, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean getFolderList(String clientId, BluetoothDevice server, int serverInstanceId, int maxLength, int offset, boolean returnAsObject)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // maxLength, offset and then the flag are written in the exact order that case 12 reads
          // them.
          data.writeInt(maxLength);
          data.writeInt(offset);
          data.writeInt(returnAsObject ? 1 : 0);
          this.mRemote.transact(12, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getFolderPath(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          // May be null if the implementation returned null, because writeString and readString
          // carry null through.
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Not part of the interface. It lets code holding a Proxy read the descriptor without making
       * a transaction.
       */
      public String getInterfaceDescriptor()
      {
        return "com.elberen.bt.map.IBluetoothMapClient";
      }

      public boolean getMessage(String clientId, BluetoothDevice server, int serverInstanceId, String messageHandle, byte charset, boolean includeAttachments, boolean returnAsObject)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          data.writeString(messageHandle);
          // charset is written as a raw byte and read back with readByte in case 14. The two flags
          // that follow are ints.
          data.writeByte(charset);
          data.writeInt(includeAttachments ? 1 : 0);
          data.writeInt(returnAsObject ? 1 : 0);
          this.mRemote.transact(14, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean getMessageList(String clientId, BluetoothDevice server, int serverInstanceId, int maxLength, int offset, BluetoothMessageListFilter listFilter, BluetoothMessageParameterFilter paramFilter, boolean returnAsObject)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          data.writeInt(maxLength);
          data.writeInt(offset);
          // The markers for the two filters are written independently, so a null filter adds only
          // its 0 int.
          if (listFilter != null)
          {
            data.writeInt(1);
            listFilter.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if (paramFilter != null)
          {
            data.writeInt(1);
            paramFilter.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // returnAsObject comes after both filter payloads. Moving it would shift every read in
          // case 13.
          data.writeInt(returnAsObject ? 1 : 0);
          this.mRemote.transact(13, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean getMseInstances(String clientId, BluetoothDevice server)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Unlike most calls, no instance id is written for code 20, and case 20 reads none.
          this.mRemote.transact(20, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean pushMessage(String clientId, BluetoothDevice server, int serverInstanceId, String contentUri, byte charset, boolean isRetry, boolean autoSend)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // contentUri, charset, isRetry and autoSend follow the instance id in the order case 17
          // expects.
          data.writeString(contentUri);
          data.writeByte(charset);
          data.writeInt(isRetry ? 1 : 0);
          data.writeInt(autoSend ? 1 : 0);
          this.mRemote.transact(17, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean registerCallback(String clientId, IBluetoothMapClientCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          // A null callback is sent as a null binder, which avoids calling asBinder on null.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean registerForNotification(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Sent as code 18. Its field layout is identical to unregisterForNotification apart from
          // the code.
          this.mRemote.transact(18, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean searchMseInstances(String clientId, BluetoothDevice server)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Sent as code 3. Like getMseInstances, it writes no instance id after the device.
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean setFolderPath(String clientId, BluetoothDevice server, int serverInstanceId, String folderPath)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // folderPath comes after the instance id, which is where case 10 reads it.
          data.writeString(folderPath);
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean setMessageStatus(String clientId, BluetoothDevice server, int serverInstanceId, String messageHandle, byte statusType, boolean isSet)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          data.writeString(messageHandle);
          // statusType is written as a byte, then isSet as 1 or 0, matching the reads in case 16.
          data.writeByte(statusType);
          data.writeInt(isSet ? 1 : 0);
          this.mRemote.transact(16, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean startNotificationServer(String name)
        throws RemoteException
      {
        // Starts false and becomes true only for a nonzero reply int. The outcome is the same as
        // the direct comparison the other methods use.
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(name);
          // Only the token and name are written before code 4 is sent.
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean stopNotificationServer()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          // Only the token is written; code 5 carries no arguments.
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean unregisterCallback(String clientId, IBluetoothMapClientCallback callback)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          // Uses the same null handling and layout as registerCallback, differing only in being
          // sent as code 2.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean unregisterForNotification(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Sent as code 19 with client id, nullable device and instance id.
          this.mRemote.transact(19, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean updateInbox(String clientId, BluetoothDevice server, int serverInstanceId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elberen.bt.map.IBluetoothMapClient");
          data.writeString(clientId);
          if (server != null)
          {
            data.writeInt(1);
            server.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(serverInstanceId);
          // Sent as code 15. The field layout matches connect and disconnect, so only the code
          // selects the operation.
          this.mRemote.transact(15, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
