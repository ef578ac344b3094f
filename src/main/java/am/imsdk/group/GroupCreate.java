/*
 * Creates a group on the server as a one-step action kept in a static singleton. A caller makes it
 * with createInstance, fetches it with getInstance and sets groupName. check rejects an illegal
 * name before step 1 sends a CreateTeamCmd of type Group. The reply's team ID is checked against
 * the cached team and group info, and a TeamUpdated notification is posted. onDone and onFailed
 * both clear the singleton.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command2.CreateTeamCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.group.IMGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupCreate extends ActionBase{
	/**
	 * Holds the one pending create action; it is null before createInstance and after the action
	 * finishes or fails.
	 */
	private static GroupCreate sSingleton = null;

	private GroupCreate(){
		stepCount = 1;
	}

	/**
	 * Filled from the server reply in step 1, so it holds a real ID only after that reply arrives.
	 */
	public long teamID;
	public String groupName = "";

	@Override
	public final void check() {
		if(!IMParamJudge.isGroupNameLegal(groupName)){
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int inStep) {
		switch(inStep){
        case 1:
        	CreateTeamCmd createGroupCmd = new CreateTeamCmd();
        	createGroupCmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					// A receive error with command key 5 is only logged; the generic error handler
					// below still runs for every failure.
					if(errorCode == SendError.RecvError && commandKey == 5){
						DTLog.e("errorCode == 5");
					}
					onRequestErrorWithCode(errorCode, commandKey, response);
				}
        	};
        	createGroupCmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) throws JSONException {
					// getLong throws JSONException when the reply has no teamid, so none of the
					// checks below run in that case.
					teamID = response.getLong("teamid");
					if(!IMParamJudge.isTeamIDLegal(teamID)){
						doneWithServerError();
						return;
					}
					// The checks read the cached team from IMTeamsMgr, not fields of the reply.
					IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
					// A team that is missing its type, members or owner fails the action.
					if(teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group){
						DTLog.e("teamInfo.mTeamType != TeamType.Group");
						doneWithIMSDKError();
						return;
					}
					if(teamInfo.getUIDList().size() == 0){
						DTLog.e("teamInfo.getUIDList().size() == 0");
						doneWithIMSDKError();
						return;
					}
					if(teamInfo.getUID() == 0){
						DTLog.e("teamInfo.getUID() == 0");
						doneWithIMSDKError();
						return;
					}
					// TeamUpdated is posted before the group-info checks, so listeners may see it
					// even if the action then fails.
					DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.mTeamID);
					// Group info is looked up separately from the team info, and it must exist
					// with at least one member before done is called.
					IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
					if(groupInfo == null){
						DTLog.e("groupInfo == null");
						doneWithIMSDKError();
						return;
					}
					if(groupInfo.getMemberList().size() == 0){
						DTLog.e("groupInfo.getMemberList().size() == 0");
						doneWithIMSDKError();
						return;
					}
					done();
				}
        	};
        	// The command gets type Group and the validated name, and checkTimeout is called last,
        	// after both listeners and fields are set.
        	createGroupCmd.teamType = IMPrivateTeamInfo.TeamType.Group;
        	createGroupCmd.teamName = groupName;
        	createGroupCmd.checkTimeout();
        	break;
		}
	}

	@Override
	public final void onDone() {
		// The singleton is cleared on both done and failure so createInstance can build a new
		// action afterwards.
		sSingleton = null;
		super.onDone();
	}

	@Override
	public final void onFailed(String errorInfo) {
		sSingleton = null;
		super.onFailed(errorInfo);
	}

	static public GroupCreate getInstance(){
		return sSingleton;
	}

	static public void createInstance(){
		// An existing action is kept, and the call is logged and ignored rather than replaced.
		if(sSingleton != null){
			DTLog.e("sSingleton != null");
			return;
		}
		synchronized(GroupCreate.class){
			sSingleton = new GroupCreate();
		}
	}
}
