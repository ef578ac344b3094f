/*
 * Exercises the SDK's account lifecycle through IMMyself against the test server: registration,
 * login and logout, one-key login, automatic login after a restart, password change, input checks,
 * reconnection events, the address lookup and the hello heartbeat. Two Robolectric shadows of
 * IMProtocol sit between the SDK and the wire. UnreadablePushes puts undecodable frames ahead of
 * the server's replies. SentCommands records the command type of each sent frame and the time of
 * the last hello. Tests take fresh user IDs from newUserID and use await to poll asynchronous
 * outcomes until a Result or an event list fills.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import am.core.jni.IMProtocol;
import am.imsdk.command.CommandFactory;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;
import am.sdk.im.cache.AddressCache;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMSDK;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

public class AccountTest extends StandInTest {
	@Test
	public void registerLogInAndOut() throws Exception {
		String id = newUserID("acc");
		// A final true is passed where the account does not exist yet; later logins to an existing
		// account pass false.
		login(id, "pw-acc", true);
		assertTrue(IMMyself.isLogined());
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertEquals(id, IMMyself.getCustomUserID());
		IMMyself.logout();
		assertFalse(IMMyself.isLogined());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	/** res/raw-fr/imsdk_config names no im_ip; stubs/hosts maps the service names to 127.0.0.1. */
	@Test
	@Config(qualifiers = "fr")
	public void withoutAnIMAddressInitAsksTheAddressService() throws Exception {
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		// logs in only once the address service answered, so no built-in address is tried
		await(30, () -> !AddressCache.getInstance().imAddressList.isEmpty());
		// The list's toString form, so exactly one address is expected, the one the address
		// service returned.
		assertEquals("[127.0.0.1:19300]", AddressCache.getInstance().imAddressList.toString());
		login(newUserID("sis"), "pw-sis", true);
	}

	/** An address service that never answers: the SDK stops waiting for it and frees its port. */
	@Test
	public void aSilentAddressServiceIsGivenUp() throws Exception {
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		// A UDP socket on a free loopback port plays the address service: it reads the request and
		// never replies.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// With this receive timeout, the receive below throws instead of hanging the test when
			// no request arrives within 10 seconds.
			silent.setSoTimeout(10000);
			// The cached address is cleared and the default replaced, so that the request goes to
			// the silent socket, as the receive below requires.
			AddressCache.getInstance().sisAddress = "";
			CommandFactory.getInstance().setSisDefaultAddress("127.0.0.1:" + silent.getLocalPort());
			CommandFactory.getInstance().connectToSis();
			// Only the sender's port matters here, so a longer request that is cut to 128 bytes
			// does no harm.
			DatagramPacket request = new DatagramPacket(new byte[128], 128);
			silent.receive(request);
			await(20, () -> {
				// Binding a new socket to the port the SDK sent from succeeds only once the SDK
				// has closed its own socket; a SocketException means the port is still held.
				try (DatagramSocket again = new DatagramSocket(request.getPort())) {
					return true;
				} catch (SocketException e) {
					return false;
				}
			});
		}
	}

	@Test
	public void illegalInputAndWrongPasswordAreRejected() throws Exception {
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		assertFalse(IMMyself.setCustomUserID("has space"));
		assertEquals("customUserID不得包含空格", IMSDK.getLastError());
		// 33 characters, one over the 32-character limit.
		assertFalse(IMMyself.setPassword("123456789012345678901234567890123"));
		assertEquals("password长度不得超过32", IMSDK.getLastError());

		String id = newUserID("rul");
		// The account now exists with the password "right", so the login below with "wrong" is
		// refused and registering the same ID reports a duplicate.
		registerUsers("right", id);
		assertTrue(IMMyself.setPassword("wrong"));
		Result logined = new Result();
		IMMyself.login(false, 10, logined);
		await(30, () -> logined.value != null);
		assertEquals("Wrong Password", logined.value);
		assertFalse(IMMyself.isLogined());

		Result registered = new Result();
		IMMyself.register(10, registered);
		await(30, () -> registered.value != null);
		assertEquals("CustomUserID Already Exist", registered.value);
	}

	@Test
	public void oneKeyLoginRegistersOnceThenLogsInAgain() throws Exception {
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		// With both the ID and the password cleared, the one-key login below creates them, as the
		// non-empty id read afterwards shows.
		assertTrue(IMMyself.setCustomUserID(""));
		assertTrue(IMMyself.setPassword(""));
		Result first = new Result();
		IMMyself.login(true, 10, first);
		first.assertSuccess();
		String id = IMMyself.getCustomUserID(), password = IMMyself.getPassword();
		assertFalse(id.isEmpty());
		IMMyself.logout();

		// Only the ID is cleared here; the password generated above is kept, and the same account
		// comes back.
		assertTrue(IMMyself.setCustomUserID(""));
		Result again = new Result();
		IMMyself.login(true, 10, again);
		again.assertSuccess();
		assertEquals(id, IMMyself.getCustomUserID());
		IMMyself.logout();

		// another install signs up an account of its own, with a password of its own
		IMAppSettings.getInstance().mOneKeyLoginCustomUserID = "";
		assertTrue(IMMyself.setCustomUserID(""));
		assertTrue(IMMyself.setPassword(""));
		Result other = new Result();
		IMMyself.login(true, 10, other);
		other.assertSuccess();
		assertNotEquals(id, IMMyself.getCustomUserID());
		assertNotEquals(password, IMMyself.getPassword());
	}

	@Test
	public void initLogsInAgainAfterARestart() throws Exception {
		String id = newUserID("aut");
		login(id, "pw-aut", true);

		// a fresh start: the models in memory are gone, the storage stays
		IMUsersMgr.newInstance();
		IMAppSettings.newInstance();
		List<String> events = new ArrayList<>();
		assertTrue(IMMyself.init(new ContextWrapper(app()), APP_KEY, new IMMyself.OnAutoLoginListener() {
			@Override
			public void onAutoLoginBegan() {
				events.add("began");
			}

			@Override
			public void onAutoLoginSuccess() {
				events.add("success");
			}

			@Override
			public void onAutoLoginFailure(boolean isUserNotExist) {
				events.add("failure");
			}
		}));
		// Waits for two events, then requires exactly began followed by success, with no failure.
		await(30, () -> events.size() >= 2);
		assertEquals("[began, success]", events.toString());
		assertTrue(IMMyself.isLogined());
		assertEquals(id, IMMyself.getCustomUserID());
	}

	@Test
	public void modifyPasswordNeedsTheOldOne() throws Exception {
		String id = newUserID("pwd");
		login(id, "old-pw", true);
		Result wrong = new Result();
		IMMyself.modifyPassword("not-old", "new-pw", wrong);
		await(30, () -> wrong.value != null);
		// The change is refused while the old password is wrong, so the account keeps "old-pw"
		// until the next call.
		assertEquals("old password incorrect", wrong.value);

		Result changed = new Result();
		IMMyself.modifyPassword("old-pw", "new-pw", changed);
		changed.assertSuccess();
		IMMyself.logout();

		// After the change, the old password must be refused and the new one accepted.
		assertTrue(IMMyself.setPassword("old-pw"));
		Result oldOne = new Result();
		IMMyself.login(false, 10, oldOne);
		await(30, () -> oldOne.value != null);
		assertEquals("Wrong Password", oldOne.value);
		login(id, "new-pw", false);
	}

	@Test
	public void statusAndConnectionEvents() throws Exception {
		List<String> statuses = new ArrayList<>();
		// Records each transition as "old>new", for example "Logining>Logined".
		IMMyself.setOnLoginStatusChangedListener((oldStatus, newStatus) -> statuses.add(oldStatus + ">" + newStatus));
		// One Events type serves both listener kinds, so the two sequences can be compared
		// directly below.
		Events connection = new Events(), listener = new Events();
		IMMyself.setOnConnectionChangedListener(connection);
		IMMyself.setListener(listener);
		String id = newUserID("evt");
		login(id, "pw-evt", true);
		assertTrue(statuses.toString(), statuses.contains("Logining>Logined"));

		// The server is asked to cut this user's connection; the SDK reconnects by itself and
		// reports "disconnected false" then "reconnected".
		post("/admin/drop", "appkey=" + APP_KEY + "&cid=" + id);
		await(60, () -> connection.events.contains("reconnected"));
		assertTrue(IMMyself.isLogined());
		assertTrue(statuses.toString(), statuses.contains("Logined>Reconnecting"));

		new RawClient(id, "pw-evt", false).close(); // the same user logs in on another device
		// Losing the session to another device reports isOnHoldMode true, and the SDK stays logged
		// out instead of reconnecting.
		await(30, () -> connection.events.contains("disconnected true"));
		assertEquals("[disconnected false, reconnected, disconnected true]", connection.events.toString());
		// Both kinds of listener must have heard the same events in the same order.
		assertEquals(connection.events, listener.events);
		assertFalse(IMMyself.isLogined());
	}

	/** Pushes the SDK cannot read (a text that is no JSON, a type it does not know) are passed over. */
	@Test
	@Config(shadows = UnreadablePushes.class)
	public void theRepliesAfterAnUnreadablePushStillCome() throws Exception {
		// Two frames, each a 24-byte header and a body. The first short of each frame is its whole
		// length, header included: 24 + 8 = 32 and 24 + 2 = 26. The second short is the command
		// type.
		UnreadablePushes.sFrames = ByteBuffer.allocate(24 + 8 + 24 + 2)
				.putShort((short) 32).putShort((short) 20103).putShort((short) 1).put(new byte[18]).put("not json".getBytes())
				.putShort((short) 26).putShort((short) 20999).putShort((short) 1).put(new byte[18]).put("{}".getBytes())
				.array();
		// The login's replies come after both injected frames, so this passes only if reading goes
		// on past them.
		login(newUserID("pus"), "pw-pus", true);
	}

	/** The first read after sFrames is set gets those frames, ahead of what the server sent. */
	@Implements(value = IMProtocol.class, isInAndroidSdk = false)
	public static class UnreadablePushes {
		/**
		 * Volatile, so that a value the test sets is seen by whichever thread calls RecvIMSDK.
		 */
		static volatile byte[] sFrames;

		@Implementation
		protected static int RecvIMSDK(byte[] buf, int offset, int maxLen) {
			byte[] frames = sFrames;
			// With nothing injected, the call goes on to the real native method through the
			// reflector's direct binding.
			if (frames == null)
				return reflector(Real.class).RecvIMSDK(buf, offset, maxLen);
			// Cleared before copying, so the frames are delivered once and later reads go to the
			// server.
			sFrames = null;
			System.arraycopy(frames, 0, buf, offset, frames.length);
			return frames.length;
		}

		@ForType(IMProtocol.class)
		interface Real {
			@Static
			@Direct
			int RecvIMSDK(byte[] buf, int offset, int maxLen);
		}
	}

	@Test
	@Config(shadows = SentCommands.class)
	public void aLoggedInUserSaysHelloEvery80Seconds() throws Exception {
		login(newUserID("hel"), "pw-hel", true);
		settle();
		int hellos = SentCommands.count(HELLO);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// 79 seconds after the last hello; settling moves the clock too, so it is not used here.
		main.idleFor(Duration.ofMillis(SentCommands.sLastHelloTime + 79000 - SystemClock.uptimeMillis()));
		Thread.sleep(500); // a frame handed to the sending thread goes out
		// No hello may go out before 80 seconds have passed.
		assertEquals(hellos, SentCommands.count(HELLO));
		// The extra second reaches the 80-second mark, and exactly one more hello must follow.
		main.idleFor(Duration.ofSeconds(1));
		await(10, () -> SentCommands.count(HELLO) == hellos + 1);
	}

	@Test
	public void aUserSwitchLeavesOneHeartbeatListener() throws Exception {
		login(newUserID("beat"), "pw-beat", true); // init and setCustomUserID each replace IMPrivateMyself
		// Reads the notification center's private map by reflection, to count the observers
		// registered under "heartbeat".
		Field observables = DTNotificationCenter.class.getDeclaredField("mMapObservables");
		observables.setAccessible(true);
		Map<?, ?> byName = (Map<?, ?>) observables.get(DTNotificationCenter.getInstance());
		// Exactly one heartbeat listener must remain, however many times the private-myself object
		// was replaced during login.
		assertEquals(1, ((Observable) byName.get("heartbeat")).countObservers());
	}

	private static final int HELLO = 10004;

	/** Runs the main looper until the SDK has sent nothing for half a second. */
	private static void settle() throws Exception {
		long[] sent = { -1, 0 }; // frames seen, when that count was first seen
		await(10, () -> {
			if (SentCommands.sCommands.size() != sent[0]) {
				sent[0] = SentCommands.sCommands.size();
				sent[1] = System.currentTimeMillis();
			}
			// Finishes once the count of sent frames has not changed for more than half a second;
			// await gives up after 10 seconds.
			return System.currentTimeMillis() - sent[1] > 500;
		});
	}

	/** Passes every frame on to the server and notes its command type; connects sConnectDelay milliseconds late. */
	@Implements(value = IMProtocol.class, isInAndroidSdk = false)
	public static class SentCommands {
		/**
		 * A copy-on-write list, so count can iterate while the SDK's sending thread appends.
		 */
		private static final List<Integer> sCommands = new CopyOnWriteArrayList<>();
		private static volatile long sLastHelloTime; // SystemClock.uptimeMillis() of the last hello
		static volatile long sConnectDelay;

		@Implementation
		protected static int InitIMSDK(String host, int port) throws InterruptedException {
			// Delays each connection attempt by sConnectDelay milliseconds, which is 0 unless a
			// test sets it.
			Thread.sleep(sConnectDelay);
			return reflector(Real.class).InitIMSDK(host, port);
		}

		@Implementation
		protected static int SendIMSDK(byte[] buf, int offset, int len) {
			// The command type is the big-endian unsigned short at bytes 2 and 3 of the frame:
			// bytes 0x27 and 0x14 give 10004, which is HELLO.
			int command = (buf[offset + 2] & 0xFF) << 8 | buf[offset + 3] & 0xFF;
			sCommands.add(command);
			if (command == HELLO)
				sLastHelloTime = SystemClock.uptimeMillis();
			return reflector(Real.class).SendIMSDK(buf, offset, len);
		}

		/**
		 * Counts how often a command type has been sent since the list was created.
		 */
		static int count(int command) {
			int n = 0;
			for (int c : sCommands)
				if (c == command)
					n++;
			return n;
		}

		@ForType(IMProtocol.class)
		interface Real {
			@Static
			@Direct
			int InitIMSDK(String host, int port);

			@Static
			@Direct
			int SendIMSDK(byte[] buf, int offset, int len);
		}
	}

	/** Connection events, as an OnConnectionChangedListener or an IMMyselfListener hears them. */
	private static class Events implements IMMyself.OnConnectionChangedListener, IMMyself.IMMyselfListener {
		final List<String> events = new ArrayList<>();

		@Override
		public void onDisconnected(boolean isOnHoldMode) {
			events.add("disconnected " + isOnHoldMode);
		}

		@Override
		public void onReconnected() {
			events.add("reconnected");
		}

		/**
		 * The message callbacks are left empty; only connection events are recorded.
		 */
		public void onReceiveSystemText(String text, long sendTime) {
		}

		public void onReceiveText(String sender, String text, long sendTime) {
		}

		public void onReceiveBitmapMessage(String sender, String messageID, long receiveTime) {
		}

		public void onReceiveBitmap(android.graphics.Bitmap bitmap, String sender, String messageID, long sendTime) {
		}

		public void onReceiveBitmapProgress(double percentage, String sender, String messageID, long receiveTime) {
		}

		public void onActionSuccess(String customUserID, long receiveTime) {
		}

		public void onActionFailure(String errorMessage, String customUserID, long serverSendTime) {
		}
	}
}
