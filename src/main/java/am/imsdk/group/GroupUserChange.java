/*
 * Adds a user to a group or removes one, then sends notices, in three steps. Step 1 verifies
 * customUserID. Step 2 looks up its UID and sends an add or remove command according to isRemove.
 * Step 3 sends a notice to the team and, when the affected user is not the current user, a direct
 * notice to that user as well. The two notice callbacks share userNoticeDone and teamNoticeDone,
 * so step 3 advances only after both replies.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command.im.SendTeamMsg;
import am.imsdk.command.im.SendUserMsg;
import am.imsdk.command2.RemoveTeamMemberCmd;
import am.imsdk.command2.TeamAddMemberCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupUserChange extends ActionBase {
	public long teamID;
	/**
	 * Chooses removal over addition, and also selects which notice types step 3 sends.
	 */
	public boolean isRemove = false;
	/**
	 * Join flags for step 3: each callback sets its own flag and advances only if the other flag
	 * is already set.
	 */
	private boolean userNoticeDone = false;
	private boolean teamNoticeDone = false;
	public String customUserID = "";
	/**
	 * Resolved in step 2 and reused in step 3 as the target of the direct notice and for the check
	 * against the current user.
	 */
	private long uid;

    public GroupUserChange() {
		stepCount = 3;
	}

	@Override
	public final void check() {
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)){
			doneWithIMSDKError();
			return;
		}
		if(teamID == 0){
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onPrepare() {
	}

	@Override
	public final void onStep(int inStep) {
		switch(inStep){
		case 1:
			verifyUserId(customUserID);
			break;
		case 2:
			// A UID of 0 from the lookup ends the action with an IMSDK error before any member
			// command is sent.
			uid = IMUsersMgr.getInstance().getUID(customUserID);
			if(uid == 0){
				doneWithIMSDKError();
				break;
			}
			if(isRemove){
				RemoveTeamMemberCmd removemember = new RemoveTeamMemberCmd();
				removemember.failureListener = new Packet.FailureListener() {
					@Override
					public void onCommonFailed(SendError errorCode,
							long commandKey, JSONObject response) {
						onRequestError(errorCode);
					}
				};
				removemember.recvEndListener = new Packet.ReceiveListener() {
					@Override
					public void onRecvEnd(JSONObject response) {
						nextStep();
					}
				};
				removemember.teamId = teamID;
				removemember.uid = uid;
				removemember.checkTimeout();
			}else{
				TeamAddMemberCmd addmember = new TeamAddMemberCmd();
				addmember.failureListener = new Packet.FailureListener() {
					@Override
					public void onCommonFailed(SendError errorCode,
							long commandKey, JSONObject response) {
						onRequestError(errorCode);
					}
				};
				addmember.recvEndListener = new Packet.ReceiveListener() {
					@Override
					public void onRecvEnd(JSONObject response) {
						nextStep();
					}
				};
				addmember.teamId = teamID;
				addmember.uid = uid;
				addmember.checkTimeout();
			}
			break;
		case 3:
			// notify the affected user (unless it is the current user) and the team
			if(uid == IMPrivateMyself.getInstance().getUID()){
				if(isRemove){
					IMPrivateMyself.getInstance().removeTeam(teamID);
				}
			}else{
				SendUserMsg sendMsg = new SendUserMsg();
				sendMsg.failureListener = new Packet.FailureListener() {
					@Override
					public void onCommonFailed(SendError errorCode,
							long commandKey, JSONObject response) {
						onRequestError(errorCode);
					}
				};
				sendMsg.recvEndListener = new Packet.ReceiveListener() {
					@Override
					public void onRecvEnd(JSONObject response) {
						userNoticeDone = true;
						if(teamNoticeDone){
							nextStep();
						}
					}
				};
				sendMsg.toUid = uid;
				sendMsg.msgType = isRemove ? IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved : IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded;
				// The direct notice carries the team ID in the encoded form produced by
				// DTTool.getSecretString.
				sendMsg.msgContent = DTTool.getSecretString(teamID);
				sendMsg.checkTimeout();

			}
			SendTeamMsg teamCmd = new SendTeamMsg();
			teamCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			teamCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					// With no direct notice in flight, the team reply advances at once, because
					// waiting on userNoticeDone would never finish.
					if(uid == IMPrivateMyself.getInstance().getUID()){
						nextStep();
						return;
					}
					teamNoticeDone = true;
					if(userNoticeDone){
						nextStep();
					}
				}
			};
			JSONObject groupUserContent = new JSONObject();
			try {
				// The team notice body is JSON holding both the numeric uid and the customUserID
				// of the affected user.
				groupUserContent.put("uid", IMUsersMgr.getInstance().getUID(customUserID));
				groupUserContent.put("customUserID", customUserID);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("JSONException error!  jsonObject=" + groupUserContent + " uid=" + IMUsersMgr.getInstance().getUID(customUserID) + " customUserID=" + customUserID);
				// If building the body fails, the step ends here without sending the team notice.
				break;
			}
			teamCmd.toTeamId = teamID;
			teamCmd.msgContent = groupUserContent.toString();
			teamCmd.msgType = isRemove ? IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved : IMTeamMsg.TeamMsgType.IMSDKGroupNewUser;
			teamCmd.checkTimeout();
			break;
		}
	}

	@Override
	public final void onDone() {
	}

	@Override
	public final void onFailed(String errorInfo) {
	}

}
