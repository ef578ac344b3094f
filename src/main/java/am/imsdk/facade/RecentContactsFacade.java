/*
 * Exposes the recent-contacts list and per-contact unread counters. IDs come from the
 * IMPrivateRecentContacts singleton and counts come from each user's IMUserChatMsgHistory;
 * clearing writes the zero back with saveFile. A static initializer subscribes to the singleton's
 * own notification key and forwards changes to one replaceable data-changed listener. Failures are
 * recorded in lastError, which starts as "".
 */
package am.imsdk.facade;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class RecentContactsFacade {
	private static IMSDK.OnDataChangedListener dataChangedListener;
	private static String lastError;
	static {
		DTNotificationCenter.getInstance().addObserver(
				IMPrivateRecentContacts.getInstance().notificationKey(),
				new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		lastError = "";
	}
	public static ArrayList<String> getRecentCustomUserIDs() {
		return IMPrivateRecentContacts.getInstance().getCustomUserIDsList();
	}
	// index从0开始
	public static String getRecentCustomUserID(int index) {
		// The bounds check keeps getCustomUserID in range; negative or too-large indices return
		// "".
		if (index >= 0 && index < IMPrivateRecentContacts.getInstance()
				.getCustomUserIDsList().size()) {
			return IMPrivateRecentContacts.getInstance()
					.getCustomUserID(index);
		}
		else {
			return "";
		}
	}
	// 移除最近联系人
	public static boolean removeRecentContact(String anotherCustomUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(anotherCustomUserID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		// The result is whatever IMPrivateRecentContacts.remove reports; only an invalid ID gives
		// false without calling it.
		return IMPrivateRecentContacts.getInstance().remove(anotherCustomUserID);
	}
	// 设置最近联系人数据或未读数监听
	public static void setOnDataChangedListener(
			final IMSDK.OnDataChangedListener dataChangedListener) {
		// Replaces any earlier listener; passing null stops notifications.
		RecentContactsFacade.dataChangedListener = dataChangedListener;
	}
	public static long getTotalUnreadCount() {
		long totalUnreadCount = 0;
		ArrayList<String> aryCIDs =
				IMPrivateRecentContacts.getInstance().getCustomUserIDsList();
		for (int i = 0; i < aryCIDs.size(); i++) {
			String customUserID = "" + aryCIDs.get(i);
			// An illegal stored ID is skipped and sets lastError, so the total covers only legal
			// IDs; e.g. counts 2, 0 and 5 sum to 7.
			if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid)"
						+ ",customUserID=" + customUserID);
				lastError = "IMSDK Error.";
				continue;
			}
			IMUserChatMsgHistory history =
					IMUserMsgHistoriesMgr.getInstance()
					.getUserChatMsgHistory(customUserID);
			totalUnreadCount += history.mUnreadMessageCount;
		}
		return totalUnreadCount;
	}

	public static long getUnreadCount(String anotherCustomUserID) {
		// No ID validation here, unlike clearUnread; the history manager is queried with the raw
		// argument.
		IMUserChatMsgHistory history =
				IMUserMsgHistoriesMgr.getInstance()
				.getUserChatMsgHistory(anotherCustomUserID);
		return history.mUnreadMessageCount;
	}

	public static boolean clearAllUnread() {
		boolean isAllSucc = true;
		// Returns false when nothing is unread, so false means either nothing to clear or at least
		// one ID was skipped.
		if (getTotalUnreadCount() == 0) {
			return false;
		}
		
		ArrayList<String> aryCIDs =
				IMPrivateRecentContacts.getInstance().getCustomUserIDsList();
		for (int i = 0; i < aryCIDs.size(); i++) {
			String customUserID = "" + aryCIDs.get(i);
			if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid)"
						+ ",customUserID=" + customUserID);
				lastError = "IMSDK Error.";
				isAllSucc = false;
				continue;
			}
			
			IMUserChatMsgHistory history =
					IMUserMsgHistoriesMgr.getInstance().
					getUserChatMsgHistory(customUserID);
			// Every legal contact's counter is zeroed and saved, including ones already at 0.
			history.mUnreadMessageCount = 0;
			history.saveFile();
		}
		return isAllSucc;
	}
	
	public static boolean clearUnread(String anotherCustomUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(anotherCustomUserID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		IMUserChatMsgHistory history =
				IMUserMsgHistoriesMgr.getInstance()
				.getUserChatMsgHistory(anotherCustomUserID);
		history.mUnreadMessageCount = 0;
		// saveFile persists the zeroed counter; true is returned once the ID passes validation.
		history.saveFile();
		return true;
	}

	public static String getLastError() {
		return lastError;
	}
}
