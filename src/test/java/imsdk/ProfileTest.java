/*
 * Checks that profile data one user commits, namely a nickname, a main photo and custom info,
 * reaches another user who requests it, and that bad input is refused. Each test logs the owner
 * in, waits for the module to initialize, commits, logs out, and then logs a second user in to
 * request the data and read the cached copy. PhotoResult collects a photo request's bitmap,
 * progress and outcome. Data-changed listeners are registered per user to count changes to a
 * cached value. Failures for illegal input are asserted without waiting, so they must be reported
 * during the call.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMMyselfCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.mainphoto.IMMyselfMainPhoto;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.data.nickname.IMSDKNickname;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProfileTest extends StandInTest {
	/** Outcome of a photo request, with every progress value it reported. */
	static class PhotoResult implements IMSDKMainPhoto.OnBitmapRequestProgressListener {
		final List<Double> progress = new ArrayList<>();
		/**
		 * volatile, so the values written in the callbacks are seen by the thread that waits on
		 * them.
		 */
		volatile Bitmap bitmap;
		volatile String value;

		@Override
		public void onSuccess(Bitmap bitmap, byte[] buffer) {
			this.bitmap = bitmap;
			value = "";
		}

		@Override
		public void onProgress(double percentage) {
			progress.add(percentage);
		}

		@Override
		public void onFailure(String errorMsg) {
			// A null message becomes "null", so value is never left null after a failure and the
			// wait ends.
			value = errorMsg == null ? "null" : errorMsg;
		}

		void assertSuccessInBounds() throws Exception {
			// value becomes non-null on either outcome; the "" check then rules out a failure
			// before the progress bounds are checked.
			await(30, () -> value != null);
			assertEquals("", value);
			assertProgressInBounds(progress);
		}
	}

	@Test
	public void aNicknameCommittedIsReadByAnotherUser() throws Exception {
		String bob = newUserID("nbob"), alice = newUserID("nalice");
		List<String> inited = new ArrayList<>();
		// Registered before login, so the initialization callback cannot fire before anyone is
		// listening.
		IMSDKNickname.setOnInitializedListener(() -> inited.add("nickname"));
		login(bob, "pw", true);
		// Waits for both the flag and the listener's entry, so both signs of initialization are
		// checked.
		await(30, () -> IMSDKNickname.isInitialized() && !inited.isEmpty());
		Result committed = new Result();
		IMSDKNickname.commit("Bobby", 1, committed);
		committed.assertSuccess();
		// Right after the commit the local value already reads back, with no request.
		assertEquals("Bobby", IMSDKNickname.get());
		IMMyself.logout();

		login(alice, "pw", true);
		Object[] answer = new Object[1];
		IMSDKNickname.request(bob, 1, new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object result) {
				answer[0] = result;
			}

			@Override
			public void onFailure(String error) {
				answer[0] = "failed " + error;
			}
		});
		await(30, () -> answer[0] != null);
		assertEquals("Bobby", answer[0]);
		// The request returns the name through onSuccess and also caches it, so get(bob) reads it
		// afterwards.
		assertEquals("Bobby", IMSDKNickname.get(bob));
	}

	@Test
	public void aMainPhotoUploadedIsDownloadedByAnotherUser() throws Exception {
		String bob = newUserID("pbob"), alice = newUserID("palice");
		login(bob, "pw", true);
		// The upload starts only after the main-photo module reports that it is initialized.
		await(30, IMMyselfMainPhoto::isInitialized);
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		List<Double> progress = new ArrayList<>();
		String[] uploaded = new String[1];
		IMMyselfMainPhoto.upload(photo, new IMSDK.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				uploaded[0] = "";
			}

			@Override
			public void onProgress(double ratio) {
				progress.add(ratio);
			}

			@Override
			public void onFailure(String error) {
				uploaded[0] = "failed " + error;
			}
		});
		await(30, () -> uploaded[0] != null);
		assertEquals("", uploaded[0]);
		assertProgressInBounds(progress);
		assertNotNull(IMMyselfMainPhoto.get());
		assertNotNull(IMMyselfMainPhoto.getLocalUri());
		// After success the uploader holds its own copy: a bitmap, a local uri and a non-empty
		// byte buffer.
		assertTrue(IMMyselfMainPhoto.getLocalBuffer().length > 0);
		IMMyself.logout();
		otherPhone();

		login(alice, "pw", true);
		// each change heard: whether bob's 32x24 thumbnail is there by then
		List<Boolean> changed = new ArrayList<>();
		IMSDK.OnDataChangedListener changes = () -> changed.add(IMSDKMainPhoto.get(bob, 32, 24) != null);
		// Listens on bob's photo only; each change adds whether the 32x24 version is cached yet.
		IMSDKMainPhoto.addOnDataChangedListener(bob, changes);
		PhotoResult full = new PhotoResult();
		IMSDKMainPhoto.request(bob, 1, full);
		full.assertSuccessInBounds();
		assertEquals(64, full.bitmap.getWidth());
		// At least one change was heard during the full-size download.
		assertFalse(changed.isEmpty());
		assertNotNull(IMSDKMainPhoto.get(bob));

		otherPhone();
		// Cleared so that only the changes from the thumbnail request are counted.
		changed.clear();
		PhotoResult thumbnail = new PhotoResult();
		IMSDKMainPhoto.request(bob, 32, 24, thumbnail);
		thumbnail.assertSuccessInBounds();
		assertNotNull(thumbnail.bitmap);
		assertNotNull(IMSDKMainPhoto.get(bob, 32, 24));
		assertNotNull(IMSDKMainPhoto.get(bob, 16, 12)); // scaled from the 32x24 one, the photo is gone
		// Exactly one change was heard, and at that moment the 32x24 thumbnail was already cached.
		assertEquals(Arrays.asList(true), changed);
		// Removed so that the listener does not outlive the test.
		IMSDKMainPhoto.removeOnDataChangedListener(changes);
	}

	@Test
	public void aUserWithoutAPhotoAndIllegalInputs() throws Exception {
		String carol = newUserID("pcarol"), alice = newUserID("palice");
		registerUsers("pw", carol);
		login(alice, "pw", true);
		PhotoResult none = new PhotoResult();
		IMSDKMainPhoto.request(carol, 1, none);
		await(30, () -> none.value != null);
		// A user with no photo counts as a success with a null bitmap, not as a failure.
		assertEquals("", none.value);
		assertNull(none.bitmap);
		assertNull(IMSDKMainPhoto.get(carol));
		assertNull(IMMyselfMainPhoto.get());
		// alice never uploaded a photo either, so her own get returns null and the reason is kept
		// as the last error.
		assertEquals("userInfo.mMainPhotoFileID is null", IMMyselfMainPhoto.getLastError());

		String[] failed = new String[1];
		IMMyselfMainPhoto.upload(null, new IMSDK.OnActionProgressListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(double ratio) {
			}

			@Override
			public void onFailure(String error) {
				failed[0] = error;
			}
		});
		// Checked with no wait: a null bitmap fails inside upload.
		assertNotNull(failed[0]);
		PhotoResult illegal = new PhotoResult();
		IMSDKMainPhoto.request("", 1, illegal);
		assertNotNull(illegal.value);
		// An empty user ID fails at once, and with a non-empty message.
		assertFalse("".equals(illegal.value));
	}

	@Test
	public void customUserInfoCommittedIsReadByAnotherUser() throws Exception {
		String bob = newUserID("cbob"), alice = newUserID("calice");
		login(bob, "pw", true);
		await(30, IMMyselfCustomUserInfo::isInitialized);
		// Before any commit the info reads as an empty string, not null.
		assertEquals("", IMMyselfCustomUserInfo.get());
		Result committed = new Result();
		IMMyselfCustomUserInfo.commit("age=30", committed);
		committed.assertSuccess();
		assertEquals("age=30", IMMyselfCustomUserInfo.get());
		Result tooLong = new Result();
		// Builds 41 'x' characters, one over the limit named in the expected message; the refusal
		// is asserted without waiting.
		IMMyselfCustomUserInfo.commit(new String(new char[41]).replace('\0', 'x'), tooLong);
		assertEquals("customUserInfo长度不得超过40", tooLong.value);
		IMMyself.logout();

		login(alice, "pw", true);
		int[] changed = new int[1];
		IMSDK.OnDataChangedListener changes = () -> changed[0]++;
		IMSDKCustomUserInfo.addOnDataChangedListener(bob, changes);
		Result requested = new Result();
		IMSDKCustomUserInfo.request(bob, requested);
		requested.assertSuccess();
		assertEquals("age=30", IMSDKCustomUserInfo.get(bob));
		// One change fired for the first fetch of bob's info.
		assertEquals(1, changed[0]);

		IMSDKCustomUserInfo.removeOnDataChangedListener(changes);
		Result again = new Result();
		IMSDKCustomUserInfo.request(bob, again);
		again.assertSuccess();
		// With the listener removed, a second fetch leaves the count at 1.
		assertEquals(1, changed[0]);

		Result illegal = new Result();
		IMSDKCustomUserInfo.request("", illegal);
		// For the refused empty ID, the listener's message and getLastError are the same.
		assertEquals(illegal.value, IMSDKCustomUserInfo.getLastError());
		assertFalse("".equals(illegal.value));
	}
}
