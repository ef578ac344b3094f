package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.emoji.cache.ImageFiles;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** What stays on the device: the local chat history, recent contacts with unread counts, the emoticon pack. */
public class HistoryTest extends StandInTest {
	/**
	 * One password for every user in these tests.
	 */
	private static final String PW = "pw-secret";

	@Test
	public void theLocalHistoryKeepsSentAndReceivedTexts() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers(PW, bob);
		login(alice, PW, true);
		TextTest.send(bob, "first");
		IMChatMessage mine = IMMyselfLocalChatMessageHistory.getLastChatMessage(bob);
		assertEquals("first", mine.getText());
		assertEquals(alice, mine.getFromCustomUserID());
		assertEquals(bob, mine.getToCustomUserID());
		assertEquals(IMChatMessage.SUCCESS, mine.getStatus());
		assertFalse(mine.isReceivedMessage());
		IMMyself.logout();

		login(bob, PW, false);
		// Waits for alice's text to reach bob's history.
		await(30, () -> IMMyselfLocalChatMessageHistory.getChatMessageCount(alice) == 1);
		TextTest.send(alice, "second");
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount(alice));
		assertEquals("second", IMMyselfLocalChatMessageHistory.getLastChatMessage(alice).getText());
		// Index 0 is the newest ("second"), so index 1 is the received "first".
		IMChatMessage received = IMMyselfLocalChatMessageHistory.getChatMessage(alice, 1);
		assertEquals("first", received.getText());
		assertTrue(received.isReceivedMessage());
		assertTrue(received.getServerSendTime() > 0);

		IMMyselfLocalChatMessageHistory.removeAllChatMessage(alice);
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount(alice));
		assertNull(IMMyselfLocalChatMessageHistory.getLastChatMessage(alice));
		IMMyself.logout();
		// Logging in again shows the removal was kept, not just cleared in memory.
		login(bob, PW, false);
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount(alice));
		// An invalid ID gives 0 and sets the last error instead of throwing.
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount("no spaces allowed"));
		assertEquals("customUserID不得包含空格", IMMyselfLocalChatMessageHistory.getLastError());
	}

	/**
	 * Every received text counts as unread until cleared; a sent one does not. The first text to a
	 * user this phone has never seen makes that user a recent contact.
	 */
	@Test
	public void recentContactsCountUnreadMessages() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob"), carol = newUserID("carol");
		// Registered away from this phone, so alice's first text is to a user this phone has never
		// seen.
		new RawClient(bob, PW, true).close(); // bob registers on his own phone
		login(alice, PW, true);
		TextTest.send(bob, "one");
		assertEquals(bob, IMMyselfRecentContacts.getUser(0));
		assertEquals(1, IMMyselfLocalChatMessageHistory.getChatMessageCount(bob));
		TextTest.send(bob, "two");
		// Sent texts never count as unread.
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount(bob));
		IMMyself.logout();
		login(carol, PW, true);
		TextTest.send(bob, "from carol");
		IMMyself.logout();

		AtomicInteger changes = new AtomicInteger();
		IMMyselfRecentContacts.setOnDataChangedListener(changes::incrementAndGet);
		login(bob, PW, false);
		await(30, () -> IMMyselfRecentContacts.getUnreadChatMessageCount() == 3);
		// One change per received text: two from alice, one from carol.
		assertEquals(3, changes.get());
		assertEquals(2, IMMyselfRecentContacts.getUsersList().size());
		assertTrue(IMMyselfRecentContacts.getUsersList().contains(alice));
		assertEquals(2, IMMyselfRecentContacts.getUnreadChatMessageCount(alice));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount(carol));

		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage(alice));
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount(alice));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentContacts.removeUser(alice));
		assertEquals(1, IMMyselfRecentContacts.getUsersList().size());
		assertEquals(carol, IMMyselfRecentContacts.getUser(0));
		// An empty ID returns false and sets the last error.
		assertFalse(IMMyselfRecentContacts.removeUser(""));
		assertEquals("customUserID不能为空字符串", IMMyselfRecentContacts.getLastError());
	}

	@Test
	public void theEmoticonPackIsDownloaded() throws Exception {
		login(newUserID("alice"), PW, true);
		File gifDir = new File(ImageFiles.getGifDir());
		// Waits until face.xml and at least 62 entries are present in the gif directory.
		await(30, () -> new File(gifDir, "face.xml").exists() && gifDir.list().length >= 62);
		assertTrue(new File(gifDir, "emoticon_delete_button@2x.png").exists());

		byte[][] pack = new byte[1][];
		IMMyselfLocalChatMessageHistory.downloadExpressionFile(new IMMyself.OnActionDownloadProgressListener() {
			@Override
			public void onSuccess(byte[] data) {
				pack[0] = data;
			}

			@Override
			public void onProgress(double ratio) {
			}

			@Override
			public void onFailure(String errorMessage) {
				// An empty array ends the wait, and the read of the first 1402 bytes below then
				// throws.
				pack[0] = new byte[0];
			}
		});
		await(30, () -> pack[0] != null);
		assertTrue(new String(pack[0], 0, 1402, "US-ASCII").contains("\"face.xml\""));
	}
}
