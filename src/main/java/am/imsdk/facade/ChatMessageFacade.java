/*
 * Reads and clears the locally stored chat history with one other user, and also serves as a
 * completion listener that reports success and then stores a password on the private myself
 * object. History lookups go through IMUserMsgHistoriesMgr; getChatMessageCount counts only users
 * who are recent contacts, and getLatestChatMessage checks that count before reading index 0. The
 * static lastError is package-visible and is also written by ChatMessageHelper, so getLastError
 * here returns whichever class recorded an error last.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;

public class ChatMessageFacade implements ActionBase.DoneEndListener {
	private final IMMyself.OnActionListener listener;
	private final String password;
	ChatMessageFacade(IMMyself.OnActionListener listener, String password) {
		this.listener = listener;
		this.password = password;
	}

	@Override
	public final void onActionDoneEnd() {
		if (this.listener != null) {
			this.listener.onSuccess();
		}
		// The password is stored only after the listener's onSuccess has returned.
		IMPrivateMyself.getInstance().setPassword(password);
	}

	public ChatMessageFacade() {
		this.listener = null;
		this.password = null;
	}
	
	/**
	 * Written by validation failures here and in ChatMessageHelper.
	 */
	static String lastError;

	public static IMChatMessage getChatMessageAt(String customUserID, int index) {
		if (index < 0) {
			lastError = "Illegal Index";
			DTLog.e("Illegal Index");
			return null;
		}
		
		IMUserChatMsgHistory history =
				IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		// An index past the end is logged but leaves lastError unchanged, unlike the
		// negative-index case.
		if (index >= history.mAryUserMsgKeys.size()) {
			DTLog.e("index >= history.mAryUserMsgKeys.size()"
					+ " customUserID=" + customUserID
					+ " index=" + index);
			return null;
		}
		
		IMUserMsg userMsg = history.getUserMsg(index);
		if (userMsg == null) {
			DTLog.e("userMsg == null"
					+ " , customUserID=" + customUserID
					+ " index=" + index);
			return null;
		}
		
		return userMsg.getUserChatMessage();
	}

	public static IMChatMessage getLatestChatMessage(String customUserID) {
		long count = getChatMessageCount(customUserID);
		
		// A user who is not a recent contact counts as 0, so this returns null even if a history
		// object exists for them.
		if (count == 0) {
			DTLog.e("getChatMessageCount(customUserID) == 0");
			return null;
		}
		else {
			return getChatMessageAt(customUserID, 0);
		}
	}

	public static long getChatMessageCount(String customUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = IMParamJudge.getLastError();
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return 0;
		}
		
		if (!IMPrivateRecentContacts.getInstance().
				contains(customUserID)) {
			DTLog.e("!IMPrivateRecentContacts.getInstance()."
					+ "contains(customUserID)");
			return 0;
		}
		
		IMUserChatMsgHistory history =
				IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		DTLog.e("getChatMessageCount history.mAryUserMsgKeys.size()="
				+ history.mAryUserMsgKeys.size()
				+ " customUserID=" + customUserID);
		return history.mAryUserMsgKeys.size();
	}

	public static void removeChatHistory(String anotherCustomUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(anotherCustomUserID)) {
			lastError = IMParamJudge.getLastError();
			return;
		}

		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance()
				.getUserChatMsgHistory(anotherCustomUserID);
		// Keys, unread counter and backing file are all cleared, so later counts for this user
		// read 0.
		history.mAryUserMsgKeys.clear();
		history.mUnreadMessageCount = 0;
		history.removeFile();
	}

	public static String getLastError() {
		return lastError;
	}

	public static void downloadWithProgress(
			IMMyself.OnActionDownloadProgressListener listener) {
		FileDownloadTask task = new FileDownloadTask();
		// Fixed length, timeout in seconds and file id; the done forwarder reads the task's
		// buffer, so it is given the task itself.
		task.fileLength = 582045;
		task.timeoutSeconds = 30;
		task.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
		task.progressListener = new AvatarProgressForwarder(listener);
		task.doneEndListener = new AvatarDoneForwarder(listener, task);
		task.failedListener = new AvatarFailureForwarder(listener);
		task.start();
	}
}
