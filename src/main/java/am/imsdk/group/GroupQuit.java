/*
 * Takes the current user out of a group and then tells the team, in two steps. check decodes
 * groupID to a non-zero teamID. Step 1 sends RemoveTeamMemberCmd for the UID returned by
 * getOwnerUid, and step 2 sends an IMSDKGroupQuit team message once the removal is acknowledged.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command.im.SendTeamMsg;
import am.imsdk.command2.RemoveTeamMemberCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTTool;

import org.json.JSONObject;

public final class GroupQuit extends ActionBase {
	public String groupID = "";
	private long teamID;

    public GroupQuit() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if(!IMParamJudge.isGroupIDLegal(groupID)){
			doneWithIMSDKError();
			return;
		}
		// groupID is decoded to the numeric team ID used by both commands; only zero is rejected
		// here, while GroupEnter also rejects negatives.
		teamID = DTTool.getUnsecretLongValue(groupID);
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
			RemoveTeamMemberCmd rmmemberCmd = new RemoveTeamMemberCmd();
			rmmemberCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			rmmemberCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
			};
			rmmemberCmd.teamId = teamID;
			rmmemberCmd.uid = getOwnerUid();
			rmmemberCmd.checkTimeout();
			break;
		case 2:
			// The quit notice is sent only after the server confirms the removal, so a failed
			// removal sends no notice.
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
			sendMsgCmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupQuit;
			sendMsgCmd.toTeamId = teamID;
			sendMsgCmd.checkTimeout();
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
