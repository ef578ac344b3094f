/*
 * Receipt for one user message, identified by its message id and the sender's uid. buildJson
 * writes them as "msgid" and "uid". Server errors are only logged.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMsgReceived extends Packet {

	public long msgId;

	public long fromUid;

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void buildJson() throws JSONException {

		// Both ids must be non-zero. With msgId 7 and fromUid 0 the second check logs and returns,
		// and no key is put, since the puts come only after both checks.
		if (msgId == 0) {
			DTLog.e("mMsgID == 0");
			return;
		}

		if (fromUid == 0) {
			DTLog.e("mFromUID == 0");
			return;
		}

		sendJson.put("msgid", msgId);
		// The sender's id goes out under the key "uid", not "fromuid".
		sendJson.put("uid", fromUid);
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

	public UserMsgReceived() {
		super();

		commandType = CmdType.IM_CMD_IM_USER_MSG_RECEIVED.getValue();
	}
}
