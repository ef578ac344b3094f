/*
 * Covers group membership and group info with several users taking turns on one client: each test
 * logs users in and out in sequence and reads what others did from a listener that writes one line
 * per callback. The static helpers log in and wait for groups, create a group and return its id,
 * wait for a failed call's error, and record events; GroupMessageTest and ChatScreenTest reuse
 * them. Raw clients act as a second device when a change must reach a user who is online.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GroupTest extends StandInTest {
	/** Logs in and waits until my groups have loaded. */
	static void loginWithGroups(String customUserID, boolean register) throws Exception {
		// Group data loads only after login, so any call that touches groups must wait for
		// isInitialized.
		login(customUserID, "pw", register);
		await(30, IMMyselfGroup::isInitialized);
	}

	static String createGroup(String name) throws Exception {
		// The listener's result is the new group id, held in an array because the anonymous class
		// can only capture effectively final locals; it is returned only after assertSuccess.
		String[] groupID = new String[1];
		Result created = new Result();
		IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object result) {
				groupID[0] = (String) result;
				created.onSuccess();
			}

			@Override
			public void onFailure(String error) {
				created.onFailure(error);
			}
		});
		created.assertSuccess();
		return groupID[0];
	}

	/** Waits for a failure of the call and returns its error. */
	static String failure(Result result) throws Exception {
		await(30, () -> result.value != null);
		// An empty error string fails the check, so every expected failure must carry a message.
		assertNotEquals("", result.value);
		return result.value;
	}

	/** Records the group events, one line each. */
	static List<String> recordEvents() {
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
			@Override
			public void onInitialized() {
			}

			@Override
			public void onGroupNameUpdated(String groupID, String groupName, long time) {
				events.add("name " + groupID + " " + groupName);
			}

			@Override
			public void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long time) {
				events.add("custom " + groupID + " " + customGroupInfo);
			}

			@Override
			public void onGroupMemberUpdated(ArrayList memberList, String groupID, long time) {
				// Members are sorted by their string form so the line compares equal whatever
				// order the server lists them in.
				List<Object> members = new ArrayList<Object>(memberList);
				Collections.sort(members, (a, b) -> a.toString().compareTo(b.toString()));
				events.add("members " + groupID + " " + members);
			}

			@Override
			public void onGroupDeletedByUser(String groupID, String groupName, long time) {
				events.add("deleted " + groupID + " " + groupName);
			}

			@Override
			public void onAddedToGroup(String groupID, long time) {
				events.add("added " + groupID);
			}

			@Override
			public void onRemovedFromGroup(String groupID, String groupName, long time) {
				events.add("removed " + groupID + " " + groupName);
			}
		});
		return events;
	}

	@Test
	public void myGroupsLoadAfterLogin() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw", bob);
		loginWithGroups(alice, true);
		String kept = createGroup("kept"), dropped = createGroup("dropped");
		Result added = new Result();
		IMMyselfGroup.addMember(kept, bob, added);
		added.assertSuccess();
		Result deleted = new Result();
		IMMyselfGroup.deleteGroup(dropped, deleted);
		deleted.assertSuccess();
		IMMyself.logout();
		// Logging out clears the group state, so the next login must load it again and fire the
		// listener.
		assertFalse(IMMyselfGroup.isInitialized());

		boolean[] initialized = new boolean[1];
		IMMyselfGroup.setOnInitializedListener(() -> initialized[0] = true);
		login(alice, "pw", false);
		await(30, () -> initialized[0]);
		assertTrue(IMMyselfGroup.isInitialized());
		// After the reload the deleted group is gone, and the one alice created is listed as her
		// own.
		assertEquals(Arrays.asList(kept), IMMyselfGroup.getMyGroupsList());
		assertEquals(Arrays.asList(kept), IMMyselfGroup.getMyOwnGroupIDList());
		assertTrue(IMMyselfGroup.isGroupInMyList(kept));
		assertTrue(IMMyselfGroup.isMyOwnGroup(kept));
		assertFalse(IMMyselfGroup.isGroupInMyList(dropped));
		IMMyself.logout();

		loginWithGroups(bob, false);
		assertEquals(Arrays.asList(kept), IMMyselfGroup.getMyGroupsList());
		// bob is a member of kept but not its owner, so his own-group list is empty.
		assertEquals(Collections.emptyList(), IMMyselfGroup.getMyOwnGroupIDList());
		assertFalse(IMMyselfGroup.isMyOwnGroup(kept));
	}

	@Test
	public void membersAreAddedQuitAndRemovedAndTheOthersHearOfIt() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob"), carol = newUserID("carol");
		registerUsers("pw", bob, carol);
		loginWithGroups(alice, true);
		String group = createGroup("team");
		for (String member : new String[] { bob, carol }) {
			Result added = new Result();
			IMMyselfGroup.addMember(group, member, added);
			added.assertSuccess();
		}
		Result updated = new Result();
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		info.requestUpdateMemberList(updated);
		updated.assertSuccess();
		// Compared as sets, since the member list's order is not checked.
		assertEquals(new HashSet<>(Arrays.asList(alice, bob, carol)), new HashSet<>(info.getMemberList()));
		IMMyself.logout();

		List<String> events = recordEvents();
		loginWithGroups(bob, false);
		// bob hears he was added only when he logs in after the fact.
		await(30, () -> events.contains("added " + group));
		assertTrue(IMMyselfGroup.isGroupInMyList(group));
		Result quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		quit.assertSuccess();
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
		IMMyself.logout();

		events.clear();
		loginWithGroups(alice, false);
		// After bob quits, alice's next login reports the remaining members, sorted as
		// recordEvents sorts them.
		await(30, () -> events.contains("members " + group + " " + Arrays.asList(alice, carol)));
		Result removed = new Result();
		IMMyselfGroup.removeMember(group, carol, removed);
		removed.assertSuccess();
		IMMyself.logout();

		events.clear();
		loginWithGroups(carol, false);
		// carol's removal event carries the group's name as well as its id.
		await(30, () -> events.contains("removed " + group + " team"));
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
	}

	@Test
	public void groupInfoIsReadCommittedRefreshedAndAnnounced() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw", bob);
		loginWithGroups(alice, true);
		String group = createGroup("first name");
		Result added = new Result();
		IMMyselfGroup.addMember(group, bob, added);
		added.assertSuccess();
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		assertEquals(group, info.getGroupID());
		assertEquals("first name", info.getGroupName());
		assertEquals(alice, info.getOwnerCustomUserID());
		assertTrue(info.getMaxUserCount() > 1);
		// Setting the name and custom info changes only the local copy until commitGroupInfo sends
		// them.
		info.setGroupName("second name");
		info.setCustomGroupInfo("custom info");
		Result committed = new Result();
		info.commitGroupInfo(committed);
		committed.assertSuccess();
		IMMyself.logout();

		List<String> events = recordEvents();
		loginWithGroups(bob, false);
		// Alice changes the group again from another device while bob is online.
		try (RawClient alicesPhone = new RawClient(alice, "pw", false)) {
			long teamID = DTTool.getTeamIDFromGroupID(group);
			// The raw client changes the name and the Base64-encoded extra info, then sends a
			// msgtype 10 message with empty content to the team; bob's listener must report both
			// new values, the extra info decoded.
			alicesPhone.call(10205, new JSONObject().put("teamid", teamID).put("teamname", "third name")
					.put("exinfo", DTTool.getBase64EncodedString("more info")));
			alicesPhone.call(10102, new JSONObject().put("msgtype", 10).put("toteamid", teamID).put("msgcontent", ""));
		}
		await(30, () -> events.contains("name " + group + " third name")
				&& events.contains("custom " + group + " more info"));

		// A refresh reads the server's values back over an uncommitted local edit.
		IMGroupInfo bobsInfo = IMSDKGroup.getGroupInfo(group);
		// This edit is never committed, so the refresh must replace it with the server's "third
		// name".
		bobsInfo.setGroupName("not committed");
		Result refreshed = new Result();
		bobsInfo.requestUpdateGroupInfo(refreshed);
		refreshed.assertSuccess();
		assertEquals("third name", bobsInfo.getGroupName());
	}

	@Test
	public void onlyTheOwnerDeletesAndTheMembersHearOfIt() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw", bob);
		loginWithGroups(alice, true);
		String group = createGroup("doomed");
		Result added = new Result();
		IMMyselfGroup.addMember(group, bob, added);
		added.assertSuccess();
		Result ownerQuits = new Result();
		// The owner cannot quit her own group; the call must fail with an error.
		IMMyselfGroup.quitGroup(group, ownerQuits);
		failure(ownerQuits);
		Result illegal = new Result();
		// An id that is not a group fails to take a member and has no group info.
		IMMyselfGroup.addMember("not a group", bob, illegal);
		failure(illegal);
		assertNull(IMSDKGroup.getGroupInfo("not a group"));
		Result unbound = new Result();
		new IMGroupInfo().requestUpdateGroupInfo(unbound); // built with no group: fails, as its siblings do
		failure(unbound);
		IMMyself.logout();

		loginWithGroups(bob, false);
		await(30, () -> IMMyselfGroup.isGroupInMyList(group));
		Result memberDeletes = new Result();
		// A plain member can neither delete the group nor add members.
		IMMyselfGroup.deleteGroup(group, memberDeletes);
		failure(memberDeletes);
		Result memberAdds = new Result();
		IMMyselfGroup.addMember(group, alice, memberAdds);
		failure(memberAdds);
		IMMyself.logout();

		loginWithGroups(alice, false);
		Result deleted = new Result();
		IMMyselfGroup.deleteGroup(group, deleted);
		deleted.assertSuccess();
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
		IMMyself.logout();

		List<String> events = recordEvents();
		loginWithGroups(bob, false);
		// The deletion reaches bob on his next login, with the group's name.
		await(30, () -> events.contains("deleted " + group + " doomed"));
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
	}
}
