package imsdk;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A bare client of the IM protocol (shared/protocol.md) on a connection of its own, for the side of
 * a test that the one SDK of the JVM cannot play: a user's other device, the customer-service desk.
 */
final class RawClient implements AutoCloseable {
	/**
	 * The same port that startStandIn passes to the server.
	 */
	private final Socket mSocket = new Socket("127.0.0.1", 19300);
	private final DataInputStream mIn = new DataInputStream(mSocket.getInputStream());
	/** The pushes that came before the replies so far. */
	final List<JSONObject> mPushes = new ArrayList<>();
	private long mSid, mUid;
	private int mSerial;

	/** Logs the user in (PURE, login 1), or registers it and logs it in (login 0). */
	RawClient(String customUserID, String password, boolean register) throws Exception {
		// The password goes as lowercase hex MD5. BigInteger(1, ...) keeps it positive and %032x
		// keeps leading zeros, so it is always 32 digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
		JSONObject logined = call(10003, new JSONObject().put("login", register ? 0 : 1).put("platform", "a")
				.put("cid", customUserID).put("password", String.format("%032x", new BigInteger(1, md5)))
				.put("appkey", StandInTest.APP_KEY));
		mUid = logined.getLong("uid");
		mSid = logined.getLong("sid");
	}

	/** Sends one request and returns the body of its successful reply, keeping the pushes before it. */
	JSONObject call(int cmd, JSONObject body) throws Exception {
		byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
		// A 24-byte header, then the JSON. Its fields are total length, cmd, 1, serial, sid, uid
		// and an int 0. The length is a short, so a frame is at most 65535 bytes.
		ByteBuffer frame = ByteBuffer.allocate(24 + json.length);
		frame.putShort((short) (24 + json.length)).putShort((short) cmd).putShort((short) 1)
				.putShort((short) ++mSerial).putInt((int) mSid).putLong(mUid).putInt(0).put(json);
		mSocket.getOutputStream().write(frame.array());
		while (true) {
			byte[] head = new byte[24];
			mIn.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head);
			// The length is read unsigned; less the 24-byte header it is the body size.
			byte[] reply = new byte[(h.getShort() & 0xFFFF) - 24];
			h.getShort();
			h.getShort();
			int serial = h.getShort() & 0xFFFF;
			// The reply carries its result code where a request carries the sid.
			int result = h.getInt();
			mIn.readFully(reply);
			String text = new String(reply, StandardCharsets.UTF_8);
			if (serial == 0) {
				mPushes.add(new JSONObject(text));
			} else if (serial == mSerial) {
				// A non-zero result fails the test, with the reply body as the message.
				assertEquals(text, 0, result);
				return new JSONObject(text);
			}
		}
	}

	@Override
	public void close() throws Exception {
		mSocket.close();
	}
}
