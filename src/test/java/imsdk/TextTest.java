package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import am.a.a.socket.SocketClient.SocketStatus;
import am.imsdk.command.CommandFactory;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import android.graphics.Bitmap;
import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class TextTest extends StandInTest {
	private static final String PW = "pw-secret";

	/** Texts (or system texts, as "system:" + text) received through either listener. */
	private final List<String> mReceived = new ArrayList<>(), mReceivedByListener = new ArrayList<>();

	@Test
	public void aTextReachesTheOtherUser() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers(PW, bob);
		login(alice, PW, true);
		send(bob, "hello bob");
		IMMyself.logout();

		// Set before login, so texts delivered during login are recorded.
		listen();
		login(bob, PW, false);
		// Both sizes must be 1: each listener heard the text exactly once.
		await(30, () -> mReceived.size() == 1 && mReceivedByListener.size() == 1);
		assertEquals(alice + ":hello bob", mReceived.get(0));
		assertEquals(alice + ":hello bob", mReceivedByListener.get(0));
	}

	/**
	 * Up to 400 characters a text goes inline, beyond that through the file server; both arrive whole
	 * (the long one, 3600 bytes, would not fit a frame).
	 */
	@Test
	public void longTextsArriveWhole() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		// text400 is 3 × 133 + 1 = 400 characters, right at the inline limit. longText is 1200
		// characters, or 3600 bytes in UTF-8.
		String text400 = repeat("四百字", 133) + "字", longText = repeat("长文本", 400);
		registerUsers(PW, bob);
		login(alice, PW, true);
		send(bob, text400);
		send(bob, longText);
		// The sender's own history holds the long text whole, not a file reference.
		assertEquals(longText, IMMyselfLocalChatMessageHistory.getLastChatMessage(bob).getText());
		IMMyself.logout();

		listen();
		login(bob, PW, false);
		await(30, () -> mReceived.size() == 2);
		assertTrue(mReceived.contains(alice + ":" + text400));
		assertTrue(mReceived.contains(alice + ":" + longText));
		// Both texts are stored in bob's history under alice.
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount(alice));
		assertEquals(longText, IMMyselfLocalChatMessageHistory.getLastChatMessage(alice).getText());
	}

	/** A system text reaches onReceiveSystemText and is acked, so the next login does not bring it again. */
	@Test
	public void aSystemTextArrivesOnce() throws Exception {
		String bob = newUserID("bob");
		listen();
		login(bob, PW, true);
		// The text has spaces, so it is URL-encoded in the form.
		post("/admin/system", "appkey=" + APP_KEY + "&cid=" + bob + "&text=" + URLEncoder.encode("maintenance at noon", "UTF-8"));
		await(30, () -> mReceived.size() == 1 && mReceivedByListener.size() == 1);
		assertEquals("system:maintenance at noon", mReceived.get(0));
		assertEquals("system:maintenance at noon", mReceivedByListener.get(0));
		long acked = System.currentTimeMillis() + 1000; // logging out drops a receipt not yet sent
		await(5, () -> System.currentTimeMillis() > acked);
		IMMyself.logout();

		login(bob, PW, false);
		// Two seconds after the new login is long enough for a redelivery to show; the count must
		// stay at 1.
		long settled = System.currentTimeMillis() + 2000;
		await(5, () -> System.currentTimeMillis() > settled);
		assertEquals(1, mReceived.size());
	}

	/** A text over 400 characters that another client sent inline is acked too, so the next login does not bring it again. */
	@Test
	public void anInlineTextOver400CharactersArrivesOnce() throws Exception {
		// 401 characters is one over the inline limit, yet RawClient sends it inline.
		String alice = newUserID("alice"), bob = newUserID("bob"), text401 = repeat("x", 401);
		listen();
		login(alice, PW, true);
		try (RawClient bobsPhone = new RawClient(bob, PW, true)) {
			// The send needs alice's numeric uid, looked up here from her custom id.
			long aliceUID = bobsPhone.call(10009, new JSONObject().put("appkey", APP_KEY)
					.put("cidlist", new JSONArray().put(alice))).getJSONArray("uidlist").getLong(0);
			bobsPhone.call(10101, new JSONObject().put("msgtype", 0).put("touid", aliceUID).put("msgcontent", text401));
		}
		await(30, () -> mReceived.size() == 1);
		assertEquals(bob + ":" + text401, mReceived.get(0));
		long acked = System.currentTimeMillis() + 1000; // logging out drops a receipt not yet sent
		await(5, () -> System.currentTimeMillis() > acked);
		IMMyself.logout();

		try (RawClient alicesPhone = new RawClient(alice, PW, false)) {
			alicesPhone.call(10005, new JSONObject()); // the stand-in then pushes what it stores for alice
			// No pushes means the SDK's receipt removed the stored text.
			assertEquals(0, alicesPhone.mPushes.size());
		}
	}

	/** Custom messages, short and long (through the file server), reach the custom-message listener. */
	@Test
	public void aCustomMessageReachesTheOtherUser() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob"), longText = repeat("自定义", 200);
		registerUsers(PW, bob);
		login(alice, PW, true);
		for (String text : new String[] { "{\"game\":\"move e4\"}", longText }) {
			// Slept before each send, since the SDK allows one send a second.
			Thread.sleep(1000);
			Result sent = new Result();
			IMMyselfCustomMessage.send(text, bob, 10, sent);
			sent.assertSuccess();
		}
		IMMyself.logout();

		List<String> received = new ArrayList<>();
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener((text, from, time) -> received.add(from + ":" + text));
		login(bob, PW, false);
		await(30, () -> received.size() == 2);
		assertEquals(alice + ":{\"game\":\"move e4\"}", received.get(0));
		assertEquals(alice + ":" + longText, received.get(1));
		IMUserMsg stored = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(alice).getUserMsg(1);
		assertTrue(stored.mIsRecv);
		assertEquals("{\"game\":\"move e4\"}", stored.mContent);
	}

	/** Illegal ids are rejected, a second text within a second too, and a send to an unknown user fails. */
	@Test
	public void failedSendsAreReportedAsFailures() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers(PW, bob);
		login(alice, PW, true);
		Result illegal = new Result(), illegalCustom = new Result(), tooSoon = new Result(), unknown = new Result();
		// Both ids are refused before anything is sent, with these exact messages.
		IMMyself.sendText("no spaces allowed", "hello", 10, illegal);
		IMMyselfCustomMessage.send("hello", "", 10, illegalCustom);
		await(5, () -> illegal.value != null && illegalCustom.value != null);
		assertEquals("customUserID不得包含空格", illegal.value);
		assertEquals("customUserID不能为空字符串", illegalCustom.value);

		send(bob, "hello");
		// Sent right after send() succeeded, so it falls within the same second and is refused.
		IMMyself.sendText(bob, "hello again", 10, tooSoon);
		await(5, () -> tooSoon.value != null);
		assertEquals("发送频率太快", tooSoon.value);

		// Waits out the limit, so this send is refused only for the unknown user.
		Thread.sleep(1000);
		// A fresh id that was never registered.
		IMMyself.sendText(newUserID("nobody"), "hello?", 10, unknown);
		await(30, () -> unknown.value != null);
		assertNotEquals("", unknown.value);
	}

	/** A text sent while the connection is down goes out once it is back, and only once. */
	@Test
	@Config(shadows = AccountTest.SentCommands.class)
	public void aTextSentWhileReconnectingGoesOutOnce() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers(PW, bob);
		login(alice, PW, true);
		// The count before the drop, so only texts sent from here on are measured.
		int texts = AccountTest.SentCommands.count(10101);
		AccountTest.SentCommands.sConnectDelay = 2000;
		post("/admin/drop", "appkey=" + APP_KEY + "&cid=" + alice);
		// Waiting for the drop first makes the text below go out while the connection is down.
		await(30, () -> CommandFactory.getInstance().getStatus() != SocketStatus.Connected);
		Result sent = new Result();
		IMMyself.sendText(bob, "while away", 10, sent);
		sent.assertSuccess();
		// Reset since the field is static and would otherwise slow later tests' connects.
		AccountTest.SentCommands.sConnectDelay = 0;
		long settled = System.currentTimeMillis() + 2000;
		await(5, () -> System.currentTimeMillis() > settled);
		// Exactly one more: the text went out after the reconnect and was not sent twice.
		assertEquals(texts + 1, AccountTest.SentCommands.count(10101));
	}

	/** Sends a text once the one-second limit between sends has passed, and waits for its success. */
	static void send(String customUserID, String text) throws Exception {
		// Slept first, so the previous send's second has passed.
		Thread.sleep(1000);
		Result sent = new Result();
		IMMyself.sendText(customUserID, text, 10, sent);
		sent.assertSuccess();
	}

	/** Records texts through both OnReceiveTextListener and IMMyselfListener. */
	private void listen() {
		recordTexts(mReceived);
		IMMyself.setListener(new IMMyself.IMMyselfListener() {
			@Override
			public void onReceiveSystemText(String text, long sendTime) {
				mReceivedByListener.add("system:" + text);
			}

			@Override
			public void onReceiveText(String sender, String text, long sendTime) {
				mReceivedByListener.add(sender + ":" + text);
			}

			@Override
			public void onDisconnected(boolean isOnHoldMode) {
			}

			@Override
			public void onReconnected() {
			}

			@Override
			public void onReceiveBitmapMessage(String sender, String messageID, long receiveTime) {
			}

			@Override
			public void onReceiveBitmap(Bitmap bitmap, String sender, String messageID, long sendTime) {
			}

			@Override
			public void onReceiveBitmapProgress(double percentage, String sender, String messageID, long receiveTime) {
			}

			@Override
			public void onActionSuccess(String customUserID, long receiveTime) {
			}

			@Override
			public void onActionFailure(String errorMessage, String customUserID, long serverSendTime) {
			}
		});
	}

	private static String repeat(String s, int times) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < times; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
