/*
 * Outgoing team message request. Callers set the team id, type, content and whether to
 * push-notify. buildJson writes the type value, team id and content. When pushNotify is true it
 * also adds an "apnstext" naming the sender's custom user ID and the team's name from IMTeamsMgr.
 * Error replies are only logged.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendTeamMsg extends Packet {

	public long toTeamId;

	public TeamMsgType msgType;

	public String msgContent;

	public boolean pushNotify;

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void buildJson() throws JSONException {

		// A team id of 0 is logged and buildJson returns before any put, so the body gets no
		// msgtype, toteamid or msgcontent.
		if (toTeamId == 0) {
			DTLog.e("mToTeamID == 0");
			return;
		}

		// Null content is sent as "" so the msgcontent key is still written; JSONObject.put with
		// null would remove it.
		if (msgContent == null) {
			msgContent = "";
		}

		sendJson.put("msgtype", msgType.getValue());
		sendJson.put("toteamid", toTeamId);
		sendJson.put("msgcontent", msgContent);

		if (pushNotify) {

			// The push text uses the locally held team info for toTeamId to get the team name.
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(toTeamId);
			sendJson.put("apnstext", IMMyself.getCustomUserID() + " 在 " + teamInfo.mTeamName + " 群里发了一条消息");
		}
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {

		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	@Override
	public final void onTimeout() {

	}

	@Override
	public final void onCancel() {

	}

	/**
	 * Defaults are no team, Normal type, empty content and no push text; toTeamId must be set or
	 * buildJson writes nothing.
	 */
	public SendTeamMsg() {
		super();

		toTeamId = 0;
		msgType = TeamMsgType.Normal;
		msgContent = "";
		pushNotify = false;

		commandType = CmdType.IM_CMD_IM_SEND_TEAM_MSG.getValue();
	}
}
