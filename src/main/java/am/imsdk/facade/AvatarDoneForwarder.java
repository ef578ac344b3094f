/*
 * Hands the download task's buffer to the listener when the task finishes; the task is kept only
 * to read that buffer, and the listener must be non-null.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;

import imsdk.data.IMMyself;

final class AvatarDoneForwarder
		implements ActionBase.DoneEndListener {
	private final IMMyself.OnActionDownloadProgressListener listener;
	private final FileDownloadTask task;
	AvatarDoneForwarder(IMMyself.OnActionDownloadProgressListener listener,
			FileDownloadTask task) {
		this.listener = listener;
		this.task = task;
	}
	@Override
	public final void onActionDoneEnd() {
		this.listener.onSuccess(this.task.buffer);
	}
}
