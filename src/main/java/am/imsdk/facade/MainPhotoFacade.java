/*
 * Handles the current user's main photo. Uploads go through an AvatarUploadTask whose callbacks
 * are adapted to an OnActionProgressListener, and every read delegates to MainPhotoCache keyed by
 * the current custom user ID. A static initializer subscribes to the MainPhotoModuleInitialized
 * notification and forwards it to a single initialized listener, but only while logged in.
 * getLastError returns MainPhotoCache's error, so upload failures surface only through the
 * listener.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.d.avatar.AvatarUploadTask;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.Observable;
import java.util.Observer;

public final class MainPhotoFacade {
	private static IMMyself.OnInitializedListener initializedListener;
	static {
		DTNotificationCenter.getInstance().addObserver(
				"MainPhotoModuleInitialized", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				// Notifications that arrive while logged out are dropped, not deferred.
				if (!IMPrivateMyself.getInstance().isLogined()) {
					return;
				}
				
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
			}
		});
	}
	public static boolean isMainPhotoInitialized() {
		return IMPrivateMyself.getInstance()
				.getMainPhotoInitedInFact();
	}
	public static void setOnInitializedListener(
			IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}
	public static void uploadMainPhoto(
			final Bitmap bitmap,
			final IMSDK.OnActionProgressListener listener) {
		// A null bitmap fails synchronously and no task is created.
		if (bitmap == null) {
			if (listener != null) {
				listener.onFailure("bitmap shouldn't be null.");
			}
			return;
		}
		
		AvatarUploadTask task = new AvatarUploadTask();
		task.bitmap = bitmap;
		task.failedListener = new ActionBase.FailedListener() {
			@Override
			public final void onActionFailed(String reason) {
				if (listener != null) {
					listener.onFailure(reason);
				}
			}
		};
		task.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				if (listener != null) {
					listener.onSuccess();
				}
			}
		};
		task.progressListener = new ActionBase.ProgressListener() {
			@Override
			public final void onProgress(double progress) {
				if (listener != null) {
					// Task progress is divided by 100, so 25 reaches the listener as 0.25.
					listener.onProgress(progress / 100.0);
				}
			}
		};
		task.start();
	}
	public static Bitmap getMainPhoto() {
		// Each getter reads the user ID at call time, so results follow whichever user is current.
		return MainPhotoCache.getMainPhotoBitmap(IMMyself.getCustomUserID());
	}
	public static Uri getMainPhotoUri() {
		return MainPhotoCache.getMainPhotoUri(IMMyself.getCustomUserID());
	}
	public static byte[] getMainPhotoBytes() {
		return MainPhotoCache.getMainPhotoBuffer(IMMyself.getCustomUserID());
	}
	public static Bitmap getMainPhotoScaled(int targetWidth,
			int targetHeight) {
		// Target sizes are passed through unchanged; scaling is left to MainPhotoCache.
		return MainPhotoCache.getMainPhotoThumbnailBitmap(
				IMMyself.getCustomUserID(), targetWidth, targetHeight);
	}
	public static Uri getMainPhotoUriScaled(int targetWidth,
			int targetHeight) {
		return MainPhotoCache.getMainPhotoThumbnailUri(IMMyself.getCustomUserID(),
				targetWidth, targetHeight);
	}
	public static byte[] getMainPhotoBytesScaled(int targetWidth,
			int targetHeight) {
		return MainPhotoCache.getMainPhotoThumbnailBuffer(IMMyself.getCustomUserID(),
				targetWidth, targetHeight);
	}
	public static String getLastError() {
		return MainPhotoCache.getLastError();
	}
}
