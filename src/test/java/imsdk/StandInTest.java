package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.context.AppContext;
import imsdk.data.IMMyself;
import android.os.Looper;

import am.a.a.socket.SocketClient;
import am.a.a.socket.SocketClient.SocketStatus;
import am.imsdk.command.CommandFactory;
import am.imsdk.facade.GroupManager;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import android.media.MediaRecorder;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

/**
 * Base of the job tests: starts the server stand-in (stubs/) on the port named by the tests'
 * res/raw/imsdk_config, and lets the main looper run while a test waits for the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * The one app key that both the SDK and RawClient log in with.
	 */
	public static final String APP_KEY = "standinappkey00000000000";

	@BeforeClass
	public static void startStandIn() {
		// Port 19300 is also the one RawClient connects to.
		StandIn.start(19300);
	}

	/**
	 * Ends the session and closes the connection, and runs what that posts: Robolectric drops the
	 * main looper's tasks after each test, and an SDK thread left waiting on one would stall.
	 * Hellos that the logout cancels may set a reconnect going (their fail count is static): that
	 * connect is let finish, closed too, and its thread run to its end.
	 */
	@After
	public void closeConnection() throws Exception {
		if (AppContext.getContext() == null)
			return; // never initialised in this sandbox
		// The first idle runs what was posted before logout; the second runs what logout posts.
		shadowOf(Looper.getMainLooper()).idle();
		IMMyself.logout();
		shadowOf(Looper.getMainLooper()).idle();
		// The field is private and declared on SocketClient, which the CommandFactory instance
		// must therefore be.
		Field sendThread = SocketClient.class.getDeclaredField("sendThread");
		sendThread.setAccessible(true);
		Thread connect = (Thread) sendThread.get(CommandFactory.getInstance());
		if (connect == null)
			return;
		// Waits for the thread to end or leave Connecting, so the second logout closes whatever it
		// connected.
		await(30, () -> !connect.isAlive() || CommandFactory.getInstance().getStatus() != SocketStatus.Connecting);
		IMMyself.logout();
		await(30, () -> !connect.isAlive());
	}

	/** The SDK allows one send a second, so each test starts a second after the last send. */
	@Before
	public void waitOutTheSendLimit() throws InterruptedException {
		long last = Math.max(IMMyself.getLastSendTextTimeMillis(), GroupManager.getLastSendTime());
		// If the last send was at t and it is now t+300 ms, this sleeps 700 ms. The max keeps the
		// argument at 0 or more, since a negative one makes sleep throw.
		Thread.sleep(Math.max(0, last + 1000 - System.currentTimeMillis()));
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	protected static void await(long seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.call()) {
			// Checked only while the condition is false, so a condition already true returns at
			// once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the SDK's clock runs with real time
			Thread.sleep(20);
		}
	}

	/** Outcome of one OnActionListener call: null while pending, "" on success, else the error. */
	protected static class Result implements IMMyself.OnActionListener {
		public volatile String value;

		@Override
		public void onSuccess() {
			value = "";
		}

		@Override
		public void onFailure(String error) {
			// A null error is stored as "null", so a failure never looks pending.
			value = error == null ? "null" : error;
		}

		/** Waits for the outcome and fails unless it is a success. */
		public void assertSuccess() throws Exception {
			await(30, () -> value != null);
			assertEquals("", value);
		}
	}

	/** Initialises the SDK and logs the user in, registering it first when asked. */
	protected static void login(String customUserID, String password, boolean register) throws Exception {
		// Init runs on every login, since each test and each user in a test logs in afresh.
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		assertTrue(IMMyself.setCustomUserID(customUserID));
		assertTrue(IMMyself.setPassword(password));
		if (register) {
			Result registered = new Result();
			IMMyself.register(10, registered);
			registered.assertSuccess();
		}
		Result logined = new Result();
		IMMyself.login(false, 10, logined);
		logined.assertSuccess();
	}

	/** Registers each user: logs it in once, registering it, and out again. */
	protected static void registerUsers(String password, String... customUserIDs) throws Exception {
		for (String customUserID : customUserIDs) {
			login(customUserID, password, true);
			IMMyself.logout();
		}
	}

	/** An admin request to the stand-in's HTTP port (/admin/system, /admin/drop). */
	protected static void post(String path, String form) throws Exception {
		// Admin requests go to port 8889, apart from the protocol port 19300.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8889" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	/** Progress comes as it goes (more than the final value), between 0 and 1, never going back, and ends at 1. */
	protected static void assertProgressInBounds(List<Double> progress) {
		// At least two values, so a listener that reports only the final 1 fails.
		assertTrue(progress.toString(), progress.size() > 1);
		// Starting from 0 makes a negative first value fail.
		double last = 0;
		for (double p : progress) {
			assertTrue(progress.toString(), p >= last && p <= 1);
			last = p;
		}
		// The last value must be exactly 1.0, with no tolerance.
		assertEquals(1.0, last, 0.0);
	}

	/**
	 * The next user logs in on "another phone": the last user's media files and in-memory media
	 * caches are gone, so the next one must download.
	 */
	protected static void otherPhone() throws Exception {
		// A directory that does not exist gives null and is skipped.
		for (String dir : new String[] { "II", "IA" }) {
			File[] files = new File(AppContext.getStoragePath(), dir).listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
		for (Class<?> mgr : new Class<?>[] { IMImagesMgr.class, IMAudiosMgr.class }) {
			Field singleton = mgr.getDeclaredField("sSingleton");
			singleton.setAccessible(true);
			// The fields are static, so get and set take null as their target.
			singleton.set(null, null);
		}
	}

	/**
	 * Plays the microphone's part once recording has started: Robolectric's MediaRecorder writes
	 * nothing, so an AMR file of that many 20 ms frames goes where the recorder was told to write.
	 */
	protected static byte[] speak(int frames) throws Exception {
		Field recorders = IMAudioSender.class.getDeclaredField("mAryAudioRecorders");
		recorders.setAccessible(true);
		// The first recorder of the list; recording must have started, or get(0) throws.
		Object recorder = ((List<?>) recorders.get(IMAudioSender.getInstance())).get(0);
		Field mediaRecorder = recorder.getClass().getDeclaredField("mMediaRecorder");
		mediaRecorder.setAccessible(true);
		String output = shadowOf((MediaRecorder) mediaRecorder.get(recorder)).getOutputPath();
		// A 6-byte header and 13 bytes a frame: 50 frames (one second at 20 ms each) make 656
		// bytes.
		byte[] amr = new byte[6 + frames * 13];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
		for (int frame = 0; frame < frames; frame++)
			amr[6 + frame * 13] = 0x04; // 4.75 kbit/s frame header, 12 bytes of silence
		Files.write(Paths.get(output), amr);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second of speech
		return amr;
	}

	/** Has the SDK note each text received as "sender:text", and a system text as "system:text". */
	protected static void recordTexts(List<String> into) {
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			@Override
			public void onReceiveSystemText(String text, long sendTime) {
				into.add("system:" + text);
			}

			@Override
			public void onReceiveText(String customUserID, String text, long sendTime) {
				into.add(customUserID + ":" + text);
			}
		});
	}

	/** A custom user id that no other test uses. */
	protected static String newUserID(String prefix) {
		// The value stays below 100000000, so at most six base-36 digits follow the prefix (36^5 =
		// 60466176).
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}
}
