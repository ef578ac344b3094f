/*
 * Drives the SDK's image, voice and file-server paths end to end: one user sends media, logs out,
 * and after otherPhone the recipient logs in on the same JVM to receive it. Outcomes are caught by
 * listener objects whose fields the test thread waits on. Progress and Result hold "" for success
 * or the error text. FailingRecorder replaces MediaRecorder with one that can fail to start or
 * stop, and it is active only in the test that names it through @Config. Some failures are
 * asserted without any wait, so they must be reported during the call itself.
 */
package imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends StandInTest {
	@Test
	public void anImageReachesTheOtherUserWithProgress() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw-bob", bob);
		login(alice, "pw-alice", true);
		Bitmap sent = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		sent.eraseColor(Color.BLUE);
		Progress upload = new Progress();
		IMMyself.sendBitmap(sent, bob, 10, upload);
		// upload.value stays null until onSuccess or onFailure runs, so the wait ends on either
		// outcome and the next assert tells them apart.
		await(30, () -> upload.value != null);
		assertEquals("", upload.value);
		assertProgressInBounds(upload.ratios);
		IMMyself.logout();
		otherPhone();

		List<String> events = new ArrayList<>();
		List<Double> download = new ArrayList<>();
		Bitmap[] received = new Bitmap[1];
		// Set before bob logs in, so the message and the bitmap that reach him on login are not
		// missed.
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			@Override
			public void onReceiveBitmapMessage(String customUserID, String messageID, long receiveTime) {
				events.add("message from " + customUserID);
			}

			@Override
			public void onReceiveBitmap(Bitmap bitmap, String customUserID, String messageID, long sendTime) {
				events.add("bitmap from " + customUserID);
				received[0] = bitmap;
			}

			@Override
			public void onReceiveBitmapProgress(double ratio, String customUserID, String messageID, long receiveTime) {
				download.add(ratio);
			}
		});
		login(bob, "pw-bob", false);
		await(30, () -> received[0] != null);
		// The order is fixed: the message notice comes before the decoded bitmap, and both name
		// alice as the sender.
		assertEquals(List.of("message from " + alice, "bitmap from " + alice), events);
		assertProgressInBounds(download);
		assertEquals(64, received[0].getWidth());
		assertEquals(48, received[0].getHeight());
		int pixel = received[0].getPixel(30, 20); // JPEG: nearly blue
		// The pixel in hex is the failure message; the thresholds allow for drift from lossy
		// encoding but still rule out any other hue.
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
	}

	@Test
	public void fileServerRules() throws Exception {
		login(newUserID("carol"), "pw-carol", true);
		// Noise does not compress: as JPEG it is far over the 256 KiB upload limit.
		Bitmap noise = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		// A fixed seed gives the same 1,000,000 pixels on each run, so the encoded size, and with
		// it the rejection, does not vary.
		Random random = new Random(1);
		for (int y = 0; y < 1000; y++)
			for (int x = 0; x < 1000; x++)
				noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
		Progress big = new Progress();
		IMMyself.sendBitmap(noise, newUserID("dave"), 10, big);
		await(30, () -> big.value != null);
		assertEquals("File to Upload is Over Size.", big.value);

		// A file id the server does not know ends as a failure, never as an empty success.
		FileDownloadTask unknown = new FileDownloadTask();
		// An id of "f" followed by 52 zeros, 53 characters in all, that the server has not stored.
		unknown.fileId = "f" + "0".repeat(52);
		String[] end = new String[1];
		unknown.doneEndListener = () -> end[0] = "done";
		// Either end listener writes end[0], so the wait ends whichever one fires; a done would
		// show as "done" and fail the assert.
		unknown.failedEndListener = reason -> end[0] = reason;
		unknown.start();
		await(30, () -> end[0] != null);
		assertEquals("Illegal FileID", end[0]);
	}

	@Test
	public void aVoiceReachesTheOtherUserAndPlays() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		registerUsers("pw-bob", bob);
		login(alice, "pw-alice", true);
		assertTrue(IMMyself.startRecording(bob));
		// The bytes speak returns are kept so they can be compared with the file the receiver
		// stores.
		byte[] amr = speak(5);
		Result sent = new Result();
		IMMyself.stopRecording(true, 10, sent);
		await(30, () -> sent.value != null);
		assertEquals("", sent.value);
		IMMyself.logout();
		otherPhone();

		login(bob, "pw-bob", false);
		// Waits until alice's history on bob's side holds at least one message, then reads message
		// 0 as the voice.
		await(30, () -> IMMyselfLocalChatMessageHistory.getChatMessageCount(alice) > 0);
		IMUserMsg msg = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(alice).getUserMsg(0);
		String path = IMAudiosMgr.getInstance().getAudio(msg.getFileID()).getLocalFullPath();
		// Byte-for-byte equality shows the voice file came through upload and download unchanged.
		assertArrayEquals(amr, Files.readAllBytes(Paths.get(path)));
		// Robolectric's ShadowMediaPlayer needs media info registered for a data source before it
		// can play it; a 300 ms duration and no preparation delay let playback finish quickly.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
		boolean[] played = new boolean[1];
		// play must return true, and the callback it is given sets played[0], which the wait below
		// checks.
		assertTrue(IMAudioPlayer.getInstance().play(msg, mp -> played[0] = true));
		await(10, () -> played[0]);
	}

	@Test
	public void aFailedVoiceSendEndsAsFailed() throws Exception {
		String frank = newUserID("frank");
		registerUsers("pw-frank", frank);
		login(newUserID("erin"), "pw-erin", true);
		assertTrue(IMMyself.startRecording(frank));
		speak(20200); // over 256 KiB of AMR: the upload refuses it
		Result sent = new Result();
		IMMyself.stopRecording(true, 10, sent);
		await(30, () -> sent.value != null);
		assertEquals("File to Upload is Over Size.", sent.value);
		// The stored message for frank is marked FAILURE as well, so the history matches the
		// outcome the listener reported.
		assertEquals(IMChatMessage.FAILURE, IMMyselfLocalChatMessageHistory.getLastChatMessage(frank).getStatus());
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void aRecorderThatFailsToStartOrStopEndsAsFailed() throws Exception {
		String henry = newUserID("henry");
		registerUsers("pw-henry", henry);
		login(newUserID("gina"), "pw-gina", true);
		// This static flag is read by the shadow's start; it is set before the call so
		// startRecording meets the exception and returns false.
		FailingRecorder.sMicrophoneBusy = true;
		assertFalse(IMMyself.startRecording(henry));
		// Reset so that the second attempt starts; the field is static and would otherwise stay
		// set.
		FailingRecorder.sMicrophoneBusy = false;
		assertTrue(IMMyself.startRecording(henry));
		speak(1);
		Result sent = new Result();
		IMMyself.stopRecording(true, 10, sent); // stopped too soon: the recorder's stop throws
		// Asserted without waiting: the failure thrown by stop has to reach the listener before
		// stopRecording returns.
		assertEquals("IMSDK Error", sent.value);
	}

	@Test
	public void mediaMadeBeforeAnyIsSavedGetIDsOfTheirOwn() throws Exception {
		login(newUserID("ivan"), "pw-ivan", true);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The same bitmap asked for twice gives two different file ids, and two one-byte audio
		// buffers do the same.
		assertNotEquals(IMImagesMgr.getInstance().getPhoto(bitmap).mFileID, IMImagesMgr.getInstance().getPhoto(bitmap).mFileID);
		assertNotEquals(IMAudiosMgr.getInstance().getAudio(new byte[1]).mFileID, IMAudiosMgr.getInstance().getAudio(new byte[1]).mFileID);
	}

	/** A recorder whose start throws while another app holds the microphone, and whose stop always throws. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so the test can set it without a handle to the shadow instance; volatile makes
		 * the write visible to whichever thread calls start.
		 */
		static volatile boolean sMicrophoneBusy;

		@Implementation
		@Override
		protected void start() {
			if (sMicrophoneBusy)
				throw new IllegalStateException("microphone in use");
			// When the microphone is free, it falls back to ShadowMediaRecorder's own start.
			super.start();
		}

		@Implementation
		@Override
		protected void stop() {
			// Throws on every call, so any recording made under this shadow fails when it is
			// stopped.
			throw new RuntimeException("stop failed.");
		}
	}

	/** Keeps the progress ratios and the outcome ("" on success, else the error). */
	private static class Progress implements IMMyself.OnActionProgressListener {
		final List<Double> ratios = new ArrayList<>();
		/**
		 * volatile, so the value written in a callback is seen by the thread that waits on it.
		 */
		volatile String value;

		@Override
		public void onSuccess() {
			value = "";
		}

		@Override
		public void onProgress(double ratio) {
			ratios.add(ratio);
		}

		@Override
		public void onFailure(String error) {
			// String.valueOf turns a null error into "null", so value is always set on failure and
			// a wait on it still ends.
			value = String.valueOf(error);
		}
	}
}
