/*
 * Forwards a failed task's reason to the download listener's onFailure; there is no null check, so
 * the listener must be set.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;

import imsdk.data.IMMyself;

final class AvatarFailureForwarder
		implements ActionBase.FailedListener {
	private final IMMyself.OnActionDownloadProgressListener listener;
	AvatarFailureForwarder(IMMyself.OnActionDownloadProgressListener listener) {
		this.listener = listener;
	}
	@Override
	public final void onActionFailed(String reason) {
		this.listener.onFailure(reason);
	}
}
