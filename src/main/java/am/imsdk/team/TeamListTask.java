/*
 * Loads the current user's team IDs from the server and refreshes each team. Step 1 fetches the ID
 * list and rejects zeros and duplicates. Step 2 starts one TeamInfoTask per ID at once and
 * advances when the last of them reports done. Step 3 calls nextStep() directly, and onDone()
 * saves the current user's record, which holds the team IDs. deleteTeam sends a DeleteTeamCmd and
 * keeps it in pendingDeleteCmds until its reply arrives.
 */
package am.imsdk.team;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command2.DeleteTeamCmd;
import am.imsdk.command2.GetAllTeamsCmd;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamListTask extends ActionBase {

	/**
	 * Team IDs in the order of the server reply, with no duplicates and no zeros.
	 */
	private ArrayList<Long> teamIDs = new ArrayList<Long>();
	/**
	 * IDs whose TeamInfoTask has not yet reported done; step 2 advances when this becomes empty.
	 */
	private ArrayList<Long> updatingTeamIDs = new ArrayList<Long>();
	/**
	 * Holds each delete command until its success reply removes it.
	 */
	private ArrayList<DeleteTeamCmd> pendingDeleteCmds = new ArrayList<DeleteTeamCmd>();

	public TeamListTask() {
		stepCount = 3;
	}

	@Override
	public final void check() {
		// Both lists are cleared at every check, so earlier contents cannot reach the step 1
		// duplicate test or the step 2 guard.
		teamIDs.clear();
		updatingTeamIDs.clear();
		
		if(IMPrivateMyself.getInstance().isLogined() == false){
			doneWithIMSDKError();
			return;
		}
			
	
		// 获取UID
		if(IMPrivateMyself.getInstance().getUID() == 0){
			// A UID of 0 would be sent as the command's uid in step 1, so the task ends here
			// instead.
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onDone() {
		// 存储teamIDs
		IMPrivateMyself.getInstance().saveFile();
	}

	@Override
	public final void onStep(int step) {
		switch (step) {
		case 1:
			// 获取自己的teamIDs
			final GetAllTeamsCmd cmd = new GetAllTeamsCmd();
			cmd.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
					DTLog.e("IMCmdTeamGetAll onCommonFailed errorCode="
							+ commonErrorCode + " errorJsonObject="
							+ jsonObject);
				}
			};
			cmd.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) throws JSONException {
					// If the logged-in UID no longer matches the task's owner, the reply is
					// dropped without parsing or advancing.
					if(getOwnerUid() != IMPrivateMyself.getInstance().getUID()){
						return;
					}
					DTLog.d("IMCmdTeamGetAll onRecvEnd jsonObject=" + jsonObject);
					JSONArray jsonTeamIDs = jsonObject
							.getJSONArray("teamidlist");
					for (int i = 0; i < jsonTeamIDs.length(); i++) {
						long teamID = jsonTeamIDs.getLong(i);
						if (teamID == 0) {
							doneWithServerError();
							DTLog.e("teamID == 0");
							return;
						}
						// A repeated ID is a server error; for example, [3, 8, 3] fails on its
						// third entry.
						if (teamIDs.contains(teamID)) {
							doneWithServerError();
							DTLog.e("mAryTeamIDs.contains(Long.valueOf(teamID))");
							return;
						}

						teamIDs.add(teamID);
					}
					// 继续后续任务
					nextStep();
				}
			};

			cmd.uid = IMPrivateMyself.getInstance().getUID();
			cmd.checkTimeout();
			break;
		case 2:
			// 更新团队基本信息
			if (teamIDs.size() == 0) {
				nextStep();
				return;
			}
			// A non-empty list means step 2 already started teams that have not all finished, so
			// the task ends with an SDK error.
			if (updatingTeamIDs.size() != 0) {
				this.doneWithIMSDKError();
				return;
			}

			// All IDs are recorded before any TeamInfoTask starts, so a task that finishes at once
			// cannot empty the list and call nextStep() while the other teams remain.
			updatingTeamIDs.addAll(teamIDs);
			for (long teamID : teamIDs) {
				final TeamInfoTask info = new TeamInfoTask();
				info.failedListener = new FailedListener() {
					@Override
					public final void onActionFailed(String error) {
						// A failure in any one team fails the whole list task.
						fail(error);
						DTLog.e("IMActionTeamUpdate onActionFailed error="
								+ error);
					}
				};
				info.doneEndListener = new DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						// Long.valueOf makes this remove(Object) rather than remove(int index).
						// Example: with [3, 8], finishing team 3 leaves [8], and finishing 8
						// empties the list and starts step 3. An ID that is not in the list ends
						// the task with an SDK error.
						if (updatingTeamIDs.remove(Long.valueOf(info.teamID)) == false) {
							doneWithIMSDKError();
						} else {
							DTLog.d("IMActionTeamUpdate onActionDoneEnd mAryUpdatingTeamIDs="
									+ updatingTeamIDs.size());
							if (updatingTeamIDs.size() == 0) {
								nextStep();
							}
						}
					}
				};
				info.teamID = teamID;
				info.start();
			}
			break;
		case 3:
			nextStep();
			break;
		}
	}

	/**
	 * Sends a delete command for a team and tracks it in pendingDeleteCmds until the server
	 * replies; IDs of 0 or less are skipped.
	 */
	private void deleteTeam(long teamID) {
		// IDs of 0 or below are logged and no command is created.
		if (teamID <= 0) {
			DTLog.e("teamID <= 0");
			return;
		}
		final DeleteTeamCmd cmd = new DeleteTeamCmd();
		pendingDeleteCmds.add(cmd);
		cmd.teamId = teamID;
		cmd.failureListener = new FailureListener() {
			@Override
			public final void onCommonFailed(SendError error, long commonErrorCode,
					JSONObject jsonObject) {
				// On failure the code and JSON go to onRequestErrorWithCode, and the command stays
				// in pendingDeleteCmds.
				onRequestErrorWithCode(error, commonErrorCode, jsonObject);
			}
		};
		cmd.recvEndListener = new ReceiveListener() {
			@Override
			public final void onRecvEnd(JSONObject jsonObject) {
				pendingDeleteCmds.remove(cmd);
			}
		};
		cmd.checkTimeout();
	}
}
