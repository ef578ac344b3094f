package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.emoji.cache.ImageFiles;
import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTNotificationCenter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import imsdk.chatview.ChatView;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.storage.ImageFileUtils;
import imsdk.views.IMChatView;
import imsdk.views.IMGroupChatView;
import imsdk.widget.RoundedImageView2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The chat screens in an Activity, driven as a user does: type and send, hold to record, pick a photo. */
public class ChatScreenTest extends StandInTest {
	private static final String PW = "pw-screen";

	/**
	 * Each test's sandbox has its own storage, but the SDK keeps the emoticon directory it first
	 * worked out (as it may: on a phone the path never changes), so an earlier test's path is dropped.
	 */
	@Before
	public void forgetTheEmoticonDirectory() throws Exception {
		// A name is reset only in a class that declares it, so a name missing from a holder is
		// skipped instead of throwing NoSuchFieldException.
		for (Class<?> holder : new Class<?>[] { ImageFileUtils.class, ImageFiles.class })
			for (String name : new String[] { "storageRoot", "rootPath", "gifDir" })
				for (Field field : holder.getDeclaredFields())
					if (field.getName().equals(name)) {
						field.setAccessible(true);
						// These are static fields. Nulling them makes the next use work the path
						// out again from this test's storage.
						field.set(null, null);
					}
	}

	@Test
	public void typingAndSendReachesThePeer() throws Exception {
		String me = newUserID("me"), peer = newUserID("peer");
		registerUsers(PW, peer);
		login(me, PW, true);
		ChatView view = open(new IMChatView(activity(), peer));
		EditText input = view(view, "imchatview_edittext");
		input.setText("hello from the screen");
		view(view, "imchatview_sendoraudioswtich").performClick();
		// Sending empties the input.
		assertEquals("", input.getText().toString());
		sent(view, IMUserMsg.UserMsgType.Normal);
		// Item 0 is the message just sent, since this chat had no history.
		String status = ((IMUserMsg) ((ListView) view(view, "imchatview_listview")).getAdapter().getItem(0)).getSendStatusChangedNotificationKey();
		await(5, () -> observers(status) == 0); // a sent message is no longer watched
		IMMyself.logout();

		List<String> received = new ArrayList<>();
		// The receiver is set up before the peer logs in, so the message waiting offline is caught
		// on delivery. Entries read "sender:text".
		recordTexts(received);
		login(peer, PW, false);
		await(30, () -> received.size() == 1);
		assertEquals(me + ":hello from the screen", received.get(0));
	}

	/**
	 * A received text shows in the list with its time, the sender's name (attribute user_name_visible)
	 * and avatar (main_photo_visible), which answers a tap; closing that chat clears that contact's unread count only.
	 */
	@Test
	public void aReceivedMessageShowsInTheHistory() throws Exception {
		String me = newUserID("me"), alice = newUserID("alice"), carol = newUserID("carol");
		// Me is only registered, so both messages wait offline until me logs in.
		registerUsers(PW, me);
		login(alice, PW, true);
		TextTest.send(me, "hi from alice");
		IMMyself.logout();
		login(carol, PW, true);
		TextTest.send(me, "hi from carol");
		IMMyself.logout();

		login(me, PW, false);
		// Both counts start at 1, so the check after closing shows that only alice's count was
		// cleared.
		await(30, () -> IMMyselfRecentContacts.getUnreadChatMessageCount(alice) == 1
				&& IMMyselfRecentContacts.getUnreadChatMessageCount(carol) == 1);
		Activity activity = activity();
		// Attributes are looked up by name, the same way ids are looked up in view().
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(attr(activity, "user_name_visible"), "true")
				.addAttribute(attr(activity, "main_photo_visible"), "true").build();
		IMChatView view = new IMChatView(activity, attrs);
		view.setCustomUserID(alice);
		List<String> tapped = new ArrayList<>();
		view.setOnHeadPhotoClickListener((head, customUserID) -> tapped.add(customUserID));
		open(view);
		ListView list = view(view, "imchatview_listview");
		// Waits for a laid-out row as well as the adapter item, because the row's children are
		// read next.
		await(5, () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, view(row, "chatting_item_left").getVisibility());
		assertEquals("hi from alice", ((TextView) view(row, "chatting_item_left_content")).getText().toString());
		assertEquals(alice, ((TextView) view(row, "chatting_item_left_username")).getText().toString());
		assertEquals(View.VISIBLE, view(row, "chatting_item_left_username").getVisibility());
		assertEquals(View.VISIBLE, view(row, "chatting_item_left_userhead").getVisibility());
		view(row, "chatting_item_left_userhead").performClick();
		assertEquals(Arrays.asList(alice), tapped);
		TextView time = view(row, "chatting_item_system");
		assertEquals(View.VISIBLE, time.getVisibility());
		assertNotEquals("", time.getText().toString());

		// Replacing the content view detaches the chat view, which is what closes it.
		activity.setContentView(new View(activity)); // closes the chat
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount(alice));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount(carol));
	}

	/** The emoticon button opens the pager, and a chosen emoticon goes into the text as its key. */
	@Test
	public void aChosenEmoticonGoesIntoTheText() throws Exception {
		login(newUserID("me"), PW, true);
		ChatView view = open(new IMChatView(activity(), newUserID("peer")));
		view(view, "imchatview_face").performClick();
		ViewPager pager = view(view, "imchatview_facesviewpager");
		assertEquals(View.VISIBLE, view(view, "imchatview_footer").getVisibility());
		view(pager.getChildAt(0), "emo_1").performClick();
		EditText input = view(view, "imchatview_edittext");
		Editable text = input.getText();
		await(5, () -> text.length() > 0); // the panel posts the emoticon to the view
		assertTrue(text.toString().matches("\\{/fac:[^}]+\\}"));
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

		// one more before it, then typed text, then one more before all: nothing typed is lost
		String key = text.toString();
		// With the cursor at 0, the next emoticon goes in before the first one.
		input.setSelection(0);
		view(pager.getChildAt(0), "emo_1").performClick();
		// Each emoticon adds its whole key. With a 10-character key, for example, the text becomes
		// 20 characters.
		await(5, () -> input.getText().length() == 2 * key.length());
		input.getText().append("typed");
		input.setSelection(0);
		view(pager.getChildAt(0), "emo_1").performClick();
		// The 5 is the length of "typed".
		await(5, () -> input.getText().length() > 2 * key.length() + 5);
		// Every insertion was at position 0, so all three keys come before the typed text.
		assertEquals(key + key + key + "typed", input.getText().toString());
	}

	/** Holding the record button records; releasing it stops the recording and sends the voice. */
	@Test
	public void holdingTheRecordButtonSendsVoice() throws Exception {
		String me = newUserID("me"), peer = newUserID("peer");
		registerUsers(PW, peer);
		login(me, PW, true);
		ChatView view = open(new IMChatView(activity(), peer));
		view(view, "imchatview_sendoraudioswtich").performClick(); // empty input: switches to voice
		View record = view(view, "imchatview_record");
		assertEquals(View.VISIBLE, record.getVisibility());
		touch(record, MotionEvent.ACTION_DOWN);
		speak(50);
		touch(record, MotionEvent.ACTION_UP);
		sent(view, IMUserMsg.UserMsgType.Audio);

		// tapping the bubble plays it, animating its background while it plays
		ListView list = view(view, "imchatview_listview");
		IMUserMsg voice = (IMUserMsg) list.getAdapter().getItem(0);
		String path = IMAudiosMgr.getInstance().getAudio(voice.getFileID()).getLocalFullPath();
		// Registers the recorded file with ShadowMediaPlayer, so the player can prepare it: 60000
		// ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		await(5, () -> list.getChildCount() == 1);
		view(list.getChildAt(0), "right_content_p").performClick();
		AnimationDrawable playing = (AnimationDrawable) view(list.getChildAt(0), "chatting_item_right_audio").getBackground();
		await(5, playing::isRunning);
		// Stops playback so it does not run on into later tests.
		IMAudioPlayer.getInstance().stop();
	}

	/** A photo chosen in the gallery comes back through onActivityResult and is sent. */
	@Test
	public void aChosenPhotoIsSent() throws Exception {
		String me = newUserID("me"), peer = newUserID("peer");
		registerUsers(PW, peer);
		login(me, PW, true);
		ChatView view = open(new IMChatView(activity(), peer));
		choosePhoto(view);
		sent(view, IMUserMsg.UserMsgType.Photo);
	}

	/** A photo that failed (to a user who does not exist) offers a resend, which sends it again as a photo. */
	@Test
	public void aFailedPhotoIsResentAsAPhoto() throws Exception {
		login(newUserID("me"), PW, true);
		ChatView view = open(new IMChatView(activity(), newUserID("nobody")));
		choosePhoto(view);
		resentAs(view, IMUserMsg.UserMsgType.Photo);
	}

	/** So does a voice message, which is sent again as a voice. */
	@Test
	public void aFailedVoiceIsResentAsAVoice() throws Exception {
		login(newUserID("me"), PW, true);
		ChatView view = open(new IMChatView(activity(), newUserID("nobody")));
		view(view, "imchatview_sendoraudioswtich").performClick();
		touch(view(view, "imchatview_record"), MotionEvent.ACTION_DOWN);
		speak(50);
		touch(view(view, "imchatview_record"), MotionEvent.ACTION_UP);
		resentAs(view, IMUserMsg.UserMsgType.Audio);
	}

	/** Waits for the one message to fail, taps its resend and waits for the new one to fail. */
	private static void resentAs(ChatView view, IMUserMsg.UserMsgType type) throws Exception {
		ListView list = view(view, "imchatview_listview");
		// This code takes an mStatus of -1 as a failed send. sent() takes 0 as acknowledged.
		await(30, () -> list.getAdapter().getCount() == 1 && ((IMUserMsg) list.getAdapter().getItem(0)).mStatus == -1
				&& list.getChildCount() == 1);
		IMUserMsg failed = (IMUserMsg) list.getAdapter().getItem(0);
		View resend = view(list.getChildAt(0), "chatting_item_right_addon");
		assertEquals(View.VISIBLE, resend.getVisibility());
		Thread.sleep(1000);
		resend.performClick();
		// The resend replaces the failed message instead of adding one, so the count stays 1 while
		// the item changes.
		await(30, () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != failed
				&& ((IMUserMsg) list.getAdapter().getItem(0)).mStatus == -1);
		assertEquals(type, ((IMUserMsg) list.getAdapter().getItem(0)).mUserMsgType);
	}

	private static void choosePhoto(ChatView view) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(app().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		view(view, "imchatview_plus").performClick();
		view(view, "imchatview_choosephoto").performClick();
		// The shadow records the picker request instead of starting it, and the test answers it
		// below.
		ShadowActivity.IntentForResult picker = shadowOf((Activity) view.getContext()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The request code is passed back, so the view takes the result as its own request's.
		view.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void theGroupScreenSendsATypedText() throws Exception {
		String me = newUserID("me");
		GroupTest.loginWithGroups(me, true);
		String group = GroupTest.createGroup("screen");
		// Counted before opening. Closing must return to this number, so the view removes exactly
		// the observers it added.
		int shared = observers("IMReceiveBitmapFromGroup");
		ChatView view = open(new IMGroupChatView(activity(), group));
		choosePhoto(view); // a text below a photo takes its time from both
		ListView list = view(view, "imchatview_listview");
		// A nonzero mMsgID means the server has acknowledged the photo.
		await(30, () -> list.getAdapter().getCount() == 1 && ((IMTeamMsg) list.getAdapter().getItem(0)).mMsgID != 0);
		Thread.sleep(1000);
		EditText input = view(view, "imchatview_edittext");
		input.setText("hello group screen");
		view(view, "imchatview_sendoraudioswtich").performClick();
		await(30, () -> list.getAdapter().getCount() == 2 && ((IMTeamMsg) list.getAdapter().getItem(1)).mMsgID != 0
				&& list.getChildCount() == 2);
		assertEquals("hello group screen", ((IMTeamMsg) list.getAdapter().getItem(1)).mContent);
		String status = ((IMTeamMsg) list.getAdapter().getItem(1)).getSendStatusChangedNotificationKey();
		await(5, () -> observers(status) == 0); // a sent message is no longer watched

		((Activity) view.getContext()).setContentView(new View(view.getContext())); // closes the chat
		assertEquals(shared, observers("IMReceiveBitmapFromGroup"));
	}

	/** A chat switched to another peer and then closed observes neither history any more. */
	@Test
	public void aClosedChatObservesNoHistory() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		login(newUserID("me"), PW, true);
		IMChatView view = open(new IMChatView(activity(), alice));
		// Switching peers must drop alice's observer and add one for bob.
		view.setCustomUserID(bob);
		assertEquals(0, observers(IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(alice).getNewMsgNotificationKey()));
		String bobs = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(bob).getNewMsgNotificationKey();
		assertEquals(1, observers(bobs));
		((Activity) view.getContext()).setContentView(new View(view.getContext()));
		assertEquals(0, observers(bobs));
	}

	/** How many observers the SDK's notification center holds for the notification. */
	private static int observers(String notification) throws Exception {
		// This reads the notification center's private map. A notification with no entry has 0
		// observers.
		Field map = DTNotificationCenter.class.getDeclaredField("mMapObservables");
		map.setAccessible(true);
		Observable observable = (Observable) ((Map<?, ?>) map.get(DTNotificationCenter.getInstance())).get(notification);
		return observable == null ? 0 : observable.countObservers();
	}

	/** A rounded avatar drawn before layout has given it a size draws nothing. */
	@Test
	public void anAvatarWithNoSizeYetDraws() {
		// The test passes as long as draw does not throw on a zero-size view.
		new RoundedImageView2(app()).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/** Waits until the newest message in the list has the type and the server has acknowledged it. */
	private static void sent(ChatView view, IMUserMsg.UserMsgType type) throws Exception {
		ListView list = view(view, "imchatview_listview");
		await(30, () -> {
			int count = list.getAdapter().getCount();
			IMUserMsg msg = count == 0 ? null : (IMUserMsg) list.getAdapter().getItem(count - 1);
			// The message counts as sent only when it has a server message id and mStatus 0.
			return msg != null && msg.mUserMsgType == type && msg.mMsgID != 0 && msg.mStatus == 0;
		});
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Each action is a separate event at (5, 5) in the view's coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	private static int attr(Activity activity, String name) {
		// Returns 0 when no attribute has that name.
		return activity.getResources().getIdentifier(name, "attr", activity.getPackageName());
	}

	private static Activity activity() throws Exception {
		// the emoticon panel closes the Activity until the emoticon pack has downloaded after login
		ImageFileUtils.setContext(app());
		File face = new File(ImageFileUtils.getGifDir(), "face.xml");
		// Waits both for face.xml and for the gifLoaded flag in shared preferences.
		await(30, () -> face.exists() && app().getSharedPreferences("gifLoaded", 0).getBoolean("gifLoaded", false));
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static <T extends ChatView> T open(T view) throws Exception {
		((Activity) view.getContext()).setContentView(view);
		// Fails if the emoticon panel closed the Activity.
		assertFalse(((Activity) view.getContext()).isFinishing());
		return view;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(View parent, String id) {
		// The cast is unchecked, so a wrong view type shows up as a ClassCastException at the
		// caller.
		return (T) parent.findViewById(parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName()));
	}
}
