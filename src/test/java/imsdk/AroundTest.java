package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import imsdk.data.IMMyself;
import imsdk.data.IMUserLocation;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AroundTest extends StandInTest {
	/** Far from anything else, so that only this test's users are near; in full precision, as a phone reports it. */
	private static final double LONGITUDE = 120.12345678901234, LATITUDE = 30.98765432109876;
	/**
	 * The tests expect the first page to hold PAGE users. CROWD adds two, so the second page holds
	 * only 2 users and is the last.
	 */
	private static final int PAGE = 28, CROWD = PAGE + 2;

	/** CROWD users, the i-th (i + 1) thousandths of a degree east of the spot, and the user who looks. */
	private static List<String> sCrowd;
	/**
	 * These are static, so the crowd is registered and placed only once, by whichever test runs
	 * first. Later tests reuse it.
	 */
	private static String sMe;

	/** Outcome of one update or nextPage. */
	private static class Around implements IMMyselfAround.OnAroundActionListener {
		/**
		 * These are volatile so the polling in await sees a value set from whichever thread the
		 * SDK calls back on.
		 */
		volatile ArrayList users;
		volatile String error;

		@Override
		public void onSuccess(ArrayList customUserIDs) {
			users = customUserIDs;
		}

		@Override
		public void onFailure(String errorMessage) {
			// A null message is stored as "null", so a failure still ends await, which waits for a
			// non-null error.
			error = errorMessage == null ? "null" : errorMessage;
		}

		Around await() throws Exception {
			StandInTest.await(30, () -> users != null || error != null);
			return this;
		}
	}

	/** Refreshes with the device at the given place (the location manager reports it as a fix). */
	private static Around update(double longitude, double latitude) throws Exception {
		// The fix gets a current wall-clock time and elapsed-realtime stamp, so it is as new as
		// the request.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setAccuracy(1);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Around result = new Around();
		// The request starts before any fix exists. The fix is simulated again on every poll,
		// because it only reaches listeners the SDK has already registered.
		IMMyselfAround.update(result);
		await(30, () -> {
			shadowOf(locationManager).simulateLocation(fix);
			return result.users != null || result.error != null;
		});
		return result;
	}

	/** Every user of the crowd logs in once and sends its position; then the looker logs in. */
	private static void enterNearTheCrowd() throws Exception {
		if (sCrowd == null) {
			List<String> crowd = new ArrayList<>();
			for (int i = 0; i < CROWD; i++) {
				String customUserID = newUserID("near" + i + "x");
				assertTrue(IMMyself.init(app(), APP_KEY, null));
				assertTrue(IMMyself.setCustomUserID(customUserID));
				assertTrue(IMMyself.setPassword("pw-near"));
				Result logined = new Result();
				IMMyself.login(true, 10, logined); // registers the new user
				logined.assertSuccess();
				// User i sits (i + 1) / 1000 degree east. User 0 is at LONGITUDE + 0.001 and user
				// 29 at + 0.030, so nearest-first order is index order.
				assertNull(update(LONGITUDE + 0.001 * (i + 1), LATITUDE).error);
				// Logs out before the next init, so each position is sent under its own account.
				IMMyself.logout();
				crowd.add(customUserID);
			}
			sCrowd = crowd;
			sMe = newUserID("looker");
			// The looker is registered on the first entry only. Later tests just log it in.
			login(sMe, "pw-looker", true);
		} else {
			login(sMe, "pw-looker", false);
		}
	}

	@Test
	public void updateListsTheNearestUsersFirst() throws Exception {
		enterNearTheCrowd();
		// The looker stands exactly at the spot, so the crowd is sorted by its index.
		Around first = update(LONGITUDE, LATITUDE);
		assertNull(first.error);
		assertEquals(sCrowd.subList(0, PAGE), first.users);
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
		assertEquals(PAGE, IMMyselfAround.getUsersCount());
		assertEquals(sCrowd.get(0), IMMyselfAround.getUser(0));
		// An index past the loaded users gives "" rather than throwing.
		assertEquals("", IMMyselfAround.getUser(PAGE));
		ArrayList locations = IMMyselfAround.getAllUserLocations();
		assertEquals(PAGE, locations.size());
		// the server keeps a position to 6 decimals
		assertEquals(LONGITUDE + 0.001, ((IMUserLocation) locations.get(0)).getLongitude(), 1e-6);
		assertEquals(LATITUDE, ((IMUserLocation) locations.get(0)).getLatitude(), 1e-6);
	}

	@Test
	public void nextPageListsTheFollowingUsersUntilTheEnd() throws Exception {
		enterNearTheCrowd();
		// nextPage continues from a fresh update, so each test starts from page one.
		assertNull(update(LONGITUDE, LATITUDE).error);
		Around next = new Around();
		IMMyselfAround.nextPage(next);
		next.await();
		assertNull(next.error);
		assertEquals(sCrowd.subList(PAGE, CROWD), next.users);
		assertEquals(sCrowd, IMMyselfAround.getAllUsers());
		// A page shorter than a full one is the last.
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		Around beyond = new Around();
		IMMyselfAround.nextPage(beyond);
		// Once the end is reached, nextPage fails with this message.
		assertEquals("Already Reach The End.", beyond.await().error);
	}

	@Test
	public void anUpdateWithoutAPositionFailsAndLeavesTheStateNormal() throws Exception {
		// This user never reports a fix, so its update has no position.
		login(newUserID("lost"), "pw-lost", true);
		Around lost = new Around();
		IMMyselfAround.update(lost);
		assertNotNull(lost.await().error);
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
	}
}
