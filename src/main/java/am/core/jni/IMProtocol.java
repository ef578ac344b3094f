package am.core.jni;

import am.imsdk.t.DTLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The one TCP connection to the IM server, as a raw byte stream: SocketClient does all the
 * framing. Connect, send and receive block the calling thread; Close (from the main thread)
 * closes the connection, which wakes a pending connect or receive.
 */
public final class IMProtocol {
	private static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;
	private static final Object sLock = new Object();
	private static Socket sSocket = null;

	/**
	 * Replaces any current connection with a new one to host:port.
	 * @return 0 once connected, -1 on failure or when Close was called meanwhile
	 */
	public static int InitIMSDK(String host, int port) {
		// Published before connecting so that Close, from another thread, can close it and wake
		// the blocking connect.
		Socket socket = new Socket();
		synchronized (sLock) {
			// Closing the previous socket ends any receive still waiting on it.
			closeSocket(sSocket);
			sSocket = socket;
		}

		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			DTLog.e("connect error! " + host + ":" + port + " " + e);
			synchronized (sLock) {
				// Cleared only if still current, so a socket set by a newer call is kept.
				if (sSocket == socket) {
					sSocket = null;
				}
			}
			closeSocket(socket);
			return -1;
		}

		synchronized (sLock) {
			// Close or a newer InitIMSDK ran during the connect, so this socket is dropped.
			if (sSocket != socket) {
				closeSocket(socket);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Writes all len bytes of buf from offset.
	 * @return 0 on success, -1 on failure
	 */
	public static int SendIMSDK(byte[] buf, int offset, int len) {
		Socket socket = getSocket();
		if (socket == null) {
			DTLog.e("socket == null");
			return -1;
		}

		try {
			OutputStream output = socket.getOutputStream();
			output.write(buf, offset, len);
			output.flush();
		} catch (IOException e) {
			DTLog.e("send error! " + e);
			return -1;
		}
		return 0;
	}

	/**
	 * Blocks until some bytes arrive and writes at most maxLen of them at buf[offset].
	 * @return the number of bytes read; 0 or less at the end of the stream or on an error
	 */
	public static int RecvIMSDK(byte[] buf, int offset, int maxLen) {
		Socket socket = getSocket();
		if (socket == null) {
			DTLog.e("socket == null");
			return -1;
		}

		try {
			InputStream input = socket.getInputStream();
			// read answers -1 at the end of the stream and 0 when maxLen is 0.
			return input.read(buf, offset, maxLen);
		} catch (IOException e) {
			DTLog.d("recv end: " + e);
			return -1;
		}
	}

	public static void Close() {
		Socket socket;
		synchronized (sLock) {
			socket = sSocket;
			// Cleared under the lock, so a second Close finds null and does nothing.
			sSocket = null;
		}
		closeSocket(socket);
	}

	private static Socket getSocket() {
		synchronized (sLock) {
			return sSocket;
		}
	}

	private static void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			DTLog.e("close error! " + e);
		}
	}
}
