/*
 * Exercises group messaging end to end: alice creates a group with bob, sends texts, bitmaps,
 * voice or raw protocol messages, and logs out, then bob logs in and receives them. A listener
 * turns each group callback into one line of text, so a whole arrival sequence can be compared as
 * a list. Raw clients send what the SDK has no call for, and the bitmap and voice tests call
 * otherPhone before bob logs in. The last test checks the per-group unread and message counters
 * and the change callbacks fired when they move.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;


import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMMyselfRecentGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GroupMessageTest extends StandInTest {
	/** Registers bob, logs alice in and returns her new group with bob in it. */
	private static String groupOf(String alice, String bob) throws Exception {
		// bob must exist on the server before addMember can name him, while loginWithGroups
		// registers alice and waits for her groups to load.
		registerUsers("pw", bob);
		GroupTest.loginWithGroups(alice, true);
		String group = GroupTest.createGroup("chat");
		Result added = new Result();
		IMMyselfGroup.addMember(group, bob, added);
		added.assertSuccess();
		return group;
	}

	/** Records the group messages, one line each. */
	private static List<String> recordMessages() {
		// The list is filled from listener callbacks and read by the polling waits, so it is
		// synchronized.
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			@Override
			public void onReceiveText(String groupID, String customUserID, String text, long time) {
				messages.add("text " + groupID + " " + customUserID + " " + text);
			}

			@Override
			public void onReceiveCustomMessage(String groupID, String customUserID, String content, long time) {
				messages.add("custom " + groupID + " " + customUserID + " " + content);
			}

			@Override
			public void onReceiveBitmapMessage(String groupID, String customUserID, String filePath, long time) {
				// Only the ids are recorded here; the decoded bitmap arrives separately through
				// onReceiveBitmap with its size.
				messages.add("bitmap message " + groupID + " " + customUserID);
			}

			@Override
			public void onReceiveBitmap(Bitmap bitmap, String groupID, String customUserID, long time) {
				messages.add("bitmap " + groupID + " " + customUserID + " " + bitmap.getWidth() + "x"
						+ bitmap.getHeight());
			}

			@Override
			public void onReceiveBitmapProgress(double progress, String groupID, String customUserID, long time) {
				messages.add("progress " + groupID + " " + customUserID + " " + progress);
			}
		});
		return messages;
	}

	@Test
	public void textsReachTheGroupAndLongOnesGoThroughTheFileServer() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		String group = groupOf(alice, bob);
		Result sent = new Result();
		IMMyselfGroup.sendText(group, "hello group", sent);
		sent.assertSuccess();
		Result tooSoon = new Result();
		// A second text straight after the first must fail, so sends to one group are spaced out;
		// the one-second sleep lets the next send through.
		IMMyselfGroup.sendText(group, "too soon", tooSoon);
		GroupTest.failure(tooSoon);
		Thread.sleep(1000);
		// A 401-character text must still arrive whole and after the short one.
		char[] chars = new char[401];
		Arrays.fill(chars, 'x');
		String longText = new String(chars);
		Result sentLong = new Result();
		IMMyselfGroup.sendText(group, longText, sentLong);
		sentLong.assertSuccess();
		IMMyself.logout();

		List<String> messages = recordMessages();
		GroupTest.loginWithGroups(bob, false);
		// Waiting for at least two lines and then comparing the whole list also fails if the
		// rejected "too soon" text was delivered.
		await(30, () -> messages.size() >= 2);
		assertEquals(Arrays.asList("text " + group + " " + alice + " hello group",
				"text " + group + " " + alice + " " + longText), messages);
	}

	@Test
	public void bitmapsReachTheGroupWithProgress() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		String group = groupOf(alice, bob);
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		List<Double> progress = new ArrayList<>();
		Result sent = new Result();
		// Progress ratios are collected so the last one can be checked to be exactly 1.0 once the
		// send succeeds.
		IMMyselfGroup.sendBitmap(bitmap, group, 10, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				sent.onSuccess();
			}

			@Override
			public void onProgress(double ratio) {
				progress.add(ratio);
			}

			@Override
			public void onFailure(String error) {
				sent.onFailure(error);
			}
		});
		// A text sent while the bitmap is still going out also fails, so the bitmap counts against
		// the same spacing.
		Result tooSoon = new Result();
		IMMyselfGroup.sendText(group, "too soon", tooSoon);
		GroupTest.failure(tooSoon);
		sent.assertSuccess();
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
		IMMyself.logout();

		otherPhone();
		List<String> messages = recordMessages();
		GroupTest.loginWithGroups(bob, false);
		// The bitmap must arrive at its 64x48 size; the bitmap-message line must come first, and a
		// progress line of 1.0 must also appear.
		String received = "bitmap " + group + " " + alice + " 64x48";
		await(30, () -> messages.contains(received));
		assertEquals("bitmap message " + group + " " + alice, messages.get(0));
		assertTrue(messages.toString(), messages.contains("progress " + group + " " + alice + " 1.0"));
	}

	@Test
	public void voiceReachesTheGroupAndCancellingDiscardsIt() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		String group = groupOf(alice, bob);
		assertTrue(IMMyselfGroup.startRecording(group));
		speak(50);
		// Stopping with true cancels the first recording: its listener must report no failure, and
		// only the second recording may reach bob.
		Result cancelled = new Result();
		IMMyselfGroup.stopRecording(true, 10, cancelled);
		assertTrue(IMMyselfGroup.startRecording(group));
		speak(50);
		Result sent = new Result();
		IMMyselfGroup.stopRecording(false, 10, sent);
		sent.assertSuccess();
		assertEquals(null, cancelled.value);
		IMMyself.logout();

		otherPhone();
		GroupTest.loginWithGroups(bob, false);
		// After the first message shows, a pause and draining the main looper give a cancelled
		// recording time to show up before the count is checked to be exactly one.
		await(30, () -> IMMyselfRecentGroups.getChatMessageCount(group) > 0);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, IMMyselfRecentGroups.getChatMessageCount(group));
		// Index 0 is bob's only message; it must be marked received and its audio must already be
		// in a local file.
		IMTeamMsg voice = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistoryByGroupID(group).getTeamMsg(0);
		assertTrue(voice.mIsRecv);
		assertTrue(IMAudiosMgr.getInstance().getAudio(voice.getFileID()).isLocalFileExist());
	}

	/** The SDK has no public call to send a custom message to a group: alice's other phone sends one. */
	@Test
	public void customMessagesFromTheGroupArrive() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		String group = groupOf(alice, bob);
		IMMyself.logout();
		// With alice logged out of the SDK, her raw client sends msgtype 100 to the numeric team
		// id derived from the group id, and bob's listener must report the content string
		// unchanged.
		try (RawClient alicesPhone = new RawClient(alice, "pw", false)) {
			alicesPhone.call(10102, new JSONObject().put("msgtype", 100)
					.put("toteamid", DTTool.getTeamIDFromGroupID(group)).put("msgcontent", "eyJjdXN0b20iOnRydWV9"));
		}

		List<String> messages = recordMessages();
		GroupTest.loginWithGroups(bob, false);
		await(30, () -> !messages.isEmpty());
		assertEquals(Arrays.asList("custom " + group + " " + alice + " eyJjdXN0b20iOnRydWV9"), messages);
	}

	/** A text to a group this phone has not loaded yet is shown when the server sends it again, the group loaded. */
	@Test
	public void aTextToAGroupNotYetLoadedArrivesWhenSentAgain() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw", alice);
		GroupTest.loginWithGroups(bob, true);
		List<String> messages = recordMessages();
		long teamID;
		try (RawClient alicesPhone = new RawClient(alice, "pw", false)) {
			// The raw client creates a team, adds bob by the numeric uid it looks up from his
			// custom id, and sends a text, all while bob's SDK has not loaded this group.
			teamID = alicesPhone.call(10201, new JSONObject().put("teamtype", 1).put("teamname", "new")).getLong("teamid");
			long bobsUID = alicesPhone.call(10009, new JSONObject().put("appkey", APP_KEY)
					.put("cidlist", new JSONArray().put(bob))).getJSONArray("uidlist").getLong(0);
			alicesPhone.call(10207, new JSONObject().put("teamid", teamID).put("uid", bobsUID));
			alicesPhone.call(10102, new JSONObject().put("msgtype", 0).put("toteamid", teamID).put("msgcontent", "hi"));
		}
		// Gives bob's client two seconds to receive the text before the group is loaded; the wait
		// here only polls the clock.
		long handled = System.currentTimeMillis() + 2000;
		await(10, () -> System.currentTimeMillis() > handled);
		String group = DTTool.getGroupIDFromTeamID(teamID);
		Result loaded = new Result();
		// Loading the member list makes the group known on bob's phone, so the redelivered text
		// can be shown.
		IMSDKGroup.getGroupInfo(group).requestUpdateMemberList(loaded);
		loaded.assertSuccess();

		post("/admin/drop", "appkey=" + APP_KEY + "&cid=" + bob); // the server sends it again on reconnecting
		await(60, () -> !messages.isEmpty());
		assertEquals(Arrays.asList("text " + group + " " + alice + " hi"), messages);
	}

	@Test
	public void recentGroupsCountWhatArrivesUntilCleared() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		String group = groupOf(alice, bob);
		// A one-second pause after each send keeps the next one from being rejected as too soon.
		for (String text : new String[] { "one", "two" }) {
			Result sent = new Result();
			IMMyselfGroup.sendText(group, text, sent);
			sent.assertSuccess();
			Thread.sleep(1000);
		}
		assertEquals(Arrays.asList(group), IMMyselfRecentGroups.getGroupsList());
		// Alice's own sent texts put the group in her recent list but leave her unread count at
		// zero.
		assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());
		IMMyself.logout();

		int[] changes = new int[1];
		IMMyselfRecentGroups.setOnDataChangedListener(() -> changes[0]++);
		GroupTest.loginWithGroups(bob, false);
		// Bob receives both texts as unread, and message index 0 is the newer one, "two".
		await(30, () -> IMMyselfRecentGroups.getUnreadChatMessageCount() == 2);
		assertTrue(changes[0] > 0);
		assertEquals(Arrays.asList(group), IMMyselfRecentGroups.getGroupsList());
		assertEquals(2, IMMyselfRecentGroups.getChatMessageCount(group));
		assertEquals("two", IMMyselfRecentGroups.getGroupChatMessage(group, 0).getText());
		assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage(group));
		assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());
		int before = changes[0];
		// Removing fires exactly one change callback; removing again returns false because the
		// group is no longer listed.
		assertTrue(IMMyselfRecentGroups.removeGroup(group));
		assertEquals(before + 1, changes[0]);
		assertEquals(Collections.emptyList(), IMMyselfRecentGroups.getGroupsList());
		assertFalse(IMMyselfRecentGroups.removeGroup(group));
	}
}
