/*
 * Refreshes one team's stored info and member list from the server. Step 1 sends a team-info
 * request and a member-list request together. The info reply keeps the single teaminfolist entry,
 * and the members reply fills memberUIDs. Step 2 requests the cid of members whose customUserID is
 * unknown and then calls done(). onDone() parses the kept info into the team's IMPrivateTeamInfo
 * and stores the member UIDs. It then saves the file, adds the team ID to the current user's teams
 * and posts a TeamUpdated notification. It stops early when no info was kept, when parsing fails
 * or when there are no members.
 */
package am.imsdk.team;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command2.GetTeamInfoCmd;
import am.imsdk.command2.GetTeamMembersCmd;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 更新团队信息 */
public final class TeamInfoTask extends ActionBase {

	/** 团队ID */
	public long teamID;

	/**
	 * The info handler sets infoFetched and the members handler sets membersFetched. Each handler
	 * checks the other's flag, so step 2 starts once both have arrived.
	 */
	private boolean infoFetched = false;
	private boolean membersFetched = false;
	/**
	 * The single entry of teaminfolist, kept for onDone(); it stays null when step 1 removed the
	 * team.
	 */
	private JSONObject teamInfoJson;
	/**
	 * Cleared at the start of the members reply, so a repeated reply replaces the list rather than
	 * appending to it.
	 */
	private ArrayList<Long> memberUIDs = new ArrayList<Long>();

	public TeamInfoTask() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		// 输入参数
		if(teamID <= 0){
			// A teamID of 0 or below ends the task with an SDK error.
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int step) {
		switch (step) {
		case 1:
			// 获取基本信息
			GetTeamInfoCmd getBasic = new GetTeamInfoCmd();
			getBasic.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
					DTLog.e("IMCmdTeamGetInfo onCommonFailed errorCode="
							+ commonErrorCode + " errorJsonObject="
							+ jsonObject);
				}
			};
			getBasic.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) throws JSONException {
					JSONArray jsonArray = jsonObject.getJSONArray("teaminfolist");
					// An empty list means the team no longer exists for this user; it is removed
					// locally and the task finishes, so one deleted team does not stall the list.
					if (jsonArray.length() == 0) {
						if (IMPrivateMyself.getInstance().removeTeam(teamID)) {
							IMPrivateMyself.getInstance().saveFile();
						}
						done();
						return;
					} else if (jsonArray.length() == 1) {
						// The reply for one requested ID must hold exactly one entry; two or more
						// entries go to the SDK error below.
						teamInfoJson = (JSONObject) jsonArray.get(0);
						if (teamInfoJson instanceof JSONObject == false) {
							doneWithIMSDKError();
							return;
						}
					} else {
						doneWithIMSDKError();
						return;
					}

					// A teamid of 0 in the reply counts as a server error, while a different
					// nonzero ID counts as an SDK error.
					long recvTeamID = teamInfoJson.getLong("teamid");
					if (recvTeamID == 0) {
						doneWithServerError();
						return;
					}
					if (recvTeamID != teamID) {
						doneWithIMSDKError();
						return;
					}
					infoFetched = true;
					if(membersFetched){
						nextStep();						
					}
				}
			};

			getBasic.addTeamID(teamID);
			getBasic.checkTimeout();

			// 获取成员ID列表
			GetTeamMembersCmd cmd2 = new GetTeamMembersCmd();
			cmd2.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
					DTLog.e("IMCmdTeamGetMembers onCommonFailed errorCode="
							+ commonErrorCode + " errorJsonObject="
							+ jsonObject);
				}
			};
			cmd2.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) throws JSONException {
					memberUIDs.clear();

					JSONArray jsonMemberIDs = jsonObject
							.getJSONArray("members");
					for (int i = 0; i < jsonMemberIDs.length(); i++) {
						long uid = jsonMemberIDs.getLong(i);
						// On a 0 UID the handler logs and returns at once, so membersFetched stays
						// false and entries read before the 0 remain in memberUIDs.
						if (uid == 0) {
							DTLog.e("uid == 0");
							return;
						}
						memberUIDs.add(uid);
					}
					
					// 执行下一步
					membersFetched = true;
					if(infoFetched){
						nextStep();						
					}
				}
			};

			cmd2.teamId = teamID;
			cmd2.checkTimeout();
			break;
		case 2:
			// An empty member list finishes without a user-info request; onDone() then parses the
			// info but stops before saving or notifying.
			if (memberUIDs.size() == 0) {
				done();
				DTLog.e("IMActionTeamUpdate mAryUIDs.size()=0  return done()");
				return;
			}

			UserInfoRequest cmd = new UserInfoRequest();
			boolean needsUpdate = false;

			for (Long uid : memberUIDs) {
				long uid2 = uid;
				// A 0 UID here is only logged and skipped, so the other members are still checked.
				if (uid2 == 0) {
					DTLog.e("uid == 0");
					continue;
				}
				String customUserID = IMUsersMgr.getInstance().getCustomUserID(
						uid2);
				if (customUserID.length() == 0) {
					needsUpdate = true;
					cmd.addUID(uid2);
				}
			}

			if (needsUpdate == false) {
				DTLog.d("IMActionTeamUpdate mAryUIDs already exist and done()");
				done();
				return;
			}

			cmd.addProperty("cid");
			cmd.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
					DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode="
							+ commonErrorCode + " errorJsonObject="
							+ jsonObject);
				}
			};
			cmd.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) {
					// The task ends after one cid reply; the members are not checked again.
					done();
				}
			};
			cmd.checkTimeout();
			break;
		}
	}

	@Override
	public final void onDone() {
		// A team removed in step 1 has no info to store.
		if (teamInfoJson == null) {
			return;
		}

		// The team's info object is looked up by teamID, and parseServerData then fills it from
		// the kept JSON.
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);

		DTLog.d("IMActionTeamUpdate onActionDone mJsonObjectTeamInfo="
				+ teamInfoJson + " \n mAryUIDs.size=" + memberUIDs.size());
		try {
			teamInfo.parseServerData(teamInfoJson);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("teamInfo.parseServerData , mJsonObjectTeamInfo="
					+ teamInfoJson);
			// A parse failure returns here, so the member list, the file and the notification are
			// all skipped.
			return;
		}

		if (memberUIDs.size() == 0) {
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}

		// 保存
		teamInfo.setUIDList(memberUIDs);

		// The team is saved before its ID is added to the current user's teams, and the
		// notification name carries the ID, e.g. TeamUpdated:42 for team 42.
		teamInfo.saveFile();
		IMPrivateMyself.getInstance().addTeamID(teamID);
		DTNotificationCenter.getInstance().postNotification("TeamUpdated:"
				+ teamID);
	}
}
