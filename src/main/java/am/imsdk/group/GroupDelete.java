/*
 * Deletes a group in two steps. check requires a positive teamID and loaded group info. Step 1
 * sends an IMSDKGroupDeleted notice to the team, and step 2 sends a DeleteTeamCmd for the same ID.
 * When the cached member list holds only the current user, step 1 skips the notice and goes
 * straight to step 2. An empty list, or a sole member who is someone else, ends the action with an
 * IMSDK error.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command.im.SendTeamMsg;
import am.imsdk.command2.DeleteTeamCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMTeamsMgr;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;

import org.json.JSONObject;

public final class GroupDelete extends ActionBase{
	/**
	 * Must be set to a positive team ID before the action runs; check rejects zero and negatives.
	 */
	public long teamID;

	public GroupDelete(){
		stepCount = 2;
	}

	@Override
	public final void check() {
		if(teamID <= 0){
			doneWithIMSDKError();
			return;
		}
		if(!IMPrivateMyself.getInstance().getGroupInfoInited()){
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int inStep) {
		switch(inStep){
		case 1:
			// The member list comes from the local cache, which check requires to be initialised.
			IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
			if(groupInfo.getMemberList().size() <= 0){
				doneWithIMSDKError();
				break;
			}
			// only the current user is left, so there is nobody to notify
			if(groupInfo.getMemberList().size() == 1){
				// The list holds custom user IDs as strings, which are compared here with the
				// signed-in user's ID.
				String lastUserID = (String)groupInfo.getMemberList().get(0);
				if(!IMParamJudge.isCustomUserIDLegal(lastUserID)){
					doneWithIMSDKError();
					break;
				}
				if(!lastUserID.equals(IMMyself.getCustomUserID())){
					doneWithIMSDKError();
					break;
				}
				nextStep();
				break;
			}
			// With two or more members, the notice goes out first, and step 2 starts only after
			// the server acknowledges it, so the delete command has not yet been sent when the
			// team is notified.
			SendTeamMsg sendMsgCmd = new SendTeamMsg();
			sendMsgCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			sendMsgCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
			};
			sendMsgCmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupDeleted;
			sendMsgCmd.toTeamId = teamID;
			sendMsgCmd.checkTimeout();
			break;
		case 2:
			DeleteTeamCmd deleteCmd = new DeleteTeamCmd();
            deleteCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
            };
            deleteCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
            };
            deleteCmd.teamId = teamID;
            deleteCmd.checkTimeout();
			break;
		}
	}
}
