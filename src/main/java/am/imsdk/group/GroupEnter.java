/*
 * Loads a group's info and member list in two steps so the current user can enter it. Step 1 sends
 * the team-info and member requests together. The member reply fills memberUIDs and starts step 2,
 * which checks the team type if the info has already arrived. Step 2 then requests custom user IDs
 * for any members not yet cached. The groupInfoFetched and membersFetched flags join the two
 * paths, and onDone saves the member UIDs to the cached team.
 */
package am.imsdk.group;

import am.a.a.socket.Packet;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.command2.GetTeamInfoCmd;
import am.imsdk.command2.GetTeamMembersCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupEnter extends ActionBase {
	/**
	 * An encoded group ID; check turns it into teamID and rejects an illegal ID or a result of
	 * zero or below.
	 */
	public String groupID = "";
	/**
	 * Set by the team-info reply and read by the step 2 paths, so that whichever path finishes
	 * second is the one that calls done.
	 */
	private boolean groupInfoFetched = false;
	/**
	 * Set only in step 2, once every member's custom ID is either cached or has been fetched.
	 */
	private boolean membersFetched = false;
	private long teamID;
	/**
	 * Member UIDs from the latest member reply; the list is cleared before each fill.
	 */
	private ArrayList<Long> memberUIDs = new ArrayList<Long>();

    public GroupEnter() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if(!IMParamJudge.isGroupIDLegal(groupID)){
			doneWithIMSDKError();
			return;
		}
		teamID = DTTool.getUnsecretLongValue(groupID);
		if(teamID <= 0){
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
			// team info and members are fetched in parallel; the action ends once both are ready
			GetTeamInfoCmd cmd = new GetTeamInfoCmd();
			cmd.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			cmd.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) {
					// Whichever callback finishes last calls done, so completion never waits on a
					// fixed order.
					groupInfoFetched = true;
					if(membersFetched){
						done();
					}
				}
			};
			cmd.addTeamID(teamID);
			cmd.checkTimeout();

			GetTeamMembersCmd cmd2 = new GetTeamMembersCmd();
			cmd2.failureListener = new Packet.FailureListener() {
				@Override
				public void onCommonFailed(SendError errorCode,
						long commandKey, JSONObject response) {
					onRequestError(errorCode);
				}
			};
			cmd2.recvEndListener = new Packet.ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject response) throws JSONException {
					JSONArray jArr = response.getJSONArray("members");
					memberUIDs.clear();
					for(int i = 0; i < jArr.length(); i++){
						memberUIDs.add(jArr.getLong(i));
					}
					nextStep();
				}
			};
			cmd2.teamId = teamID;
			cmd2.checkTimeout();
			break;
		case 2:
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			// The type check runs only if the info reply came in before step 2; otherwise it is
			// skipped.
			if(groupInfoFetched){
				if(teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group){
					doneWithIMSDKError();
					break;
				}
			}
			// An empty member list needs no user lookup, so the members path is complete at once.
			if(memberUIDs.size() == 0){
				membersFetched = true;
				if(groupInfoFetched){
				    done();
				}
				break;
			}
			UserInfoRequest uinforeq = new UserInfoRequest();
			boolean needFetchUserIDList = false;
			// Only members whose custom ID is empty are added. For example, members 11 and 12 with
			// only 11 cached send a request for UID 12 alone.
			for(java.util.Iterator it = memberUIDs.iterator(); it.hasNext();){
				long memberUID = (Long)it.next();
				String memberCUID = IMUsersMgr.getInstance().getCustomUserID(memberUID);
				if(memberCUID.length() == 0){
					uinforeq.addUID(memberUID);
					needFetchUserIDList = true;
				}
			}
			if(!needFetchUserIDList){
				membersFetched = true;
				if(groupInfoFetched){
				    done();
				}
				break;
			}

			// Asks only for the cid property of the listed users.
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
					membersFetched = true;
					if(groupInfoFetched){
					    done();
					}
				}
			};
			uinforeq.checkTimeout();
			break;
		}
	}

	@Override
	public final void onDone() {
		// The member list is stored once every member's custom ID is known.
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		teamInfo.setUIDList(memberUIDs);
		teamInfo.saveFile();
	}

	@Override
	public final void onFailed(String errorInfo) {
	}
}
