/*
 * Request for the locations of users around a point. It carries the caller's coordinates and a
 * page index. buildJson writes them with a fixed level of 1 under the command type set in the
 * constructor. Server errors are only logged.
 */
package am.imsdk.command.around;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class AroundUserLocation extends Packet {

	/**
	 * Sent as "xpos"; with yPos it gives the point whose nearby users are asked for.
	 */
	public double xPos;

	public double yPos;

	// The page asked for: 0 for a refresh, then 1, 2, ... for the next pages.
	public int page;

	/**
	 * Always sent as 1.
	 */
	private int level = 1;

	private long reservedLong;

	/**
	 * commandType selects the server command; the body is filled later by buildJson.
	 */
	public AroundUserLocation() {
		super();
		commandType = CmdType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue();
	}

	@Override
	public final void buildJson() throws JSONException {
		sendJson.put("xpos", xPos);
		sendJson.put("ypos", yPos);
		sendJson.put("level", level);
		sendJson.put("page", page);
	}

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {

		DTLog.e("onRecvError, errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	@Override
	public final void onTimeout() {

	}

	@Override
	public final void onCancel() {

	}
}
