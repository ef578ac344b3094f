/*
 * Receipt sent back after a system message push is delivered. PushSystemMsg sets systemMsgId to
 * the received message id, and buildJson writes it as "systemmsgid". Error replies are only
 * logged.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMsgReceived extends Packet {

	public long systemMsgId;

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void buildJson() throws JSONException {

		// Unlike the user and team receipts, an id of 0 is not checked and is written as is.
		sendJson.put("systemmsgid", systemMsgId);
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

	public SystemMsgReceived() {
		super();

		commandType = CmdType.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getValue();
	}
}
