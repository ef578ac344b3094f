package imsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.Callable;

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
	public static final String APP_KEY = "standinappkey00000000000";

	@BeforeClass
	public static void startStandIn() {
		StandIn.start(19300);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	protected static void await(long seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A custom user id that no other test uses. */
	protected static String newUserID(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}
}
