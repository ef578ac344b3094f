/*
 * Changes a group's name or extra info and then tells the team, in two steps. check decodes
 * groupID to teamID and needs at least one of teamName and extraInfo to be non-null. Step 1
 * compares them with the cached team and sends SetTeamInfoCmd only if something differs. Step 2
 * sends an IMSDKGroupInfoUpdate team message after the server accepts the change.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command.im.SendTeamMsg;
import am.imsdk.command2.SetTeamInfoCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTTool;

import org.json.JSONObject;

public final class GroupInfoUpdate extends ActionBase {
	public String groupID;
	/**
	 * A null field means that value is left unchanged; check requires at least one of the two to
	 * be non-null.
	 */
	public String teamName;
	public String extraInfo;
	private long teamID;

    public GroupInfoUpdate() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if(!IMParamJudge.isGroupIDLegal(groupID)){
			// An illegal group ID fails with the validator's own message, unlike the other checks
			// here, which use the generic IMSDK error.
			fail(IMParamJudge.getLastError());
			return;
		}
		if(teamName == null && extraInfo == null){
			doneWithIMSDKError();
			return;
		}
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
			boolean needUpdateInfo = false;
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			// Example: a cached name "A" with teamName "A" is no change, but extraInfo "x" against
			// a cached "y" is, so the update is still sent.
			if(teamName != null && !teamName.equals(teamInfo.mTeamName)){
				needUpdateInfo = true;
			}else if(extraInfo != null && !extraInfo.equals(teamInfo.mExInfo)){
				needUpdateInfo = true;
			}
			if(!needUpdateInfo){
				fail("nothing to commit");
				break;
			}
	    	SetTeamInfoCmd setTeamCmd = new SetTeamInfoCmd();
	    	setTeamCmd.teamId = teamID;
	    	// Both fields are passed as given, so a null one reaches the command as null.
	    	setTeamCmd.teamName = teamName;
	    	setTeamCmd.exInfo = extraInfo;
	    	setTeamCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
	    	setTeamCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
			};
	    	setTeamCmd.checkTimeout();
	    	break;
		case 2:
			SendTeamMsg groupUpdateCmd = new SendTeamMsg();
			groupUpdateCmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate;
			groupUpdateCmd.toTeamId = teamID;
			groupUpdateCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			groupUpdateCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
			};
			groupUpdateCmd.checkTimeout();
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
