/*
 * Handles pushed user-message packets: every packet bumps a shared static counter that posts
 * "heartbeat" on every fifth, then packets are dropped unless the user is logged in. A
 * RecvUserMsgTask converts the JSON into an IMUserMsg, and its done callback validates the message
 * before dispatch routes it by type. Dispatch combines ackMessage (receipt to the server),
 * saveFile, storeRecvMessage (chat history and recent contacts) and notifications; file-backed
 * types first run a FileDownloadTask and continue in listener objects given this receiver and the
 * message.
 */
package am.imsdk.command.im;

import am.a.a.socket.PacketAdapter;
import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.RecvUserMsgTask;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.command.CmdType;
import am.imsdk.command2.AddFriendOrBlacklistCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * IM用户消息接收器
 */
public final class UserMsgReceiver extends PacketAdapter {

	/**
	 * Stores the user-message push command value in the inherited commandType field.
	 */
	public UserMsgReceiver() {
		commandType = CmdType.IM_PUSH_CMD_IM_USER_MSG.getValue();
	}

	// 心跳检测用的心跳计数
	private static int heartbeatCounter = 0;

	@Override
	public final void onResponse(JSONObject json) {
		// The counter is static, so all instances share it, and it is bumped before the login
		// check, so ignored packets count too: packets 5, 10, 15 each post "heartbeat".
		++heartbeatCounter;
		if (heartbeatCounter % 5 == 0) {
			DTNotificationCenter.getInstance().postNotification("heartbeat");
		}

		/**
		 * 未登录,则忽略消息
		 */
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			// Dropped with no conversion and no acknowledgement.
			return;
		}

		/**
		 * 转成业务层可用的消息对象
		 */
		final RecvUserMsgTask recvTask = new RecvUserMsgTask();
		// A failed conversion is swallowed: nothing is logged or acknowledged.
		recvTask.failedListener = new ActionBase.FailedListener() {
			@Override
			public final void onActionFailed(String failedMsg) {
			}
		};
		// Runs once the task has set recvTask.userMsg; each failed check below returns before
		// dispatch, so the message is never acknowledged or stored.
		recvTask.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				IMUserMsg userMsg = recvTask.userMsg;

				if (userMsg == null) {
					return;
				}

				if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.Unit) {
					DTLog.e("userMsg.mUserMsgType == UserMsgType.Unit");
					return;
				}

				if (!IMParamJudge
						.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
							+ userMsg.mFromCustomUserID);
					return;
				}

				if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)) {
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID),userMsg.mToCustomUserID="
							+ userMsg.mToCustomUserID);
					return;
				}

				// Only messages addressed to the logged-in user's UID are processed.
				if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
					DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()");
					return;
				}

				// A zero message ID or zero server send time is treated as missing data.
				if (userMsg.mMsgID == 0) {
					DTLog.e("userMsg.mMsgID == 0");
					return;
				}

				if (userMsg.mServerSendTime == 0) {
					DTLog.e("userMsg.mServerSendTime == 0");
					return;
				}

				// 分发消息
				dispatch(userMsg);
			}
		};
		recvTask.msgJson = json;
		recvTask.start();
	}

	/**
	 * 确认用户消息
	 * 
	 * @param userMsg
	 */
	static void ackMessage(IMUserMsg userMsg) {
		// Needs a non-null message with nonzero message ID and sender UID; the receipt carries
		// just those two values and no listeners are attached, so its outcome is not observed
		// here.
		if (userMsg == null) {
			DTLog.e("userMsg == null");
			return;
		}

		if (userMsg.mMsgID == 0) {
			DTLog.e("userMsg.mMsgID == 0");
			return;
		}

		if (userMsg.getFromUID() == 0) {
			DTLog.e("userMsg.getFromUID() == 0");
			return;
		}

		UserMsgReceived received = new UserMsgReceived();
		received.msgId = userMsg.mMsgID;
		received.fromUid = userMsg.getFromUID();
		received.checkTimeout();
	}

	/**
	 * 保存接收到的用户消息到消息历史表
	 * 
	 * @param userMsg
	 */
	static void storeRecvMessage(IMUserMsg userMsg) {
		// The message must be non-null (it is dereferenced at once), received, from a legal sender
		// ID and have a nonzero ID; the per-sender chat history gets the ID appended, one more
		// unread, and is saved before its new-message notification is posted.
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
					+ userMsg.mFromCustomUserID);
			return;
		}

		if (!userMsg.mIsRecv) {
			DTLog.e("!userMsg.mIsRecv");
			return;
		}

		if (userMsg.mMsgID == 0) {
			DTLog.e("userMsg.mMsgID == 0");
			return;
		}

		IMUserChatMsgHistory msgHistory = IMUserMsgHistoriesMgr.getInstance()
				.getUserChatMsgHistory(userMsg.mFromCustomUserID);

		msgHistory.insertRecvUserMsg(userMsg.mMsgID);
		msgHistory.mUnreadMessageCount += 1;

		// 保存文件
		msgHistory.saveFile();

		// 通知有新消息
		DTNotificationCenter.getInstance().postNotification(
				msgHistory.getNewMsgNotificationKey());

		// 添加到联系人本地表
		IMPrivateRecentContacts.getInstance().insert(
				userMsg.mFromCustomUserID);

		// 保存联系人表文件
		IMPrivateRecentContacts.getInstance().saveFile();

		// 通知有新联系人
		DTNotificationCenter.getInstance().postNotification(
				IMPrivateRecentContacts.getInstance().notificationKey());
	}

	/**
	 * 分发用户消息
	 * 
	 * @param userMsg
	 */
	private void dispatch(final IMUserMsg userMsg) {
		// Most cases start with isLocalFileExist: a message already stored locally is acknowledged
		// again but not stored or announced twice.
		switch (userMsg.mUserMsgType) {
		case Normal: // 文本消息
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// 存储消息
			userMsg.saveFile();

			// 统计用户聊天历史
			storeRecvMessage(userMsg);

			// 发出文本消息通知
			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveText", userMsg);
		}
			break;
		// An invalid file ID is still acknowledged, which discards the message.
		case Audio: // 语音消息
		{
			// 检测FileID是否合法
			if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
				DTLog.e("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()="
						+ userMsg.getFileID());

				// 丢弃消息
				ackMessage(userMsg);
				return;
			}

			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			// If the audio file is already cached locally, the message completes at once without a
			// download.
			IMAudio audio = IMAudiosMgr.getInstance().getAudio(
					userMsg.getFileID());

			if (audio.isLocalFileExist()) {
				// 确定收到消息
				ackMessage(userMsg);

				// 存储消息
				userMsg.saveFile();

				// 统计用户聊天历史
				storeRecvMessage(userMsg);

				// 发出语音消息通知
				DTNotificationCenter.getInstance().postNotification(
						"IMReceiveAudio", userMsg);

				return;
			}

			// Otherwise no acknowledgement happens here; the download is handed the message, the
			// audio and the task itself through AudioDoneListener.
			FileDownloadTask download = new FileDownloadTask();
			download.failedListener = new FileDownloadFailedListener(this);
			download.doneEndListener = new AudioDoneListener(this, userMsg, audio, download);
			download.fileId = userMsg.getFileID();
			download.start();
		}
			break;
		case Photo: // 图片消息
		{
			// Empty content returns with no acknowledgement.
			if (userMsg.mContent.length() == 0) {
				DTLog.e("userMsg.mContent.length() == 0");
				return;
			}

			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 消息确认
				ackMessage(userMsg);

				return;
			}

			// 检测FileID是否合法
			if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
				DTLog.e("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()="
						+ userMsg.getFileID());
				return;
			}

			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(
					userMsg.getFileID());

			if (photo.isLocalFileExist()) {
				// 消息确认
				ackMessage(userMsg);
				// 存储消息
				userMsg.saveFile();
				// 统计用户聊天历史
				storeRecvMessage(userMsg);

				// 发出图片消息通知
				DTNotificationCenter.getInstance().postNotification(
						"IMReceiveBitmapMessage", userMsg);

				return;
			}

			// 消息确认
			ackMessage(userMsg);
			// 存储消息
			userMsg.saveFile();
			// 统计用户聊天历史
			storeRecvMessage(userMsg);

			final FileDownloadTask download = new FileDownloadTask();
			download.fileId = userMsg.getFileID();

			// 发出图片消息通知
			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveBitmapMessage", userMsg);

			// 注册进度通知
			download.progressListener = new BitmapProgressListener(this, userMsg);

			download.doneEndListener = new BitmapDoneListener(this, photo, userMsg, download);
			download.start();
		}
			break;
		// Long text or custom content is stored as a file and fetched first; the body is then
		// decoded and the message re-dispatched as a plain type.
		case NormalFileText: // 长文本消息
		case CustomFileText: // 长自定义消息
		{
			// 检测FileID是否合法
			if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
				DTLog.e("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()="
						+ userMsg.getFileID());
				return;
			}

			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			final FileDownloadTask download = new FileDownloadTask();
			download.fileId = userMsg.getFileID();
			download.failedListener = new FileDownloadFailedListener(this);
			download.doneEndListener = new ActionBase.DoneEndListener() {
				@Override
				public final void onActionDoneEnd() {
					// 确认收到消息
					ackMessage(userMsg);

					try {
						// Download bytes are read as UTF-8 and then Base64-decoded into mContent.
						userMsg.mContent = DTTool.getBase64DecodedString(new String(download.buffer, "UTF8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						// On a decoding exception the message stays unstored, with its type
						// unchanged.
						return;
					}

					// Example: NormalFileText becomes Normal, so the recursive dispatch stores it,
					// updates history and posts "IMReceiveText"; CustomFileText becomes Custom and
					// follows that case.
					if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.NormalFileText) {
						userMsg.mUserMsgType = IMUserMsg.UserMsgType.Normal;
					} else {
						userMsg.mUserMsgType = IMUserMsg.UserMsgType.Custom;
					}

					// 按文本或自定义消息存储并通知
					dispatch(userMsg);
				}
			};
			download.start();
		}
			break;
		case IMSDKFriendRequest: // 好友请求
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			// A failed save is still acknowledged, but no notification is posted.
			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// 通知收到好友请求
			DTNotificationCenter.getInstance().postNotification(
					"ReceiveFriendRequest", userMsg);
			break;
		}
		case IMSDKAgreeToFriendRequest: // 同意好友请求
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// 通知有人同意我的好友请求
			DTNotificationCenter.getInstance().postNotification(
					"ReceiveAgreeToFriendRequest", userMsg);

			// 更新好友列表
			AddFriendOrBlacklistCmd saveFriend = new AddFriendOrBlacklistCmd();
			// After the notification, the sender's UID is added to the friends list through a
			// command; success is handled by FriendshipBuildListener and failures by a listener
			// that does nothing.
			saveFriend.failureListener = new NoOpFailureListener(this);

			saveFriend.recvEndListener = new FriendshipBuildListener(this, userMsg);

			saveFriend.listType = AddFriendOrBlacklistCmd.ListType.Friends;
			saveFriend.uid = userMsg.getFromUID();
			saveFriend.checkTimeout();
		}
			break;
		case IMSDKRejectToFriendRequest: // 拒绝好友请求
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// 通知有人拒绝我的好友请求
			DTNotificationCenter.getInstance().postNotification(
					"ReceiveRejectToFriendRequest", userMsg);
		}
			break;
		// A blacklist message removes the sender from recent contacts and from friends.
		case IMSDKBlacklist: // 黑名单
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// Each list is saved and announced only if remove reports that the sender was present.
			if (IMPrivateRecentContacts.getInstance().remove(
					userMsg.mFromCustomUserID)) {
				IMPrivateRecentContacts.getInstance().saveFile();
				DTNotificationCenter.getInstance()
						.postNotification(
								IMPrivateRecentContacts.getInstance()
										.notificationKey());
			}

			if (IMPrivateFriendsMgr.getInstance().remove(
					userMsg.mFromCustomUserID)) {
				IMPrivateFriendsMgr.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification(
						"FriendsListUpdated");
			}
		}
			break;
		// Acknowledged before saving, so a failed save is still acknowledged; nothing is posted
		// for this type.
		case IMSDKGroupNoticeBeAdded: // 被加入到群
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			if (!userMsg.saveFile()) {
				DTLog.e("!userMsg.saveFile()");
				return;
			}
		}
			break;
		case IMSDKGroupNoticeBeRemoved: // 被移出群
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			if (!userMsg.saveFile()) {
				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// The team ID is derived from the group ID carried by the message.
			long teamId = DTTool.getTeamIDFromGroupID(userMsg.getGroupID());
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
					teamId);

			// With no local team info the method returns after ack and save, so the user's own
			// team list is left unchanged.
			if (teamInfo == null) {
				DTLog.e("teamInfo == null");
				return;
			}

			// The current user's UID is removed from the team's member info, which is saved before
			// any notification.
			teamInfo.remove(IMPrivateMyself.getInstance().getUID());
			teamInfo.saveFile();

			// The team update is posted only for Group teams, keyed "TeamUpdated:" plus the team
			// ID, with the user's custom ID as payload.
			if (teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group) {
				DTNotificationCenter.getInstance().postNotification(
						"TeamUpdated:" + teamInfo.mTeamID,
						IMPrivateMyself.getInstance().getCustomUserID());
			}

			// The team is dropped from the user's own team list, which is saved before
			// "RemovedFromGroup" is posted.
			IMPrivateMyself.getInstance().removeTeam(teamId);
			// 保存
			IMPrivateMyself.getInstance().saveFile();
			// 通知界面
			DTNotificationCenter.getInstance().postNotification(
					"RemovedFromGroup", userMsg);
		}
			break;
		case Custom: // 自定义消息
		{
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}

			// 确认收到消息
			ackMessage(userMsg);

			// Custom messages use the per-sender custom history instead of storeRecvMessage, so
			// recent contacts are not touched.
			IMUserCustomMsgHistory history = IMUserMsgHistoriesMgr.getInstance()
					.getUserCustomMsgHistory(userMsg.mFromCustomUserID);

			history.insertRecvUserMsg(userMsg.mMsgID);
			history.mUnreadMessageCount += 1;
			history.saveFile();

			// 通知有新消息
			DTNotificationCenter.getInstance().postNotification(
					history.getNewMsgNotificationKey());
			
			// 发出新的自定义消息
			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveCustomMessage", userMsg);
		}
			break;
		// Unknown types are logged, stored and acknowledged, with no notification.
		default: {
			DTLog.e("userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			// 判断本地是否已存在
			if (userMsg.isLocalFileExist()) {
				// 确认收到消息
				ackMessage(userMsg);

				return;
			}

			if (!userMsg.saveFile()) {
				// 确认收到消息
				ackMessage(userMsg);

				DTLog.e("!userMsg.saveFile()");
				return;
			}
			// 确认收到消息
			ackMessage(userMsg);
		}
			break;
		}
	}

}
