/*
 * Relays task progress to the download listener after dividing by 100, so a reported 50 reaches it
 * as 0.5.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;

import imsdk.data.IMMyself;

final class AvatarProgressForwarder
		implements ActionBase.ProgressListener {
	private final IMMyself.OnActionDownloadProgressListener listener;
	AvatarProgressForwarder(IMMyself.OnActionDownloadProgressListener listener) {
		this.listener = listener;
	}
	@Override
	public final void onProgress(double progress) {
		this.listener.onProgress(progress / 100);
	}
}
