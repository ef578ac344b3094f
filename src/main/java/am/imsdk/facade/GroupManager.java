/*
 * Static entry point for group features: it checks the module state and arguments, then starts
 * background actions that create, dismiss, join, leave and send to groups, and it relays incoming
 * group events and messages to app listeners. A static initializer subscribes once to named
 * notifications from DTNotificationCenter; each observer checks the posted IMTeamMsg or IMUserMsg
 * and forwards it to whichever matching static listener is set at that moment. Each action method
 * that returns long returns its start time in seconds at once and reports the outcome later
 * through the listener it was given; many early failures also set lastError. Group IDs are strings
 * converted to and from numeric team IDs through DTTool, and membership and ownership are read
 * from IMPrivateMyself and IMTeamsMgr. sendText and sendBitmap share lastSendTime, so only one
 * send of either kind is accepted per second.
 */
package am.imsdk.facade;

import app.context.AppContext;
import am.imsdk.action.ActionBase.DoneEndListener;
import am.imsdk.action.ActionBase.FailedEndListener;
import am.imsdk.action.ActionBase.FailedListener;
import am.imsdk.action.ActionBase.ProgressListener;
import am.imsdk.group.GroupDelete;
import am.imsdk.group.GroupUserChange;
import am.imsdk.group.GroupCreate;
import am.imsdk.d.msgtask.SendTeamFileMsgTask;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMAudioSender.OnAudioSenderListener;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnActionResultListener;
import imsdk.data.IMMyself.OnInitializedListener;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup.OnGroupActionsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupEventsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupMessageListener;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the listeners, lastSendTime and lastError are shared by all callers
 * in the process. The observers below are registered once, when the class is first initialized, so
 * events posted before the class is first used reach no listener here.
 */
public final class GroupManager {
	/**
	 * Only one listener of each kind is held; a later setter call replaces the earlier one, and
	 * null makes the matching events or reports be dropped.
	 */
	private static OnGroupActionsListener groupActionsListener = null;
	/**
	 * Receives the membership and group-info events relayed by the observers in the static block;
	 * when it is null, those observers return before reading the posted message.
	 */
	private static OnGroupEventsListener groupEventsListener = null;
	/**
	 * Receives incoming text, custom, bitmap and bitmap-progress messages; when it is null, those
	 * observers skip all checks and drop the message.
	 */
	private static OnGroupMessageListener groupMessageListener = null;
	private static OnInitializedListener initializedListener = null;

	// 不允许1秒内发送多条以上的消息（毫秒）
	private static long lastSendTime = 0;
	
	/**
	 * Holds the message of the most recent early failure that set it; no success path clears it,
	 * so it may describe an older call.
	 */
	private static String lastError = "";
	
	static {
		// Fires both listeners when the group module reports it is initialized: the events
		// listener first, then the initialized listener; the posted data is not read.
		DTNotificationCenter.getInstance().addObserver("GroupInitialized",
	            new Observer() {
	                @Override
	                public void update(Observable observable, Object data) {
	                	if (groupEventsListener != null) {
	                		groupEventsListener.onInitialized();
	                	}
	                	if (initializedListener != null) {
	                		initializedListener.onInitialized();
	                	}
	                }
	            });
		
		 // Relays the deletion of a group by a user; the checks run in a fixed order, and the
		 // first failing one logs and drops the event.
		 DTNotificationCenter.getInstance().addObserver("GroupDeletedByUser",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	// The type check runs before the listener check, so a wrong payload is
		                	// logged even when no listener is set.
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}

		                	if (groupEventsListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	
			                	// Only the IMSDKGroupDeleted type is accepted under this
			                	// notification name.
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupDeleted) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupDeleted");
			                		return;
			                	}
			                	
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
		                							+ "teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	
			            		// A zero team ID is refused before conversion, so it never becomes
			            		// a group ID string.
			            		if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			            		
			            		// The numeric team ID is turned into the string group ID form that
			            		// isGroupIDLegal and IMSDKGroup accept.
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)");
			            			return;
			            		}

			                	// A server time of 0 marks a message without a server timestamp;
			                	// such messages are dropped instead of being reported with time 0.
			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// The group name comes from IMSDKGroup's local info for this group
			                	// ID at the moment of the event, not from the message.
			                	groupEventsListener.onGroupDeletedByUser(groupID,
			                			IMSDKGroup.getGroupInfo(groupID).getGroupName(), teamMsg.mServerSendTime);
		                	}
		                }
		            });

		            // Both this observer and the custom-info one below require the
		            // IMSDKGroupInfoUpdate type, so the two events are told apart only by the
		            // notification name they are posted under.
		            DTNotificationCenter.getInstance().addObserver("GroupNameUpdated",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}

		                	if (groupEventsListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	
			                	// Any other message type is logged with its actual value and
			                	// dropped.
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate)
			                	{
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate," 
			                						+ "teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)," 
													+ "teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// The group name is read from the local group info, which is
			                	// refreshed before this event is posted.
			                	IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
			                	// The listener gets the group ID, the name from local group info
			                	// and the server time, in that order.
			                	groupEventsListener.onGroupNameUpdated(groupID, groupInfo.getGroupName(),
			                			teamMsg.mServerSendTime);
		                	}
		                }
		            });

		            // Relays a change of the group's custom info, running the same checks in the
		            // same order as the name update above.
		            DTNotificationCenter.getInstance().addObserver("CustomGroupInfoUpdated",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupEventsListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate)
			                	{
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate "
			                						+ ",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
			                						+ "teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
			                	// Only the custom info field of the local group info is passed on,
			                	// together with the group ID and server time.
			                	groupEventsListener.onCustomGroupInfoUpdated(groupID,
			                			groupInfo.getCustomGroupInfo(), teamMsg.mServerSendTime);
		                	}
		                }
		            });

		            // Relays any change of membership: a new user, a removed user or a user who
		            // quit.
		            DTNotificationCenter.getInstance().addObserver("GroupMemberUpdated",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupEventsListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;

			                	// Three message types are accepted here, so the listener cannot
			                	// tell which change happened from this call alone.
			                	if (teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser
		                				&&
		                				teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved
		                				&&
		                				teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser && "
			                					+ "teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved "
			                					+ "&& teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit");
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
			                						+ ",teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"
			            							+",groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
			                	// The member list is read from local group info when the event
			                	// arrives; note that the list comes first and the group ID second
			                	// in this call.
			                	groupEventsListener.onGroupMemberUpdated(groupInfo.getMemberList(), groupID,
			                			teamMsg.mServerSendTime);
		                	}
		                }
		            });

		// Relays the current user being added to a group.
		DTNotificationCenter.getInstance().addObserver("AddedToGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	// Posted with the team notice of this user's joining, once the group
		                	// has been entered and added to the user's list.
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupEventsListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	
			                	// Only IMSDKGroupNewUser is accepted here, whereas the
			                	// member-update observer also takes removals and quits.
			                	if (teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser) {
			                		DTLog.e(
			                				"teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser" +
			                				",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
			                						+ ",teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}

			            		// No separate zero-team-ID check is made here; the converted ID
			            		// must still pass isGroupIDLegal.
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// Unlike the deletion and removal events, no group name is passed,
			                	// only the group ID and server time.
			                	groupEventsListener.onAddedToGroup(groupID, teamMsg.mServerSendTime);	
		                	}
		                }
		            });

		            // Relays the current user being removed from a group; this notification
		            // carries an IMUserMsg, not an IMTeamMsg.
		            DTNotificationCenter.getInstance().addObserver("RemovedFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	// A team message posted under this name is logged and dropped here.
		                	if (!(data instanceof IMUserMsg)) {
	                			DTLog.e("!(data instanceof IMUserMsg)");
	                			return;
	                		}
		                	
		                	if (groupEventsListener != null) {
			                	IMUserMsg userMsg = (IMUserMsg) data;
			                	
			                	// Only IMSDKGroupNoticeBeRemoved is accepted.
			                	if (userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved) {
			                		DTLog.e(
			                				"userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved" +
			                				",userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)"
			                						+ ",userMsg.mFromCustomUserID=" + userMsg.mFromCustomUserID);
			                		return;
			                	}

			                	// The group ID travels as the message content, so empty content
			                	// means there is no group to report; length() requires mContent to
			                	// be non-null.
			                	if (userMsg.mContent.length() == 0)
			                	{
			                		DTLog.e("userMsg.mContent.length() == 0");
			                		return;
			                	}
			            		// The content is used as the group ID directly, with no team ID
			            		// conversion, because this message carries no team ID field that
			            		// is read here.
			            		String groupID = userMsg.mContent;
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			            			return;
			            		}

			                	if (userMsg.mServerSendTime == 0) {
			                		DTLog.e("userMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// The name is looked up in local group info by this ID when the
			                	// event arrives.
			                	groupEventsListener.onRemovedFromGroup(groupID,
			                			IMSDKGroup.getGroupInfo(groupID).getGroupName(), userMsg.mServerSendTime);	
		                	}
		                }
		            });

		            // Relays an ordinary text message received in a group.
		            DTNotificationCenter.getInstance().addObserver("IMReceiveTextFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupMessageListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;

			                	// Only Normal messages are accepted; custom and photo messages
			                	// arrive under their own notification names.
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Normal) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Normal" +
			                						",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)" +
			                						",teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// The content is handed over unchanged as the text, with the
			                	// sender's custom user ID and the server time.
			                	groupMessageListener.onReceiveText(groupID, teamMsg.mFromCustomUserID,
			        										teamMsg.mContent,
			        										teamMsg.mServerSendTime);	
		                	}
		                }
		            });

		            // Relays a custom message received in a group, with the same checks as the
		            // text message but requiring the Custom type.
		            DTNotificationCenter.getInstance().addObserver("IMReceiveCustomMessageFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupMessageListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Custom) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Custom" +
                										",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"+
			                						",teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)" +
			            						",groupID=" + groupID);
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}

			                	// The raw content string goes to the listener, which is left to
			                	// interpret it.
			                	groupMessageListener.onReceiveCustomMessage(groupID, teamMsg.mFromCustomUserID,
			                								teamMsg.mContent, teamMsg.mServerSendTime);	
		                	}
		                }
		            });

		            // Relays a received photo as a Bitmap, looked up by the file ID the message
		            // refers to.
		            DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupMessageListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	// The Photo type is required first; the message's file ID is read
			                	// only after this check.
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo" +
			                						",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) )
			                	{
			                		DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)" +
			                						",teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
			                		return;
			                	}
			                	if (teamMsg.mTeamID == 0)
			                	{
			                		DTLog.e("teamMsg.mTeamID == 0");
			                		return;
			                	}
			                	
			            		String groupID = DTTool.getSecretString(teamMsg.mTeamID);
			            		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			            			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID );
			            			return;
			            		}

			                	if (teamMsg.mServerSendTime == 0) {
			                		DTLog.e("teamMsg.mServerSendTime == 0");
			            			return;
			                	}
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo" +
			                						",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	
			                	// The file ID must pass isFileIDLegal before it is used as a key
			                	// into IMImagesMgr.
			                	if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
			                		DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID())," +
			                						"teamMsg.getFileID()=" + teamMsg.getFileID());
			                		return;
			                	} 
			                
		                		// IMImagesMgr returns the photo record for this file ID; its
		                		// bitmap is read when the listener is called.
		                		IMImagePhoto imagePhoto = IMImagesMgr.getInstance().
		        										getPhoto(teamMsg.getFileID());
		                		// The group ID passed here is read from teamMsg.getGroupID(); the
		                		// bitmap comes first in the argument order.
		                		groupMessageListener.onReceiveBitmap(imagePhoto.getBitmap(), 
		                														teamMsg.getGroupID(),
		                			        									teamMsg.mFromCustomUserID,
		                			        									teamMsg.mServerSendTime);	
		                	}
		                }
		            });

		            // Relays a received photo as a local file path instead of a Bitmap; only the
		            // type and the file ID are checked here.
		            DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessageFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupMessageListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	// No team ID, sender or server time check is made in this
			                	// observer, only the Photo type and the file ID.
			                	if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
			                		DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo" +
			                						",teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			                		return;
			                	}
			                	if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
			                		DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID())," +
			                						"teamMsg.getFileID()=" + teamMsg.getFileID());
			                		return;
			                	}
			                	
			                	// The path of the photo's local file, which holds the image once its
			                	// download has ended.
			                	IMImagePhoto imagePhoto = IMImagesMgr.getInstance().
			                							getPhoto(teamMsg.getFileID());
			                	// The listener gets the group ID, sender, local full path and
			                	// server time.
			                	groupMessageListener.onReceiveBitmapMessage(teamMsg.getGroupID(),
			                										teamMsg.mFromCustomUserID,
			                										imagePhoto.getLocalFullPath(),
			                										teamMsg.mServerSendTime);
		                	}
		                }
		            });

		            // Relays download progress of a received photo; no type, sender or ID check is
		            // made, only that the extra data exists.
		            DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgressFromGroup",
		            new Observer() {
		                @Override
		                public void update(Observable observable, Object data) {
		                	if (!(data instanceof IMTeamMsg)) {
	                			DTLog.e("!(data instanceof IMTeamMsg)");
	                			return;
	                		}
		                	
		                	if (groupMessageListener != null) {
			                	IMTeamMsg teamMsg = (IMTeamMsg) data;
			                	// Without extra data there is no progress value to read, so the
			                	// event is dropped.
			                	if (teamMsg.mExtraData == null) {
			                		DTLog.e("teamMsg.mExtraData == null");
			                		return;
			                	}
			                	
			                	// The download progress is kept in the message's extra data as a
			                	// fraction from 0 to 1.
			                	double progress = 0.0D;
			                	// JSONObject.getDouble throws when the key is missing or not
			                	// numeric. For example, extra data {"progress":0.25} gives 0.25,
			                	// while {} throws and 0.0 is reported.
			                	try {
			                		progress = teamMsg.mExtraData.getDouble("progress");
			                	} catch (JSONException e) {
			                		progress = 0.0D;
			                		e.printStackTrace();
			                	}
			                	
			                	// Progress is passed on as read, with no scaling, together with
			                	// the group ID, sender and server time.
			                	groupMessageListener.onReceiveBitmapProgress(progress, teamMsg.getGroupID(),
			                										teamMsg.mFromCustomUserID,
			                										teamMsg.mServerSendTime);
		                	}
		                }
		            });
	}

	/**
	 * Returns the wall-clock time in milliseconds of the last accepted sendText or sendBitmap, or
	 * 0 if none has been accepted yet.
	 */
	public static long getLastSendTime() {
		return lastSendTime;
	}

	/**
	 * Replaces the single events listener; passing null stops relaying membership and group-info
	 * events.
	 */
	public static void setGroupEventsListener(OnGroupEventsListener listener) {
		GroupManager.groupEventsListener = listener;
	}

	/**
	 * This listener is told about failures from the rate limit in sendText and sendBitmap, about
	 * sendBitmap's other results, and about every report made through notifyActionSuccess and
	 * notifyActionFailureWithMessage.
	 */
	public static void setGroupActionsListener(OnGroupActionsListener listener) {
		GroupManager.groupActionsListener = listener;
	}

	/**
	 * Replaces the single message listener; passing null makes the message observers drop incoming
	 * messages.
	 */
	public static void setGroupMessageListener(OnGroupMessageListener listener) {
		GroupManager.groupMessageListener = listener;
	}

	/**
	 * Receives the same initialized event as the events listener, right after it.
	 */
	public static void setInitializedListener(OnInitializedListener listener) {
		GroupManager.initializedListener = listener;
	}

	/**
	 * The module counts as ready only when the user is logged in and IMPrivateMyself reports the
	 * group info as actually initialized; either false gives false.
	 */
	public static boolean isGroupModuleReady() {
		if (IMPrivateMyself.getInstance().isLogined() == false
				|| IMPrivateMyself.getInstance().getGroupInfoInitedInFact() == false) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Converts each team ID of the user's groups into a group ID string, keeping their order;
	 * returns an empty list, not null, when the module is not ready.
	 */
	public static ArrayList<String> getGroupIDList() {

		if (isGroupModuleReady() == false) {
			lastError = "group module not initialized yet.";
			return new ArrayList<String>();
		}

		ArrayList<String> groupIDList = new ArrayList<String>();
		// The source list of numeric team IDs is IMPrivateMyself's record of the groups the user
		// belongs to.
		ArrayList<Long> teamIDList = IMPrivateMyself.getInstance()
				.getGroupIDList();
		for (Long teamID : teamIDList) {
			long utid = teamID.longValue();
			// A single zero entry makes the whole result empty, not just shorter. For example,
			// team IDs [101, 0, 205] give an empty list and set lastError to "IMSDK Error".
			if (utid == 0) {
				DTLog.e("teamID == 0");
				lastError = "IMSDK Error";
				return new ArrayList<String>();
			}
			String gid = DTTool.getSecretString(utid);
			groupIDList.add(gid);
		}
		return groupIDList;
	}
	
	/**
	 * Returns the public IDs of groups whose owner UID is the current user's UID. Returns an empty
	 * list, never null, when the module is not ready, when a team ID is 0, or when any listed
	 * team is not of type Group.
	 */
	public static ArrayList getOwnGroupIDList() {
		if (isGroupModuleReady() == false) {
			lastError = "group module not initialized yet.";
			return new ArrayList<String>();
		}
		
		ArrayList<String> ownGroupIDList = new ArrayList<String>();
		ArrayList<Long> teamIDList = IMPrivateMyself.getInstance().getGroupIDList();
		// The debug log calls getGroupIDList a second time just to print it.
		DTLog.d("IMPrivateMyself.getInstance().getGroupIDList():" + IMPrivateMyself.getInstance().getGroupIDList());
		// The enhanced for loop unboxes each Long to long, so a null element would throw a
		// NullPointerException.
		for (long teamID : teamIDList) {
			if (teamID == 0) {
				DTLog.e("teamID == 0");
				lastError = "IMSDK Error";
				return new ArrayList<String>();
			}
			
			// Team info is looked up by ID; a team whose type is not Group fails the whole call,
			// not just that entry.
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			if(teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
				DTLog.e("teamInfo.mTeamType != TeamType.Group,teamInfo.mTeamType=" + teamInfo.mTeamType);
				lastError = "IMSDK Error";
				return new ArrayList<String>();
			}
			
			// Ownership is first tested by numeric UID; teams owned by someone else are skipped
			// without any log.
			if (teamInfo.mOwnerUID != IMPrivateMyself.getInstance().getUID()) {
				continue;
			}
			
			IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
			// The owner's custom user ID must also match the current user's; a mismatch is logged
			// and only that group is skipped.
			if (!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
				DTLog.e("!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())," + 
									"IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
				continue;
			}
			
			// Only teams that pass both ownership tests are converted and added.
			String groupID = DTTool.getSecretString(teamID);
			ownGroupIDList.add(groupID);
		}
		DTLog.d("IMPrivateMyself.getInstance().getOwnGroupIDList():" + ownGroupIDList);
		return ownGroupIDList;
	}

	/**
	 * Returns true only if the module is ready, the ID is legal and its team ID is in the user's
	 * group list; failures set lastError and give false.
	 */
	public static boolean isInGroupList(String groupID) {
		if (isGroupModuleReady() == false) {
			lastError = "group module not initialized yet.";
			return false;
		}

		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			lastError = IMParamJudge.getLastError();
			return false;
		}
		// The string group ID is turned back into the numeric team ID that the user's list stores.
		long teamID = DTTool.getUnsecretLongValue(groupID);
		// The long is autoboxed to Long, so contains compares values through Long.equals.
		return IMPrivateMyself.getInstance().getGroupIDList().contains(teamID);
	}
	
	/**
	 * A group counts as the user's own only when its owner UID matches the current user's UID and
	 * it is also in the user's group list.
	 */
	public static boolean isOwnGroup(String groupID) {
		 if (isGroupModuleReady() == false) {
				lastError = "group module not initialized yet.";
				return false;
			}
			if (IMParamJudge.isGroupIDLegal(groupID) == false) {
				lastError = IMParamJudge.getLastError();
				return false;
			}
			
			long teamID = DTTool.getUnsecretLongValue(groupID);
			// Team info is read by team ID with no null check, so IMTeamsMgr is relied on to
			// return an object for this ID.
			IMPrivateTeamInfo teamInfo  = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			DTLog.d("teamInfo.mOwnerUID:" + teamInfo.mOwnerUID);
			if (teamInfo.mOwnerUID != IMPrivateMyself.getInstance().getUID()) {
				return false;
			} else {
				DTLog.d("IMPrivateMyself.getInstance().getGroupIDList():" + IMPrivateMyself.getInstance().getGroupIDList());
				// Even an owned team returns false here if it is not in the user's own group list.
				return IMPrivateMyself.getInstance().getGroupIDList().contains(teamID);
			}
	}

	/**
	 * Only one group creation can run at a time. While a GroupCreate instance exists, further
	 * calls fail immediately. The return value is the action time in seconds, and the same value
	 * is stored as the loader's start time.
	 */
	public static long createGroup(final String groupName, final OnActionResultListener listener) {
		// Time is taken in whole seconds. For example, 12,345,678 ms gives 12,345; the same value
		// is returned on every path.
		final long actionTime = System.currentTimeMillis() / 1000;
		if (isGroupModuleReady() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				// Early failures are posted to the main handler, so the listener runs later on the
				// main thread, after createGroup has returned.
				AppContext.getMainHandler().post(new Runnable() {
	                public void run() {
	                    listener.onFailure(lastError);
	                }
	            });
			}
			return actionTime;
		}

		if (!IMParamJudge.isGroupNameLegal(groupName)) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
	                public void run() {
	                    listener.onFailure(lastError);
	                }
	            });
			}
			return actionTime;
		}

		// A GroupCreate instance still existing means another creation is running, so this call
		// fails with the in-progress message.
		if (GroupCreate.getInstance() != null) {
			lastError = "正在创建群";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
	                public void run() {
	                    listener.onFailure("正在创建群");
	                }
	            });
			}
			return actionTime;
		}

		// The shared instance is created and then fetched; its name and listeners must be set
		// before start() for the action to use them.
		GroupCreate.createInstance();
		final GroupCreate teamInfoLoader = GroupCreate.getInstance();
		teamInfoLoader.groupName = groupName;
		if (listener != null) {
			teamInfoLoader.doneEndListener = new DoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					// On completion the resulting team ID must be legal; it is then converted with
					// getGroupIDFromTeamID and handed to onSuccess. Otherwise only a log entry is
					// written and the listener gets no callback.
					if (IMParamJudge.isTeamIDLegal(teamInfoLoader.teamID)) {
						String groupID = DTTool.getGroupIDFromTeamID(teamInfoLoader.teamID);
						listener.onSuccess(groupID);
					} else {
						DTLog.e("!IMParamJudge.isTeamIDLegal(action.mTeamID),action.mTeamID=" +
								teamInfoLoader.teamID);
						return;
					}
				}
			};
		}
		// The failure listener is attached only when a listener was given, like the done listener
		// above.
		if (listener != null) {
			teamInfoLoader.failedEndListener = new FailedEndListener() {
			
				@Override
				public void onActionFailedEnd(String errorString) {
					// Any error text containing "errorCode:5" is replaced by "Has reached Limit".
					// For example, "create failed errorCode:5" reaches the listener as "Has
					// reached Limit", while other texts pass through unchanged.
					String from = "errorCode:5";
					String to = "Has reached Limit";
					if (errorString != null && errorString.contains(from)) {
						errorString = to;
					}
					
					listener.onFailure(errorString);
				}
			};
		}
		// The loader's start time equals the value this call returns, so a caller can match later
		// reports to this call.
		teamInfoLoader.startTime = actionTime;
		teamInfoLoader.start();
		return actionTime;
	}
	
	/**
	 * Deletes a group the current user owns, after checking readiness, the ID and ownership; the
	 * outcome reaches the listener through the GroupDelete callbacks.
	 */
	public static long dismissGroup(final String groupID, final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		// Readiness, ID and ownership failures are posted to the main thread, each with its own
		// lastError text.
		if (isGroupModuleReady() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		// 能够解散自己创建的群（即群主是自己）
		if(!isOwnGroup(groupID)) {
			lastError = "It is not your own group";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		} 
		
		// The group ID is converted back to the numeric team ID that GroupDelete works on; a
		// result of 0 only logs and returns.
		final long teamID = DTTool.getUnsecretLongValue(groupID);
		if (teamID == 0) {
			DTLog.e("teamID == 0");
			return actionTime;
		}
		
		 GroupDelete groupdelete = new GroupDelete();
		 // The listener may be null, so each callback checks it before use.
		 groupdelete.failedListener = new FailedListener() {
			
				@Override
				public void onActionFailed(String errorString) {
					if (listener != null) {
						listener.onFailure(errorString);
					}
				}
				
		};
		groupdelete.doneEndListener = new DoneEndListener() {
			
				@Override
				public void onActionDoneEnd() {
					if (listener != null) {
						listener.onSuccess();
					}
				}
			};
		// The team ID is set before start() so the action knows which team to delete.
		groupdelete.teamID = teamID;
		groupdelete.start();
		return actionTime;
	}
	

	/**
	 * Adds a user to a group the current user owns; readiness here means only getGroupInfoInited,
	 * not the login and "in fact" checks that isGroupModuleReady makes.
	 */
	public static long addGroupMember(final String customUserID, final String groupID, final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if (IMPrivateMyself.getInstance().getGroupInfoInited() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		// The user ID is checked before the group ID, so when both are bad, lastError describes
		// the user ID.
		if (IMParamJudge.isCustomUserIDLegal(customUserID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}

		// 有权限、在群组列表中
		if (!getOwnGroupIDList().contains(groupID)) {
			lastError = "It is not a group in my list";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		final long teamID = DTTool.getUnsecretLongValue(groupID);
		// Zero and negative team IDs from the conversion stop the call after a log entry.
		if (teamID <= 0) {
			DTLog.e("teamID <= 0");
			return actionTime;
		}

		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
		// An empty member list is treated as group info that is not loaded, so the call stops
		// here.
		if (groupInfo.getMemberList().size() <= 0) {
			DTLog.e("groupInfo.getMemberList().size() <= 0");
			return actionTime;
		}
		// Adding a user who is already a member is refused before any request is made.
		if (groupInfo.getMemberList().contains(customUserID) == true) {
			lastError = "Group already contain this member.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}

		// isRemove is left unset in this path, while the remove and quit paths set it to true.
		GroupUserChange gc = new GroupUserChange();
		gc.failedListener = new FailedListener() {
			
			@Override
			public void onActionFailed(String errorString) {
            	if(listener != null) {
    				listener.onFailure(errorString);
            	}
			}
		};
		gc.doneEndListener = new DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
            	if(listener != null) {
    				listener.onSuccess();
            	}
			}
		};
		// The target user and team are set before start() so the action has both.
		gc.customUserID = customUserID;
		gc.teamID = teamID;
		gc.start();
		return actionTime;
	}

	/**
	 * Removes another member from a group the current user owns; the checks run in order:
	 * readiness, user ID, group ID, in list, owned, member loaded, is member, not self.
	 */
	public static long removeGroupMember(final String customUserID, final String groupID, final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if (IMPrivateMyself.getInstance().getGroupInfoInited() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		if (IMParamJudge.isCustomUserIDLegal(customUserID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		// 有权限、在群组列表中
		if (!getGroupIDList().contains(groupID)) {
			lastError = "It is not a group in my list";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		if (!getOwnGroupIDList().contains(groupID)) {
			lastError = "It is not my own Group.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		// The string group ID is turned back into the numeric team ID that GroupUserChange works
		// on.
		long fromTeamID = DTTool.getUnsecretLongValue(groupID);
		if (fromTeamID <= 0) {
			DTLog.e("fromTeamID <= 0");
			return actionTime;
		}

		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(fromTeamID);
		if (groupInfo.getMemberList().size() == 0) {
			DTLog.e("groupInfo.getMemberList().size() == 0");
			return actionTime;
		}

		// A user who is not a member is refused locally, with no request made.
		if (!groupInfo.getMemberList().contains(customUserID)) {
			lastError = "The user is not a member of Group.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		// The owner cannot remove themself here; quitGroup also refuses an owned group.
		if (customUserID.equals(IMMyself.getCustomUserID())) {
			lastError = "Couldn't remove yourself.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		GroupUserChange gc = new GroupUserChange();
		gc.failedListener = new FailedListener() {
			
			@Override
			public void onActionFailed(String errorString) {
            	if(listener != null) {
    				listener.onFailure(errorString);
            	}
			}
		};
		gc.doneEndListener = new DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
            	if(listener != null) {
    				listener.onSuccess();
            	}
			}
		};
		gc.teamID = fromTeamID;
		gc.customUserID = customUserID;
		// isRemove set to true makes this the same action type as adding, but as a removal.
		gc.isRemove = true;
		gc.start();
		return actionTime;
	}

	/**
	 * Sends a text to a group: it checks state and arguments, applies the one-per-second limit,
	 * stores an unsent message in the group's history, then starts the network task, which
	 * replaces the entry on success.
	 */
	public static long sendText(final String text, final String groupID, final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if (IMPrivateMyself.getInstance().getGroupInfoInited() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		// The text must pass isIMTextLegal before the group ID is checked.
		if (IMParamJudge.isIMTextLegal(text) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}

		// The group must be in the user's group list; the current list is logged to help diagnose
		// a mismatch.
		if (!isInGroupList(groupID)) {
			DTLog.d(getGroupIDList().toString());
			lastError = "It is not a group in my list.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
        }
		
		// The group ID is turned back into the numeric team ID that the message stores and the
		// history is keyed on.
		final long teamID = DTTool.getUnsecretLongValue(groupID);
		if (teamID == 0) {
			DTLog.e("teamID == 0");
			return actionTime;
		}
		
		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
		// The user must also appear in the group's member list; both the team's UID list and the
		// member list are logged when this fails.
		if (groupInfo.getMemberList().contains(IMMyself.getCustomUserID()) == false) {
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			DTLog.d(teamInfo.getUIDList().toString());
			DTLog.d(groupInfo.getMemberList().toString());
			lastError = "It is not a group in my list.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}
			return actionTime;
		}
		
		// 上一秒是否有发送
		if (lastSendTime != 0) {
			long now = System.currentTimeMillis();
			// Sends less than 1000 ms apart are refused and lastSendTime is not changed. For
			// example, with lastSendTime 10,000 a call at 10,600 fails, and a call at 11,000
			// passes because 1000 is not less than 1000.
			if (now - lastSendTime < 1000)
			{
				// This failure is reported directly on the caller's thread, not posted to the main
				// handler, and lastError is not set.
				if(listener != null) {
					listener.onFailure("发送频率太快");
				}
				if (groupActionsListener != null) {
					groupActionsListener.onActionFailure("sendText", "发送频率太快",
								actionTime);
				}
				return actionTime;
			}
		}
		// The time is recorded before the send starts, so a send that later fails still blocks
		// other sends for a second.
		lastSendTime = System.currentTimeMillis();
		
		// The unsent message is fetched by team ID and this call's action time in seconds, then
		// filled in and saved.
		final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance()
				.getUnsentTeamMsg(teamID, actionTime);
		teamMsg.mTeamMsgType = TeamMsgType.Normal;	
		teamMsg.mTeamID = teamID;
		teamMsg.mContent = text;
		// The message is saved before the history refers to it by its action time.
		teamMsg.saveFile();	

		final IMTeamChatMsgHistory teamHistory = IMTeamMsgHistoriesMgr
				.getInstance().getTeamChatMsgHistory(teamID);
		
		// The history gets a placeholder for the unsent message keyed by action time, which
		// replaceUnsentTeamMsgToSent swaps for the sent one later.
		teamHistory.insertUnsentTeamMsg(actionTime);
		teamHistory.saveFile();
		
		// Observers of this history's new-message key receive the message itself as the
		// notification data.
		DTNotificationCenter.getInstance().postNotification(
				teamHistory.getNewMsgNotificationKey(), teamMsg);
		
		// The group moves into the recent groups list, which is saved, and "recentGroupsChanged"
		// is posted.
		IMPrivateRecentGroups.getInstance().insert(groupID);
		IMPrivateRecentGroups.getInstance().saveFile();			
		DTNotificationCenter.getInstance().postNotification("recentGroupsChanged");
		
		// SendTeamFileMsgTask is used for text as well as photo messages; its target is the
		// message object set below.
		SendTeamFileMsgTask sendTask = new SendTeamFileMsgTask();
		sendTask.doneEndListener = new DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				// On success the history entry is switched to the sent message and saved before
				// the listener is told.
				teamHistory.replaceUnsentTeamMsgToSent(teamMsg);
				teamHistory.saveFile();
				if(listener != null) {
					listener.onSuccess();
				}
			}
		};
		sendTask.failedEndListener = new FailedEndListener() {
			@Override
			public void onActionFailedEnd(String errorString) {
				// On failure only the listener is told; the history keeps the unsent entry.
				if(listener != null) {
					listener.onFailure(errorString);
				}
			}
		};		
		sendTask.teamMsg = teamMsg;
		sendTask.start();
		return actionTime;
	}

	/**
	 * Starts recording voice for a group after checking only the ID format; readiness and
	 * membership are not checked here, and the result is what IMAudioSender returns.
	 */
	public static boolean startRecording(String groupID) {
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			return false;
		}
		return IMAudioSender.getInstance().startRecordingToGroup(groupID);
	}

	/**
	 * The message reported is IMParamJudge's last error, read at the time of the call, not an
	 * error passed in by the caller.
	 */
	protected static void notifyActionFailure(final OnActionListener listener, final String actionName,
												final long actionTime) {
		String errorString = IMParamJudge.getLastError();
		notifyActionFailureWithMessage(listener, actionName, actionTime, errorString);
	}
	
	private static void notifyActionFailureWithMessage(final OnActionListener listener, final String actionName,
												final long actionTime, final String errorString) {
		// Reports are delivered only on the main thread; from any other thread the call logs and
		// drops both callbacks.
		if (AppContext.isOnMainThread() == false) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}

		// The per-call listener is told first, then the global actions listener with the action
		// name and start time.
		if (listener != null) {
			listener.onFailure(errorString);
		}
		if (groupActionsListener != null) {
			groupActionsListener.onActionFailure(actionName, errorString,
					actionTime);
		}
	}
	
	/**
	 * Like the failure path, this drops the report when called off the main thread.
	 */
	protected static void notifyActionSuccess(final OnActionListener listener, final String actionName,
												final long actionTime) {
		if (AppContext.isOnMainThread() == false) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}

		if (listener != null) {
			listener.onSuccess();
		}
		if (groupActionsListener != null) {
			groupActionsListener.onActionSuccess(actionName, actionTime);
		}
	}

	/**
	 * Ends the recording identified by recordID; when isCancel is false the recording is sent,
	 * because stopRecording receives its inverse.
	 */
	public static long stopRecordingAndSend(boolean isCancel, long recordID, 
												final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		boolean ret = IMAudioSender.getInstance().stopRecording(!isCancel,recordID, 
				new OnAudioSenderListener() {

				@Override
				public void onSendSuccess() {
					// Success and failure both go through the main-thread checks, so sender
					// callbacks that arrive on another thread are dropped.
					notifyActionSuccess(listener, "SendAudioToGroup", actionTime);					
				}

				@Override
				public void onSendFailure(String errorString) {
					// The sender's errorString is not forwarded; notifyActionFailure reports
					// IMParamJudge's last error instead.
					notifyActionFailure(listener, "SendAudioToGroup", actionTime);
				}

				// A successful recording alone reports nothing; only the send result counts.
				@Override
				public void onRecordSuccess() {		
				}

				@Override
				public void onRecordFailure(String errorString) {
					notifyActionFailure(listener, "SendAudioToGroup", actionTime);		
				}}, actionTime);
		
		// When stopRecording returns false, "IMSDK Error" goes to the listener directly; the
		// global actions listener is not told.
		if (false == ret) {
			if (listener != null) {
				listener.onFailure("IMSDK Error");
			}
		}
		return actionTime;
	}
	
	/**
	 * Sends a bitmap to a group; unlike sendText it checks only the ID format and the rate limit,
	 * with no readiness or membership check.
	 */
	public static long sendBitmap(Bitmap bitmap, final String groupID, long timeoutSeconds,
													final OnActionProgressListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		// This failure goes to both the listener and the global actions listener, on the caller's
		// thread, and lastError is not set.
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			String errorString = IMParamJudge.getLastError();
			if(listener != null) {
				listener.onFailure(errorString);
			}
			if (groupActionsListener != null) {
				groupActionsListener.onActionFailure("sendBitmap", errorString,
											actionTime);
			}
			return actionTime;
		}
		
		// 上一秒是否有发送
		if (lastSendTime != 0) {
			// The same 1000 ms window as sendText applies, sharing lastSendTime, so a text
			// followed by a bitmap within a second is refused.
			long now = System.currentTimeMillis();
			if (now - lastSendTime < 1000)
			{
				if(listener != null) {
					listener.onFailure("发送频率太快");
				}
				if (groupActionsListener != null) {
					groupActionsListener.onActionFailure("sendBitmap", "发送频率太快",
								actionTime);
				}
				return actionTime;
			}
		}
		lastSendTime = System.currentTimeMillis();
		
		// The bitmap is registered with IMImagesMgr and saved, which gives the file ID put in the
		// content below.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
        photo.saveFile();

        // The content is a JSON object with fileID, width and height; for a 640 by 480 photo width
        // is 640 and height is 480.
        JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("fileID", photo.mFileID);
			jsonObject.put("width", photo.getBitmap().getWidth());
			jsonObject.put("height", photo.getBitmap().getHeight());

        } catch (JSONException e) {
			// If building the JSON fails, the log line reads the bitmap sizes again, then both
			// listeners get "IMSDK Error".
			e.printStackTrace();
			DTLog.e("jsonObject.put error!  fileID=" + photo.mFileID 
					+ " width=" + photo.getBitmap().getWidth() 
					+ " height=" + photo.getBitmap().getHeight());
			
			if(listener != null) {
				listener.onFailure("IMSDK Error");
			}
			if (groupActionsListener != null) {
				groupActionsListener.onActionFailure("sendBitmap", "IMSDK Error",
							actionTime);
			}
			return actionTime;
		}
        
        // The team ID here comes from getTeamIDFromGroupID, while the other methods use
        // getUnsecretLongValue.
        long teamID = DTTool.getTeamIDFromGroupID(groupID);
        final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(teamID, actionTime);
        
        teamMsg.mTeamID = teamID;	
        teamMsg.mContent = jsonObject.toString();
        teamMsg.mTeamMsgType = TeamMsgType.Photo;
        teamMsg.saveFile();
        
    	final IMTeamChatMsgHistory teamHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(
    																						teamMsg.mTeamID);
		// The history entry is keyed by the message's client send time.
		teamHistory.insertUnsentTeamMsg(teamMsg.mClientSendTime);
		teamHistory.saveFile();
		
		// Here the new-message notification carries no data, unlike sendText, which passes the
		// message.
		DTNotificationCenter.getInstance().postNotification(
				teamHistory.getNewMsgNotificationKey());
		
		IMPrivateRecentGroups.getInstance().insert(groupID);
		IMPrivateRecentGroups.getInstance().saveFile();
		// The notification name posted here, "IMMyRecentGroupsDataChanged", differs from the
		// "recentGroupsChanged" that sendText posts.
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		
		SendTeamFileMsgTask sendTask = new SendTeamFileMsgTask();
		sendTask.doneEndListener = new DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				// The history is updated and saved before the listeners are told, as in sendText.
				teamHistory.replaceUnsentTeamMsgToSent(teamMsg);
				teamHistory.saveFile();
				if(listener != null) {
					listener.onSuccess();
				}
				if (groupActionsListener != null) {
					groupActionsListener.onActionSuccess("SendBitmap",
						actionTime);
				}
			}
		};
		
		sendTask.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double progress) {
				if(listener != null) {
					// The task's progress is divided by 100 before it reaches the listener; for
					// example, 50 becomes 0.5.
					listener.onProgress(progress / 100);
				}
			}
		};
		sendTask.failedEndListener = new FailedEndListener() {
			@Override
			public void onActionFailedEnd(String errorString) {
				if(listener != null) {
					listener.onFailure(errorString);
				}
				if (groupActionsListener != null) {
					groupActionsListener.onActionFailure("SendBitmap", errorString,
						actionTime);
				}
			}
		};		

		sendTask.teamMsg = teamMsg;	
		// Only a positive timeout is passed on; 0 or less leaves the task's own timeoutSeconds
		// unchanged.
		if (timeoutSeconds > 0)
		{
			sendTask.timeoutSeconds = timeoutSeconds;
		}
		// The task's start time equals this method's return value, tying reports to the call.
		sendTask.startTime = actionTime;
		sendTask.start();
		return actionTime;
	}
	
	/**
	 * Makes the current user leave a group they belong to but do not own; the action is the same
	 * GroupUserChange removal used by removeGroupMember, targeting the user themself.
	 */
	public static long quitGroup(final String groupID, final OnActionListener listener) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if (IMPrivateMyself.getInstance().getGroupInfoInited() == false) {
			lastError = "group module not initialized yet.";
			if(listener != null) {
				AppContext.getMainHandler().post(new Runnable() {
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
			}	
			return actionTime;
		}
		if (IMParamJudge.isGroupIDLegal(groupID) == false) {
			lastError = IMParamJudge.getLastError();
			if(listener != null) {
				// From here on failures call the listener directly on the caller's thread; only
				// the readiness failure above is posted to the main handler.
				listener.onFailure(lastError);
			}
			return actionTime;
		}
		
		// An owned group cannot be quit; this is checked before membership, so owners get this
		// message.
		if(getOwnGroupIDList().contains(groupID)) {
			lastError = "Couldn't quit your owner Group.";
			if(listener != null) {
				listener.onFailure(lastError);
			}
			return actionTime;
		}
		if(!getGroupIDList().contains(groupID)) {
			lastError = "It is not a group in my list.";
			if(listener != null) {
				listener.onFailure(lastError);
			}
			return actionTime;
		}
		
		// The member list is read from IMSDKGroup's local info for this ID, with a null check
		// before use.
		IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
		if(groupInfo == null) {
			DTLog.e("groupInfo == null");
			return actionTime;
		}
		// The user must appear in the member list as well as in their own group list.
		if (groupInfo.getMemberList().contains(IMMyself.getCustomUserID()) == false) {
			lastError = "It is not a group in my list.";
			if(listener != null) {
				listener.onFailure(lastError);
			}
			return actionTime;
		}
		
		// Zero or negative team IDs stop the call after a log entry.
		long fromTeamID = DTTool.getUnsecretLongValue(groupID);
		if (fromTeamID <= 0) {
			DTLog.e("teamID <= 0");
			return actionTime;
		}

		GroupUserChange gc = new GroupUserChange();
		gc.failedListener = new FailedListener() {
			
			@Override
			public void onActionFailed(String errorString) {
            	if(listener != null) {
    				listener.onFailure(errorString);
            	}
			}
		};
		gc.doneEndListener = new DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
            	if(listener != null) {
    				listener.onSuccess();
            	}
			}
		};
		gc.teamID = fromTeamID;
		// The user being removed is the current user, taken from IMMyself at call time.
		gc.customUserID = IMMyself.getCustomUserID();
		gc.isRemove = true;
		gc.start();
		return actionTime;
	}
	
	
	/**
	 * Returns the last message stored by a failing call, or the empty string if none has been
	 * stored since the class was loaded.
	 */
	public static String getLastError() {
		return lastError;
	}

}
