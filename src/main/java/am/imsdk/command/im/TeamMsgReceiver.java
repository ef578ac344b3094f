/*
 * Handles team messages pushed by the server while logged in. A RecvTeamMsgTask parses each push,
 * the done listener checks the fields, and dispatchRecvMsg routes the message by type. Most types
 * follow one pattern: if the message's local file already exists, the message is a repeat and is
 * only acked; otherwise it is saved and acked, applied to local team, history or recent-group
 * state, and announced by a notification. Audio, photo and file-text messages first download their
 * payload, and the nested listener classes finish the work when the download ends. The audio and
 * file-text listeners call dispatchRecvMsg again, so the now-saved message takes the ack-only
 * path.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.a.a.socket.PacketAdapter;
import am.imsdk.action.ActionBase;
import am.imsdk.action.ActionBase.DoneEndListener;
import am.imsdk.action.ActionBase.FailedEndListener;
import am.imsdk.action.ActionBase.FailedListener;
import am.imsdk.group.GroupEnter;
import am.imsdk.d.msgtask.RecvTeamMsgTask;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.command.CmdType;
import am.imsdk.command2.GetTeamInfoCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsgReceiver extends PacketAdapter {

	/**
	 * Counts every push of this type across all instances. It is incremented before the login
	 * check, so pushes that arrive while logged out are counted too.
	 */
	private static int heartbeatCounter = 0;

	public TeamMsgReceiver() {
		// Sets the push command type that this adapter answers to.
		this.commandType = CmdType.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
	}

	@Override
	public final void onResponse(JSONObject msgJson) {
		// Every fifth push posts a heartbeat notification: counts 5, 10 and 15 post, and counts 1
		// to 4 do not.
		heartbeatCounter++;
		if (heartbeatCounter % 5 == 0)
			DTNotificationCenter.getInstance().postNotification("heartbeat");

		// Pushes received while not logged in are not parsed, stored or acked.
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
			return;
		RecvTeamMsgTask recvTeamMsgTask = new RecvTeamMsgTask();
		// Parse failures are dropped silently, so no ack is sent for them.
		recvTeamMsgTask.failedListener = new FailedListener() {
			@Override
			public void onActionFailed(String failedMsg) {
			}
		};
		recvTeamMsgTask.doneEndListener = new DoneEndListener() {
			@Override
			public void onActionDoneEnd() {

				IMTeamMsg recvedTeamMsg=recvTeamMsgTask.teamMsg;

				// A message that fails any check below is logged and dropped without being stored
				// or acked.
				if (recvedTeamMsg == null)
					return;

				if (recvedTeamMsg.mTeamID == 0) {
					DTLog.e("teamMsg.mTeamID == 0");
					return;
				}
				if (!IMParamJudge.isCustomUserIDLegal(recvedTeamMsg.mFromCustomUserID)) {
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) , teamMsg.mFromCustomUserID="
									+ recvedTeamMsg.mFromCustomUserID);
					return;
				}
				if (recvedTeamMsg.mMsgID == 0) {
					DTLog.e("teamMsg.mMsgID == 0");
					return;
				}
				if (recvedTeamMsg.mServerSendTime == 0) {
					DTLog.e("teamMsg.mServerSendTime == 0");
					return;
				}
				TeamMsgReceiver.this.dispatchRecvMsg(recvedTeamMsg);
			}
		};
		// The task works from this JSON, and the done listener above reads the parsed result back
		// from teamMsg.
		recvTeamMsgTask.msgJson = msgJson;
		recvTeamMsgTask.start();
	}

	/**
	 * Acks a message to the server with a TeamMsgReceived command that carries the message ID and
	 * team ID. A null message, a zero message ID or a zero sender UID is logged and not acked; the
	 * sender UID is checked but not sent.
	 */
	private static void sendAck(IMTeamMsg teamMsg) {
		if (teamMsg == null) {
			DTLog.e("teamMsg == null");
			return;
		}
		if (teamMsg.mMsgID == 0) {
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}
		if (teamMsg.getFromUID() == 0) {
			DTLog.e("teamMsg.getFromUID() == 0");
			return;
		}

		TeamMsgReceived teamMsgReceived = new TeamMsgReceived();
		teamMsgReceived.msgId = teamMsg.mMsgID;
		teamMsgReceived.teamId = teamMsg.mTeamID;
		// The command is issued through checkTimeout, the same call GetTeamInfoCmd uses further
		// down.
		teamMsgReceived.checkTimeout();
	}

	/**
	 * Records a received message in its team's chat history and moves the team's group into the
	 * recent-groups list, saving both and posting notifications. Only messages with a legal sender
	 * custom ID, the received flag set and a non-zero message ID are stored. This method does not
	 * save or ack the message itself; callers do that.
	 */
	static void storeRecvMsg(IMTeamMsg recvTeamMsg) {
		if (!IMParamJudge
				.isCustomUserIDLegal(recvTeamMsg.mFromCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),"
							+ "teamMsg.mFromCustomUserID="
							+ recvTeamMsg.mFromCustomUserID);
			return;
		}
		if (!recvTeamMsg.mIsRecv) {
			DTLog.e("!teamMsg.mIsRecv");
			return;
		}
		if (recvTeamMsg.mMsgID == 0) {
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}

		// 插入历史消息
		IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr
				.getInstance().getTeamChatMsgHistory(recvTeamMsg.mTeamID);
		teamChatMsgHistory.insertRecvTeamMsg(recvTeamMsg.mMsgID);
		// The new history entry and the unread count are written together by the single saveFile
		// call that follows.
		teamChatMsgHistory.mUnreadMessageCount++;
		teamChatMsgHistory.saveFile();
		DTNotificationCenter.getInstance().postNotification(
				teamChatMsgHistory.getNewMsgNotificationKey(), recvTeamMsg);

		// The recent-groups list is keyed by group ID, so the team ID is converted first.
		IMPrivateRecentGroups.getInstance().insert(DTTool.getGroupIDFromTeamID(recvTeamMsg.mTeamID));
		IMPrivateRecentGroups.getInstance().saveFile();
		// This path posts "recentGroupsChanged", whereas the Normal case in dispatchRecvMsg posts
		// "IMMyRecentGroupsDataChanged" for the same kind of update.
		DTNotificationCenter.getInstance()
				.postNotification("recentGroupsChanged");
	}

	/**
	 * Applies one validated message according to its type. It is called from the parse task's done
	 * listener, and again from the audio and file-text download listeners after they save the
	 * message. Every case must therefore cope with a message that is already stored, and the
	 * isLocalFileExist checks send only the ack in that case.
	 */
	void dispatchRecvMsg(IMTeamMsg teamMsg) {
		// 入参检查
		if (IMPrivateMyself.getInstance().getUID() == teamMsg.getFromUID()) {
			// A message whose sender UID is this user's own is only acked, never stored or
			// announced.
			DTLog.e("IMPrivateMyself.getInstance().getUID() == teamMsg.getFromUID(),"
					+ "IMPrivateMyself.getInstance().getUID()="
					+ IMPrivateMyself.getInstance().getUID());
			sendAck(teamMsg);
			return;
		}

		DTLog.d(" onRecvGroupMsg teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
		switch (teamMsg.mTeamMsgType) {
		case Normal: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			final IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
					teamMsg.mTeamID);
			// When the team's member list is still empty, the message is neither saved nor acked,
			// so the server pushes it again and that push is handled in full.
			if (teamInfo.getUIDList().size() == 0) {
				return;
			}
			// For text messages the ack comes after a successful save, so a message that cannot be
			// saved stays unacked.
			if (!teamMsg.saveFile()) {
				DTLog.e("!teamMsg.saveFile()");
				return;
			}
			sendAck(teamMsg);
			
			IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr
					.getInstance().getTeamChatMsgHistory(teamMsg.mTeamID);
			teamChatMsgHistory.insertRecvTeamMsg(teamMsg.mMsgID);
			teamChatMsgHistory.mUnreadMessageCount++;
			teamChatMsgHistory.saveFile();
			DTNotificationCenter.getInstance().postNotification(
					teamChatMsgHistory.getNewMsgNotificationKey(), teamMsg);

			// These steps repeat storeRecvMsg inline, but take the group ID from the message and
			// post a different recent-groups notification key.
			IMPrivateRecentGroups.getInstance().insert(teamMsg.getGroupID());
			IMPrivateRecentGroups.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification(
					"IMMyRecentGroupsDataChanged");

			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveTextFromGroup", teamMsg);
			return;
		}

		case Custom: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			// Custom messages are acked before saving and are not added to chat history or recent
			// groups; only the custom-message notification is posted.
			sendAck(teamMsg);
			teamMsg.saveFile();
			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveCustomMessageFromGroup", teamMsg);
			return;
		}

		// 本地没有声音文件时先下载声音
		case Audio: {
			// An audio message with empty content is dropped without an ack.
			if (teamMsg.mContent == null
					|| teamMsg.mContent.length() == 0) {
				DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
				return;
			}
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			// If the audio for this file ID is already cached, the message completes at once.
			// Otherwise the audio is downloaded and AudioDownloadDoneListener finishes the
			// message, which stays unsaved and unacked until then.
			IMAudio audio = IMAudiosMgr.getInstance().getAudio(
					teamMsg.getFileID());
			if (audio.isLocalFileExist()) {
				sendAck(teamMsg);
				teamMsg.saveFile();
				storeRecvMsg(teamMsg);

				DTNotificationCenter.getInstance().postNotification(
						"IMReceiveTeamAudio", teamMsg);
				return;
			}
			FileDownloadTask fileDownloadTask = new FileDownloadTask();
			fileDownloadTask.fileId = teamMsg.getFileID();
			// Only a done listener is set here, so a failed audio download leaves the message
			// unsaved and unacked.
			fileDownloadTask.doneListener = new AudioDownloadDoneListener(this, teamMsg, audio, fileDownloadTask);
			fileDownloadTask.start();
			return;
		}

		case Photo: {
			if (teamMsg.mContent == null
					|| teamMsg.mContent.length() == 0) {
				DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
				return;
			}
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			final IMImagePhoto imagePhoto = IMImagesMgr.getInstance().getPhoto(
					teamMsg.getFileID());
			if (imagePhoto.isLocalFileExist()) {
				sendAck(teamMsg);
				teamMsg.saveFile();
				storeRecvMsg(teamMsg);
				DTNotificationCenter.getInstance().postNotification(
						"IMReceiveBitmapMessageFromGroup",
						teamMsg);
				return;
			}

			// Without a cached image, the message is acked, saved and stored before the download
			// so that it appears at once. mStatus goes to 1 here, to 0 when the download ends and
			// to -1 if it fails, and each change posts the message's status-changed key.
			sendAck(teamMsg);
			teamMsg.saveFile();
			storeRecvMsg(teamMsg);
			teamMsg.mStatus = 1;
			DTNotificationCenter.getInstance().postNotification(
					teamMsg.getSendStatusChangedNotificationKey());

			FileDownloadTask fileDownloadTask = new FileDownloadTask();
			fileDownloadTask.fileId = teamMsg.getFileID();
			// 发出通知,UI层可以显示一个图片下载指示
			DTNotificationCenter.getInstance().postNotification(
					"IMReceiveBitmapMessageFromGroup", teamMsg);
			// The progress, completion and failure listeners all act on the same message object
			// that the notifications above carried.
			fileDownloadTask.progressListener = new PhotoDownloadProgressListener(this, teamMsg);
			fileDownloadTask.doneEndListener = new PhotoDownloadDoneListener(this, imagePhoto, teamMsg, fileDownloadTask);
			fileDownloadTask.failedEndListener = new PhotoDownloadFailedListener(this, teamMsg);
			fileDownloadTask.start();
			return;
		}

		// 普通文件和自定义文件用同一套代码来处理
		case NormalFileText:
		case CustomFileText: {
			// Both file-text types need a legal file ID; a message with an illegal one is dropped
			// without an ack.
			if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
				DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),"
						+ "teamMsg.getFileID()=" + teamMsg.getFileID());
				return;
			}
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			// The message is not saved or acked here. FileTextDownloadDoneListener saves it once
			// the text is downloaded, and its redispatch sends the ack.
			FileDownloadTask fileDownloadTask = new FileDownloadTask();

			fileDownloadTask.fileId = teamMsg.getFileID();
			fileDownloadTask.doneEndListener = new FileTextDownloadDoneListener(this, teamMsg, fileDownloadTask);
			fileDownloadTask.failedEndListener = new FileTextDownloadFailedListener(this, teamMsg);
			fileDownloadTask.start();
			return;
		}

		case IMSDKGroupInfoUpdate: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}

			sendAck(teamMsg);
			teamMsg.saveFile();

			// The command's reply refreshes the cached info; the events name what changed.
			IMPrivateTeamInfo oldTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
			// The old name and extra info are captured before the command runs, so the reply
			// callback can compare them with the refreshed cache. Each field that differs posts
			// its own event, so one update can post both events or neither.
			final String oldTeamName = oldTeamInfo.mTeamName;
			final String oldExInfo = oldTeamInfo.mExInfo;
			GetTeamInfoCmd getTeamInfoCmd = new GetTeamInfoCmd();
			getTeamInfoCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject resultJson) {
					IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
					if (!teamInfo.mTeamName.equals(oldTeamName)) {
						DTNotificationCenter.getInstance().postNotification("GroupNameUpdated", teamMsg);
					}
					if (!teamInfo.mExInfo.equals(oldExInfo)) {
						DTNotificationCenter.getInstance().postNotification("CustomGroupInfoUpdated", teamMsg);
					}
				}
			};
			getTeamInfoCmd.addTeamID(teamMsg.mTeamID);
			getTeamInfoCmd.checkTimeout();
			return;
		}

		case IMSDKGroupNewUser: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}

			// An operation UID equal to this user's means this user was added. The group is
			// entered first, and the ack, save and membership changes all wait for GroupEnter's
			// done callback.
			if (teamMsg.getOperationUID() == IMPrivateMyself.getInstance()
					.getUID()) {
				GroupEnter groupEnter = new GroupEnter();
				groupEnter.doneEndListener = new DoneEndListener() {
					@Override
					public void onActionDoneEnd() {
						sendAck(teamMsg);
						teamMsg.saveFile();

						IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
						if (teamInfo == null) {
							DTLog.e("teamInfo == null");
							return;
						}
						// Entering read the server's members: without me there, a removal came
						// after this notice (its own notice may be handled already), so the group
						// is not added back.
						if (teamInfo.getUIDList().size() != 0
								&& !teamInfo.contains(IMPrivateMyself.getInstance().getUID())) {
							return;
						}
						// This line is reached when the member list is empty or contains this
						// user; an empty list is not taken as a removal.
						IMPrivateMyself.getInstance().addTeamID(teamMsg.mTeamID);
						IMPrivateMyself.getInstance().saveFile();
						DTNotificationCenter.getInstance().postNotification(
								"AddedToGroup", teamMsg);
					}
				};
				groupEnter.groupID = teamMsg.getGroupID();
				groupEnter.start();
				return;
			}
			sendAck(teamMsg);
			teamMsg.saveFile();

			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance()
					.getTeamInfo(teamMsg.mTeamID);
			// Another user joined, so only the local member list is updated. The notice names the
			// new member's custom ID, which the list needs.
			IMUsersMgr.getInstance().setCustomUserIDForUID(teamMsg.getOperationCustomUserID(),
					teamMsg.getOperationUID());
			teamInfo.add(teamMsg.getOperationUID());
			teamInfo.saveFile();
			DTNotificationCenter
					.getInstance()
					.postNotification(
							"GroupMemberUpdated", teamMsg);
			return;
		}

		case IMSDKGroupUserRemoved: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			sendAck(teamMsg);
			teamMsg.saveFile();

			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance()
					.getTeamInfo(teamMsg.mTeamID);
			// The removed member is the operation UID; it is removed from the local member list,
			// and the list is saved.
			teamInfo.remove(teamMsg.getOperationUID());
			teamInfo.saveFile();
			DTNotificationCenter
					.getInstance()
					.postNotification(
							"GroupMemberUpdated", teamMsg);
			return;
		}

		case IMSDKGroupDeleted: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			sendAck(teamMsg);
			teamMsg.saveFile();
			// A deleted group is removed from this user's own team list rather than edited in a
			// member list.
			IMPrivateMyself.getInstance().removeTeam(teamMsg.mTeamID);
			DTNotificationCenter.getInstance().postNotification(
					"GroupDeletedByUser", teamMsg);
			return;
		}

		case IMSDKGroupQuit: {
			if (teamMsg.isLocalFileExist()) {
				sendAck(teamMsg);
				return;
			}
			sendAck(teamMsg);
			teamMsg.saveFile();

			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance()
					.getTeamInfo(teamMsg.mTeamID);
			// For a quit, the member who left is the sender, so the from UID is removed rather
			// than the operation UID. The break here ends the method just as the other cases'
			// return does.
			teamInfo.remove(teamMsg.getFromUID());
			teamInfo.saveFile();
			DTNotificationCenter
					.getInstance()
					.postNotification(
							"GroupMemberUpdated", teamMsg);
			break;
		}

		// Unknown types are neither saved nor acked.
		default:
			return;

		}
	}

	/**
	 * Completes an audio message after its download. It stores the message in history, saves it,
	 * moves the downloaded data into the cached audio entry and redispatches; the redispatch now
	 * finds the saved message and sends the ack. If the message was saved in the meantime, only
	 * the history step runs.
	 */
	private static final class AudioDownloadDoneListener implements ActionBase.DoneListener
	{
		private TeamMsgReceiver owner;
		private final IMTeamMsg msg;
		private final IMAudio audio;
		private final FileDownloadTask downloadTask;

		AudioDownloadDoneListener(TeamMsgReceiver owner, IMTeamMsg msg, IMAudio audio, FileDownloadTask downloadTask)
		{
			this.owner = owner;
			this.msg = msg;
			this.audio = audio;
			this.downloadTask = downloadTask;
		}

		@Override
		public final void onActionDone()
		{
			if (this.msg.isLocalFileExist())
			{
				owner.storeRecvMsg(this.msg);
				return;
			}
			owner.storeRecvMsg(this.msg);
	//      将完整语音保存到文件
			msg.saveFile();
			// The cached entry must still carry this message's file ID. On a mismatch the message
			// stays saved and stored, but the audio buffer is not updated and no ack is sent.
			if (!audio.mFileID.equals(msg.getFileID()))
			{
				DTLog.e("!audio.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=" + msg.getFileID() + " audio.mFileID=" + audio.mFileID);
				return;
			}
			IMAudiosMgr.getInstance().replaceClientFileID(audio.mFileID, downloadTask.fileId);
			audio.mFileID = downloadTask.fileId;
			audio.mBuffer = downloadTask.buffer;
			audio.saveFile();
			// On redispatch the message file now exists, so the Audio case only acks it.
			owner.dispatchRecvMsg(msg);
			DTNotificationCenter.getInstance().postNotification("IMReceiveTeamAudioData");
		}
	}

	/**
	 * Progress callback for a group image download; the value is kept in the message's extra data.
	 */
	private static final class PhotoDownloadProgressListener implements ActionBase.ProgressListener
	{
		private TeamMsgReceiver owner;
		private final IMTeamMsg msg;

		PhotoDownloadProgressListener(TeamMsgReceiver owner, IMTeamMsg msg)
		{
			this.msg = msg;
		}

		@Override
		public final void onProgress(double progress)
		{
			// The progress goes into the message's extra data as a 0-1 fraction, as for user photos.
			if (msg.getExtraData() == null)
			{
				DTLog.e("teamMsg.getExtraData() == null");
				return;
			}
			try
			{
				// Example: a reported progress of 45 is stored as 0.45.
				msg.getExtraData().put("progress", Double.valueOf(progress / 100));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
			DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", msg);
		}
	}

	/**
	 * Finishes a photo download. If the cached image still carries this message's file ID, the
	 * downloaded bytes go into it and are saved, the message status returns to 0, and the
	 * bitmap-received event is posted. The message itself was saved and acked before the download
	 * began.
	 */
	private static final class PhotoDownloadDoneListener implements ActionBase.DoneEndListener
	{
		private TeamMsgReceiver owner;
		private final IMImagePhoto photo;
		private final IMTeamMsg msg;
		private final FileDownloadTask downloadTask;

		PhotoDownloadDoneListener(TeamMsgReceiver owner, IMImagePhoto photo, IMTeamMsg msg, FileDownloadTask downloadTask)
		{
			this.photo = photo;
			this.msg = msg;
			this.downloadTask = downloadTask;
		}

		@Override
		public final void onActionDoneEnd()
		{
			if (!photo.mFileID.equals(msg.getFileID()))
			{
				DTLog.e("!photo.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=" + msg.getFileID() + ",photo.mFileID=" + photo.mFileID);
				return;
			}
			photo.setBuffer(downloadTask.buffer);
			photo.saveFile();
			msg.mStatus = 0;
			DTNotificationCenter.getInstance().postNotification(msg.getSendStatusChangedNotificationKey());
			DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", msg);
		}
	}

	/**
	 * On a failed photo download, the message status becomes -1 and the status-changed key is
	 * posted with the message; nothing here retries the download.
	 */
	private static final class PhotoDownloadFailedListener implements ActionBase.FailedEndListener
	{
		private TeamMsgReceiver owner;
		private final IMTeamMsg msg;

		PhotoDownloadFailedListener(TeamMsgReceiver owner, IMTeamMsg msg)
		{
			this.msg = msg;
		}

		@Override
		public final void onActionFailedEnd(String errorKey)
		{
			msg.mStatus = -1;
			DTNotificationCenter.getInstance().postNotification(msg.getSendStatusChangedNotificationKey(), msg);
		}
	}

	/**
	 * Turns a downloaded file-text payload into an inline message: the bytes are read as UTF-8,
	 * Base64-decoded into mContent, and the type becomes Normal or Custom. After saving and
	 * storing, dispatchRecvMsg runs again; with the new type and the saved file, it takes the
	 * ack-only branch. If the message already exists locally, it is only stored.
	 */
	private static final class FileTextDownloadDoneListener implements ActionBase.DoneEndListener
	{
		private TeamMsgReceiver owner;
		private final IMTeamMsg msg;
		private final FileDownloadTask downloadTask;

		FileTextDownloadDoneListener(TeamMsgReceiver owner, IMTeamMsg msg, FileDownloadTask downloadTask)
		{
			this.owner = owner;
			this.msg = msg;
			this.downloadTask = downloadTask;
		}

		@Override
		public final void onActionDoneEnd()
		{
			if (msg.isLocalFileExist())
			{
				owner.storeRecvMsg(msg);
				return;
			}
			String content = null;
			try {
				// "UTF8" is an alias of UTF-8, which every Java platform supports, so the catch
				// branch is not expected to run.
				content = new String(downloadTask.buffer, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				DTLog.e("action.mBuffer UnsupportedEncodingException error!");
				return;
			}
			content = DTTool.getBase64DecodedString(content);
			msg.mContent = content;
			// Example: a NormalFileText message becomes Normal and posts IMReceiveTextFromGroup,
			// while a CustomFileText message becomes Custom and posts
			// IMReceiveCustomMessageFromGroup.
			if (msg.mTeamMsgType == IMTeamMsg.TeamMsgType.NormalFileText)
				msg.mTeamMsgType = IMTeamMsg.TeamMsgType.Normal;
			else
				msg.mTeamMsgType = IMTeamMsg.TeamMsgType.Custom;
			msg.saveFile();
			owner.storeRecvMsg(msg);
			owner.dispatchRecvMsg(msg);
			DTNotificationCenter.getInstance().postNotification(msg.mTeamMsgType == IMTeamMsg.TeamMsgType.Normal
					? "IMReceiveTextFromGroup" : "IMReceiveCustomMessageFromGroup", msg);
		}
	}

	/**
	 * On a failed file-text download, the message is still added to history, but it is neither
	 * saved nor acked and its mContent is left as it was.
	 */
	private static final class FileTextDownloadFailedListener implements ActionBase.FailedEndListener
	{
		private TeamMsgReceiver owner;
		private final IMTeamMsg msg;

		FileTextDownloadFailedListener(TeamMsgReceiver owner, IMTeamMsg msg)
		{
			this.owner = owner;
			this.msg = msg;
		}

		@Override
		public final void onActionFailedEnd(String errorKey)
		{
			owner.storeRecvMsg(msg);
		}
	}
}
