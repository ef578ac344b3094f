/*
 * Static access to recent groups: the list of group IDs comes from IMPrivateRecentGroups, and
 * per-group histories and unread counts come from IMTeamMsgHistoriesMgr. Failures are recorded in
 * one shared lastError string. Each failing call overwrites it and successful calls never reset
 * it, so it may describe an older call. Removing a group saves the list and posts
 * "IMMyRecentGroupsDataChanged", which the static observer forwards to the single listener.
 * Clearing unread counts saves each history file but posts nothing.
 */
package am.imsdk.facade;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The recent-groups counterpart of RecentContactsFacade: recent group IDs, their chat histories
 * and unread counts.
 */
public final class RecentSessions {
	private static IMSDK.OnDataChangedListener dataChangedListener;
	/**
	 * Starts as "" and is never cleared by a successful call.
	 */
	private static String lastError;
	static {
		// Recent-group changes are posted under both names.
		Observer observer = new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				// The same observer object is registered under both names, so the one listener is
				// called for either notification.
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		};
		DTNotificationCenter.getInstance().addObserver("IMMyRecentGroupsDataChanged", observer);
		DTNotificationCenter.getInstance().addObserver("recentGroupsChanged", observer);
		lastError = "";
	}

	// 最近群的群ID列表
	public static ArrayList getRecentGroupIDs() {
		return IMPrivateRecentGroups.getInstance().getGroupIDsList();
	}

	// 移除最近群
	public static boolean removeRecentGroup(String groupID) {
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}

		// When the group is not in the list, nothing is saved or posted.
		if (!IMPrivateRecentGroups.getInstance().remove(groupID)) {
			lastError = "The group is not in recent groups.";
			return false;
		}

		// The file is saved first, then the change is posted, which reaches dataChangedListener
		// through the static observer.
		IMPrivateRecentGroups.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		return true;
	}

	// 设置最近群数据或未读数监听
	public static void setDataChangedListener(
			final IMSDK.OnDataChangedListener dataChangedListener) {
		RecentSessions.dataChangedListener = dataChangedListener;
	}

	public static int getChatMsgCount(String groupID) {
		// An illegal ID returns 0, which looks the same as an empty history.
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			lastError = IMParamJudge.getLastError();
			return 0;
		}

		return IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(groupID).getCount();
	}

	// index从0开始，0为最新
	public static IMGroupChatMessage getChatMessage(String groupID, int index) {
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			lastError = IMParamJudge.getLastError();
			return null;
		}

		// Only negative indexes are rejected here. An index past the end returns null further down
		// without setting lastError.
		if (index < 0) {
			lastError = "Illegal Index";
			DTLog.e("Illegal Index");
			return null;
		}

		IMTeamMsg teamMsg = IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(groupID).getTeamMsg(index);
		if (teamMsg == null) {
			DTLog.e("teamMsg == null , groupID=" + groupID + " index=" + index);
			return null;
		}

		return teamMsg.getGroupChatMessage();
	}

	/**
	 * Adds up mUnreadMessageCount over every recent group. For example, groups with 2 and 3 unread
	 * give 5. An illegal stored ID is skipped and sets lastError, but the sum continues.
	 */
	public static long getTotalUnreadCount() {
		long totalUnreadCount = 0;
		ArrayList aryGroupIDs = IMPrivateRecentGroups.getInstance().getGroupIDsList();
		for (int i = 0; i < aryGroupIDs.size(); i++) {
			// The list is raw, so each element is turned into a String by concatenation.
			String groupID = "" + aryGroupIDs.get(i);
			if (!IMParamJudge.isGroupIDLegal(groupID)) {
				DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
				lastError = "IMSDK Error.";
				continue;
			}
			IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance()
					.getTeamChatMsgHistoryByGroupID(groupID);
			totalUnreadCount += history.mUnreadMessageCount;
		}
		return totalUnreadCount;
	}

	public static boolean clearAllUnread() {
		boolean isAllSucc = true;
		// With nothing unread this returns false, just as a failure does, so false does not always
		// mean an error.
		if (getTotalUnreadCount() == 0) {
			return false;
		}

		ArrayList aryGroupIDs = IMPrivateRecentGroups.getInstance().getGroupIDsList();
		for (int i = 0; i < aryGroupIDs.size(); i++) {
			String groupID = "" + aryGroupIDs.get(i);
			if (!IMParamJudge.isGroupIDLegal(groupID)) {
				DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
				lastError = "IMSDK Error.";
				isAllSucc = false;
				continue;
			}

			IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance()
					.getTeamChatMsgHistoryByGroupID(groupID);
			// Every legal group is set to 0 and saved, even one whose count was already 0.
			history.mUnreadMessageCount = 0;
			history.saveFile();
		}
		return isAllSucc;
	}

	public static boolean clearUnread(String groupID) {
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}

		// Any legal ID is accepted, including one not in recent groups, and the result is always
		// true after the check.
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(groupID);
		history.mUnreadMessageCount = 0;
		history.saveFile();
		return true;
	}

	public static String getLastError() {
		return lastError;
	}
}
