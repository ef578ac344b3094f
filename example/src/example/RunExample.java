package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app (ExampleActivity) under Robolectric, the Android host, against a server
 * stand-in that is already running (stubs.StandIn on port 19300, as example/res/raw/imsdk_config
 * says):
 * <pre>
 * java -Djdk.net.hosts.file=stubs/hosts ... example.RunExample USER PASSWORD PEER [TEXT]
 * </pre>
 * or with -Dexample.user, -Dexample.password, -Dexample.peer and -Dexample.text. It starts the
 * Activity as USER, types TEXT into the chat view's input and clicks its send button, prints what
 * the app logs (what the SDK reports: register or login, the send, messages received), listens
 * -Dexample.wait seconds (default 5) for more, and saves a PNG of the screen to -Dexample.png
 * (default target/example-USER.png). The Robolectric configuration (the example's manifest and resources)
 * comes from example/resources/com/android/tools/test_config.properties.
 */
public class RunExample {
	private static final String[] NAMES = { "example.user", "example.password", "example.peer", "example.text" };

	public static void main(String[] args) {
		// The run below happens in Robolectric's sandbox, which loads its own copy of this class,
		// so the arguments travel as system properties.
		for (int i = 0; i < args.length && i < NAMES.length; i++) {
			// Arguments are set after the JVM has read its -D options, so an argument wins over
			// the matching -Dexample property; arguments past the fourth are ignored.
			System.setProperty(NAMES[i], args[i]);
		}

		// TEXT may stay empty, which skips the send; the other three are required.
		if (property("example.user").isEmpty() || property("example.password").isEmpty()
				|| property("example.peer").isEmpty()) {
			System.err.println("usage: RunExample USER PASSWORD PEER [TEXT]");
			System.exit(2);
		}

		Result result = new JUnitCore().run(Run.class);

		for (Failure failure : result.getFailures()) {
			System.out.println("[example] failed: " + failure.getMessage());
		}

		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String property(String name) {
		return System.getProperty(name, "");
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		/**
		 * Index of the next log item to print; it is kept across await calls so each line prints
		 * once.
		 */
		private int mPrinted;

		@Test
		public void run() throws Exception {
			String user = property("example.user");
			String peer = property("example.peer");
			String text = property("example.text");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
					.putExtra(ExampleActivity.EXTRA_USER, user)
					.putExtra(ExampleActivity.EXTRA_PASSWORD, property("example.password"))
					.putExtra(ExampleActivity.EXTRA_PEER, peer);
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

			if (!await(70, () -> activity.getChatView() != null)) {
				throw new AssertionError("no chat view: not logged in");
			}

			if (!text.isEmpty()) {
				EditText input = (EditText) activity.findViewById(id(activity, "imchatview_edittext"));
				input.setText(text);
				// getIdentifier answers 0 for an unknown name, so a renamed view gives null here
				// and the run fails with an exception.
				activity.findViewById(id(activity, "imchatview_sendoraudioswtich")).performClick();
				// the SDK reports the chat view's send to the Activity's listener
				await(30, () -> logged("sendText: "));
			}

			// The condition never holds, so this always waits the full time while printing logs; a
			// non-numeric example.wait throws NumberFormatException.
			await(Long.parseLong(System.getProperty("example.wait", "5")), () -> false);

			// The path is relative to the working directory; FileOutputStream throws when its
			// folder does not exist.
			File png = new File(System.getProperty("example.png", "target/example-" + user + ".png"));
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[example] screen saved to " + png.getPath());
		}

		private static int id(ExampleActivity activity, String name) {
			return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		}

		/**
		 * Lets the main looper (and its clock) run for up to the given seconds or until the
		 * condition holds, printing what the app logs meanwhile. Answers whether it holds.
		 */
		private boolean await(long seconds, Callable<Boolean> condition) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000;
			while (true) {
				printLog();
				// The log is printed and the condition tested before the deadline, so with 0
				// seconds it still checks once.
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() >= end) {
					return false;
				}
				// idleFor moves the paused main looper's clock 50 ms and runs what is due; the
				// sleep gives other threads real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
		}

		private static boolean logged(String prefix) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
				if (item.msg.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}

		private void printLog() {
			List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(ExampleActivity.TAG);
			for (; mPrinted < items.size(); mPrinted++) {
				System.out.println("[example] " + items.get(mPrinted).msg);
			}
		}
	}
}
