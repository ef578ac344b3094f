package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;

/**
 * A stand-in for the services the SDK talks to, for tests and the example. It is not the real
 * service: it is a small working replacement, written from the SDK's own code, that keeps all its
 * state in memory and listens on 127.0.0.1 only:
 * <ul>
 * <li>the IM server: framed JSON over TCP on a port of your choice (accounts, sessions, user info,
 * friends and blacklists, groups, store-and-forward of messages, nearby users, customer service;
 * see {@link Im});</li>
 * <li>the address service "SIS": UDP port 18000, which answers with this IM server's address;</li>
 * <li>the file server: HTTP port 8889 (upload, download, the emoticon pack, and two admin requests;
 * see {@link FileServer}).</li>
 * </ul>
 * The contract is shared/protocol.md. The SDK reaches the IM server through the app's
 * res/raw/imsdk_config (im_ip=127.0.0.1, im_port=PORT) and the file host names through the JVM's
 * hosts-file setting. Customer-service accounts come from stubs/customer_service.json and the
 * emoticon pack from stubs/emoticons/ (paths relative to the working directory).
 * <p>
 * Run by itself: {@code java -cp <classes>:<gson.jar> stubs.StandIn [port]} (default port 19300).
 * Tests call {@link #start(int)}; the stand-in runs until the JVM ends.
 */
public final class StandIn {
	static final String HOST = "127.0.0.1";
	public static final int DEFAULT_IM_PORT = 19300;
	public static final int HTTP_PORT = 8889;
	public static final int SIS_PORT = 18000;

	final int mImPort;
	final Im mIm;
	private final ServerSocket mTcp;
	private final DatagramSocket mUdp;

	private StandIn(int imPort, ServerSocket tcp) throws IOException {
		mImPort = imPort;
		mTcp = tcp;
		mIm = new Im("stubs/customer_service.json");
		DatagramSocket udp = null;
		try {
			udp = new DatagramSocket(new InetSocketAddress(HOST, SIS_PORT));
			new FileServer(mIm, "stubs/emoticons", HTTP_PORT);
		} catch (IOException e) {
			if (udp != null)
				udp.close();
			throw e;
		}
		mUdp = udp;
		daemon("stand-in tcp", this::acceptLoop);
		daemon("stand-in sis", this::sisLoop);
	}

	/**
	 * Starts the IM server on imPort, the address service on UDP 18000 and the file server on HTTP
	 * 8889, all on 127.0.0.1. Returns null when imPort is already bound (a stand-in started by
	 * another class loader of this JVM is running; use that one).
	 */
	public static synchronized StandIn start(int imPort) {
		ServerSocket tcp = null;
		try {
			tcp = new ServerSocket();
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress(HOST, imPort));
		} catch (BindException e) {
			close(tcp);
			return null;
		} catch (IOException e) {
			close(tcp);
			throw new UncheckedIOException(e);
		}
		try {
			return new StandIn(imPort, tcp);
		} catch (IOException e) {
			close(tcp);
			throw new UncheckedIOException("stand-in: cannot start (UDP " + SIS_PORT + " or HTTP "
					+ HTTP_PORT + " in use, or a bad file in stubs/?): " + e.getMessage(), e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_IM_PORT;
		if (start(port) == null) {
			System.err.println("stand-in: port " + port + " is in use");
			System.exit(1);
		}
		System.out.println("stand-in listening on " + HOST + ": IM tcp " + port + ", SIS udp "
				+ SIS_PORT + ", files http " + HTTP_PORT);
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (true) {
			try {
				Conn c = new Conn(mTcp.accept());
				daemon("stand-in conn", c::readLoop);
			} catch (IOException e) {
				System.err.println("stand-in: accept failed: " + e);
			}
		}
	}

	/** SIS: one 128-byte request (length 0x0080, "UA", ...) gets {"ips":["127.0.0.1:port"]}. */
	private void sisLoop() {
		byte[] buf = new byte[2048];
		byte[] reply = ("{\"ips\":[\"" + HOST + ":" + mImPort + "\"]}").getBytes(StandardCharsets.UTF_8);
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				mUdp.receive(p);
				if (p.getLength() == 128 && buf[0] == 0 && (buf[1] & 0xFF) == 128 && buf[2] == 'U'
						&& buf[3] == 'A')
					mUdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				System.err.println("stand-in: sis: " + e);
			}
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * One TCP connection. Frames are big-endian: client to server length(2) cmd(2) version(2)
	 * serial(2) sid(4) uid(8) reserved(4) body; server to client length(2) cmd(2) version(2)
	 * serial(2) result(4), 12 unused bytes, body. A whole frame is 24..2048 bytes.
	 */
	final class Conn {
		private final Socket mSocket;
		private final OutputStream mOut;
		/** Set by Im under its lock: the account logged in last on this connection. */
		Im.Account mUser;
		/** True once the logged-in client bound its setup id; pushes go only to ready connections. */
		boolean mReady;

		Conn(Socket socket) throws IOException {
			mSocket = socket;
			mOut = socket.getOutputStream();
		}

		void readLoop() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
				byte[] head = new byte[24];
				while (true) {
					in.readFully(head);
					ByteBuffer b = ByteBuffer.wrap(head);
					int length = b.getShort() & 0xFFFF;
					int cmd = b.getShort() & 0xFFFF;
					b.getShort(); // version
					int serial = b.getShort() & 0xFFFF;
					long sid = b.getInt() & 0xFFFFFFFFL;
					long uid = b.getLong();
					if (length < 24 || length > 2048)
						break;
					byte[] body = new byte[length - 24];
					in.readFully(body);
					mIm.request(this, cmd, serial, sid, uid, new String(body, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the peer went away
			} finally {
				close();
				mIm.closed(this);
			}
		}

		/** Sends a reply (serial > 0) or a push (serial 0); false when it does not fit a frame. */
		boolean send(int cmd, int serial, long result, JsonObject body) {
			byte[] json = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
			if (24 + json.length > 2048)
				return false;
			ByteBuffer b = ByteBuffer.allocate(24 + json.length);
			b.putShort((short) (24 + json.length)).putShort((short) cmd).putShort((short) 1)
					.putShort((short) serial).putInt((int) result).position(24);
			b.put(json);
			try {
				synchronized (mOut) {
					mOut.write(b.array());
					mOut.flush();
				}
			} catch (IOException e) {
				close();
			}
			return true;
		}

		void close() {
			StandIn.close(mSocket);
		}
	}
}
