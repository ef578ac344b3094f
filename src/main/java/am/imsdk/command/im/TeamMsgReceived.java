/*
 * Receipt for one team message, identified by its message id and team id. buildJson writes them as
 * "msgid" and "teamid".
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsgReceived extends Packet {

	public long msgId;

	public long teamId;

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void buildJson() throws JSONException {

		// The checks run in order and the first zero id ends buildJson with neither field put.
		// E.g. msgId 5 with teamId 0 puts nothing.
		if (msgId == 0) {
			DTLog.e("mMsgID == 0");
			return;
		}

		if (teamId == 0) {
			DTLog.e("mTeamID == 0");
			return;
		}

		sendJson.put("msgid", msgId);
		sendJson.put("teamid", teamId);
	}

	public TeamMsgReceived() {
		super();

		commandType = CmdType.IM_CMD_IM_TEAM_MSG_RECEIVED.getValue();
	}
}
