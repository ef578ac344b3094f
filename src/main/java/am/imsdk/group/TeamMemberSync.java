/*
 * Refreshes a group's member list from the server in two steps. Step 1 fetches the member UIDs
 * into memberUIDs, and step 2 requests custom user IDs for members not yet cached. onDone replaces
 * the cached team info with the new UID list, saves it and posts GroupMemberUpdated:<teamID>.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command2.GetTeamMembersCmd;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMemberSync extends ActionBase {
	public String groupID;
	private long teamID;
	/**
	 * Holds Long UIDs from the latest member reply; the list is cleared before each fill.
	 */
	private ArrayList memberUIDs = new ArrayList();

    public TeamMemberSync() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if(!IMParamJudge.isGroupIDLegal(groupID)){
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
			GetTeamMembersCmd cmd = new GetTeamMembersCmd();
			cmd.teamId = teamID;
			cmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			cmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) throws JSONException {
					JSONArray jArr = response.getJSONArray("members");
					// Clearing first makes a repeated reply replace the list instead of appending
					// to it.
					memberUIDs.clear();
					for(int i = 0; i < jArr.length(); i++){
						long memberID = jArr.getLong(i);
						// A zero UID stops the callback without calling nextStep, so the members
						// read so far stay in the list and step 2 does not start.
						if(memberID == 0){
							DTLog.e("uid == 0");
							return;
						}
						memberUIDs.add(memberID);
					}
					nextStep();
				}
			};
			cmd.checkTimeout();
			break;
		case 2:
			// request the custom user IDs that are not cached yet
			boolean needFetchUserIDList = false;
			UserInfoRequest uinforeq = new UserInfoRequest();
			for(java.util.Iterator it = this.memberUIDs.iterator(); it.hasNext();){
				long memberUID = (Long)it.next();
				String memberCUID = IMUsersMgr.getInstance().getCustomUserID(memberUID);
				// For example, members 11, 12 and 13 with only 12 cached request UIDs 11 and 13;
				// when all are cached, the request is skipped.
				if(memberCUID.length() <= 0){
					uinforeq.addUID(memberUID);
					needFetchUserIDList = true;
				}
			}
			if(!needFetchUserIDList){
				nextStep();
				break;
			}

			uinforeq.addProperty("cid");
			uinforeq.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			uinforeq.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					nextStep();
				}
			};
			uinforeq.checkTimeout();
			break;
		}
	}

	@Override
	public final void onDone() {
		IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		// The cached team info is cleared before the new UID list is set and saved, and the
		// notification is posted only after the save.
		info.clear();
		info.setUIDList(memberUIDs);
		info.saveFile();
		DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated:" + teamID);
	}

	@Override
	public final void onFailed(String errorInfo) {
	}

}
