/*
 * Failure callback for file downloads started by UserMsgReceiver; it holds the receiver but takes
 * no action when a download fails.
 */
package am.imsdk.command.im;

import am.imsdk.action.ActionBase;

/**
 * 文件下载失败监听器
 */
final class FileDownloadFailedListener implements ActionBase.FailedListener {
	/**
	 * Receiver that created this listener; the failure handler below does not read it.
	 */
	private UserMsgReceiver owner;
	FileDownloadFailedListener(UserMsgReceiver owner) {
		this.owner = owner;
	}

	@Override
	public final void onActionFailed(String failedMsg) {
	}

}
