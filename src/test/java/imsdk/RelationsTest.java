/*
 * Exercises friend requests, friendship, removal from the friends list and the blacklist between
 * two users who take turns on one SDK. Each user logs out so the other can log in and receive what
 * was sent meanwhile. enter installs fresh recording listeners before every login and clears
 * events, so each login's checks see only its own events; texts builds up across logins. Events
 * are kept as strings such as "request:user:text", which lets awaitEvent wait for one exact event.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.context.AppContext;
import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class RelationsTest extends StandInTest {
	/** What the relations and data listeners reported, as "kind[:user[:text]]". */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/** The texts received, as "user:text", over all logins of a test. */
	private final List<String> texts = new CopyOnWriteArrayList<>();

	/** Logs the user in with every listener recording, and waits for the lists to sync. */
	private void enter(String customUserID, boolean register) throws Exception {
		// Set again on every entry, so the listeners record into this test's lists whoever is
		// logged in.
		IMMyselfRelations.setOnRelationsEventListener(new IMMyselfRelations.OnRelationsEventListener() {
			@Override
			public void onInitialized() {
				events.add("initialized");
			}

			@Override
			public void onReceiveFriendRequest(String customUserID, String extraMsg, long timestamp) {
				events.add("request:" + customUserID + ":" + extraMsg);
			}

			@Override
			public void onReceiveAgreeToFriendRequest(String customUserID, long timestamp) {
				events.add("agree:" + customUserID);
			}

			@Override
			public void onReceiveRejectToFriendRequest(String customUserID, String reason, long timestamp) {
				events.add("reject:" + customUserID + ":" + reason);
			}

			@Override
			public void onBuildFriendshipWithUser(String customUserID, long timestamp) {
				events.add("friendship:" + customUserID);
			}
		});
		IMMyselfRelations.setOnFriendsListDataChangedListener(() -> events.add("friends changed"));
		IMMyselfRelations.setOnBlacklistDataChangedListener(() -> events.add("blacklist changed"));
		// Unlike events, texts is never cleared here.
		recordTexts(texts);
		// Cleared after the listeners are set and before login, so the previous login's events are
		// dropped but none of this one's are lost.
		events.clear();
		login(customUserID, "pw-" + customUserID, register);
		// Waits for both the flag and the onInitialized event, so later waits start from lists
		// that have synced.
		await(30, () -> IMMyselfRelations.isInitialized() && events.contains("initialized"));
	}

	private void awaitEvent(String event) throws Exception {
		await(30, () -> events.contains(event));
	}

	@Test
	public void anAgreedRequestMakesBothUsersFriends() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		enter(bob, true);
		IMMyself.logout();
		enter(alice, true);
		Result requested = new Result();
		// Sent while bob is logged out; bob sees it only after his next login.
		IMMyselfRelations.sendFriendRequest(bob, "hi bob", 10, requested);
		requested.assertSuccess();
		IMMyself.logout();

		enter(bob, false);
		awaitEvent("request:" + alice + ":hi bob");
		Result agreed = new Result();
		IMMyselfRelations.agreeToFriendRequest(alice, 10, agreed);
		agreed.assertSuccess();
		awaitEvent("friendship:" + alice);
		assertTrue(IMMyselfRelations.isMyFriend(alice));
		IMMyself.logout();

		enter(alice, false);
		awaitEvent("agree:" + bob);
		awaitEvent("friendship:" + bob);
		assertTrue(IMMyselfRelations.isMyFriend(bob));
		// The friends list holds bob and nothing else.
		assertEquals(Collections.singletonList(bob), IMMyselfRelations.getFriendsList());
	}

	@Test
	public void aRejectedRequestReachesTheRequesterAndIllegalIDsAreRefused() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		enter(bob, true);
		IMMyself.logout();
		enter(alice, true);
		// An empty ID, an ID with a space, and alice's own ID are each refused with a non-empty
		// message.
		for (String illegal : new String[] { "", "a b", alice }) {
			Result refused = new Result();
			IMMyselfRelations.sendFriendRequest(illegal, "hi", 10, refused);
			await(10, () -> refused.value != null);
			assertNotEquals("", refused.value);
		}
		Result refused = new Result();
		IMMyselfRelations.moveUserToBlacklist("a#b", 10, refused);
		await(10, () -> refused.value != null);
		// The listener's message is the same as the module's last error.
		assertEquals(IMMyselfRelations.getLastError(), refused.value);
		assertNotEquals("", refused.value);
		Result requested = new Result();
		IMMyselfRelations.sendFriendRequest(bob, "hi bob", 10, requested);
		requested.assertSuccess();
		IMMyself.logout();

		enter(bob, false);
		awaitEvent("request:" + alice + ":hi bob");
		Result rejected = new Result();
		IMMyselfRelations.rejectToFriendRequest(alice, "busy", 10, rejected);
		rejected.assertSuccess();
		// Right after the reject, alice is not bob's friend.
		assertFalse(IMMyselfRelations.isMyFriend(alice));
		IMMyself.logout();

		enter(alice, false);
		awaitEvent("reject:" + bob + ":busy");
		assertFalse(IMMyselfRelations.isMyFriend(bob));
	}

	@Test
	public void removeBlacklistAndUnblacklistAUser() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		enter(bob, true);
		IMMyself.logout();
		enter(alice, true);
		Result agreed = new Result();
		// No request from bob was sent in this test; the agree still succeeds and makes them
		// friends.
		IMMyselfRelations.agreeToFriendRequest(bob, 10, agreed);
		agreed.assertSuccess();
		assertTrue(IMMyselfRelations.isMyFriend(bob));

		events.clear();
		Result removed = new Result();
		IMMyselfRelations.removeUserFromFriendsList(bob, 10, removed);
		removed.assertSuccess();
		// The removal fires the friends-list listener as well as the result.
		assertTrue(events.contains("friends changed"));
		assertFalse(IMMyselfRelations.isMyFriend(bob));

		Result blacklisted = new Result();
		IMMyselfRelations.moveUserToBlacklist(bob, 10, blacklisted);
		blacklisted.assertSuccess();
		assertTrue(events.contains("blacklist changed"));
		assertEquals(Collections.singletonList(bob), IMMyselfRelations.getBlacklist());
		IMMyself.logout();

		// A blacklisted user's text does not arrive.
		enter(bob, false);
		Result sent = new Result();
		IMMyself.sendText(alice, "blocked", 10, sent);
		// The send itself succeeds for bob; only delivery is blocked, which the last assert on
		// texts shows.
		sent.assertSuccess();
		IMMyself.logout();

		// On a device without local data the blacklist comes from the server.
		deleteRecursively(new File(AppContext.getStoragePath()));
		enter(alice, false);
		assertTrue(IMMyselfRelations.isMyBlacklistUser(bob));
		events.clear();
		Result unblocked = new Result();
		IMMyselfRelations.removeUserFromBlacklist(bob, 10, unblocked);
		unblocked.assertSuccess();
		assertTrue(events.contains("blacklist changed"));
		assertFalse(IMMyselfRelations.isMyBlacklistUser(bob));
		IMMyself.logout();

		enter(bob, false);
		Thread.sleep(1000); // the SDK sends at most one text a second
		Result sentAgain = new Result();
		IMMyself.sendText(alice, "open", 10, sentAgain);
		sentAgain.assertSuccess();
		IMMyself.logout();

		enter(alice, false);
		await(30, () -> !texts.isEmpty());
		// texts spans every login of the test, so a list holding only "open" shows that "blocked"
		// was never received.
		assertEquals(Collections.singletonList(bob + ":open"), texts);
	}

	private static void deleteRecursively(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		// Children are deleted first because a directory must be empty before it can be deleted;
		// the boolean result is ignored.
		file.delete();
	}
}
