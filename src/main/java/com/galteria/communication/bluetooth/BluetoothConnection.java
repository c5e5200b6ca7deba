package com.galteria.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.galteria.util.ALog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to an Android phone. It listens for the phone (start), or connects to it
 * (connect), and then reads and writes bytes over the socket. Every state change and all bytes read
 * and written are reported to the handler, from the link's own threads: what 1 with the state in
 * arg1, what 2 with the bytes read in obj, what 3 with the bytes written in obj.
 */
public class BluetoothConnection {

    private static final String NAME = "BluetoothConnection";

    /**
     * The RFCOMM service record the phone connects to, and that connect asks the phone for.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("8b207c33-b2f4-4035-9551-9c7cd6ae7fe9");

    /**
     * The states carry the bluetooth3 values of BluetoothStatus, since the status handler writes
     * them into the BluetoothStatus row as they are.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_LISTEN = 4;

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private BluetoothDevice mConnectedDevice;
    private int mState;

    public BluetoothConnection(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        ALog.d("BluetoothConnection: state %d -> %d", mState, state);
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The phone on the other end of the link, or null while not connected.
     */
    public synchronized BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * Drops any link and listens for the phone to connect.
     */
    public synchronized void start() {
        ALog.d("BluetoothConnection: start");
        cancelConnectThreads();

        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the given phone, dropping any link or connection attempt already under way.
     */
    public synchronized void connect(BluetoothDevice device) {
        ALog.d("BluetoothConnection: connect to: %s", device.getAddress());
        cancelConnectThreads();

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        ALog.d("BluetoothConnection: connected to: %s", device.getAddress());
        cancelConnectThreads();

        // Only one link at a time, so stop listening.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mConnectedDevice = device;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    /**
     * Stops listening and drops any link.
     */
    public synchronized void stop() {
        ALog.d("BluetoothConnection: stop");
        cancelConnectThreads();

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    private void cancelConnectThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectedDevice = null;
    }

    /**
     * Writes the bytes to the phone. Returns false when not connected or when the write failed.
     */
    public boolean write(byte[] out) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            connectedThread = mConnectedThread;
        }
        return connectedThread.write(out);
    }

    /**
     * The link could not be made or was lost: report it and listen again.
     */
    private synchronized void connectionEnded(Thread thread) {
        // A thread that was cancelled has already been replaced, so it changes nothing.
        if (thread != mConnectThread && thread != mConnectedThread) {
            return;
        }
        cancelConnectThreads();
        setState(STATE_NONE);
        start();
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread() {
            BluetoothServerSocket serverSocket = null;
            try {
                serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE_UUID);
            } catch (IOException e) {
                ALog.e("BluetoothConnection: listen failed", e);
            }
            mServerSocket = serverSocket;
        }

        @Override
        public void run() {
            setName("BluetoothConnectionAccept");
            if (mServerSocket == null) {
                synchronized (BluetoothConnection.this) {
                    if (mAcceptThread == this) {
                        mAcceptThread = null;
                        if (mState == STATE_LISTEN) {
                            setState(STATE_NONE);
                        }
                    }
                }
                return;
            }
            while (true) {
                BluetoothSocket socket;
                try {
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    ALog.d("BluetoothConnection: accept ended");
                    break;
                }

                if (socket != null) {
                    synchronized (BluetoothConnection.this) {
                        if (mAcceptThread == this && mState != STATE_CONNECTED) {
                            connected(socket, socket.getRemoteDevice());
                        } else {
                            closeSocket(socket);
                        }
                    }
                }
            }
        }

        void cancel() {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
                ALog.e("BluetoothConnection: could not close the server socket", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            setName("BluetoothConnectionConnect");
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERVICE_UUID);
                // Discovery slows a connection down.
                mAdapter.cancelDiscovery();
                mSocket.connect();
            } catch (IOException e) {
                ALog.w("BluetoothConnection: connect failed", e);
                closeSocket(mSocket);
                connectionEnded(this);
                return;
            }

            synchronized (BluetoothConnection.this) {
                if (mConnectThread != this) {
                    closeSocket(mSocket);
                    return;
                }
                mConnectThread = null;
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            closeSocket(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                ALog.e("BluetoothConnection: could not get the socket streams", e);
            }
        }

        @Override
        public void run() {
            setName("BluetoothConnectionRead");
            byte[] buffer = new byte[1024];
            while (true) {
                int bytes;
                try {
                    bytes = mInStream.read(buffer);
                } catch (IOException e) {
                    ALog.d("BluetoothConnection: connection lost");
                    break;
                }
                if (bytes < 0) {
                    ALog.d("BluetoothConnection: connection closed by the phone");
                    break;
                }
                // The buffer is reused by the next read, so the handler gets a copy.
                mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
            connectionEnded(this);
        }

        boolean write(byte[] buffer) {
            try {
                mOutStream.write(buffer);
                mOutStream.flush();
            } catch (IOException e) {
                ALog.e("BluetoothConnection: write failed", e);
                return false;
            }
            mHandler.obtainMessage(MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
            return true;
        }

        void cancel() {
            closeSocket(mSocket);
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            ALog.e("BluetoothConnection: could not close the socket", e);
        }
    }
}
