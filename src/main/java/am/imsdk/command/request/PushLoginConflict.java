package am.imsdk.command.request;

import am.a.a.socket.PacketAdapter;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONObject;

/**
 * Handles the server's push that this user has logged in elsewhere. The "LoginConflict" observer
 * (IMMyselfFacade) drops the session and reports the disconnect.
 */
public final class PushLoginConflict extends PacketAdapter {

	@Override
	public final void onResponse(JSONObject recvJsonObject) {
		DTLog.d("LoginConflict push:" + recvJsonObject);
		// The push body is only logged; observers get the fixed text "Login Conflict".
		DTNotificationCenter.getInstance().postNotification("LoginConflict", "Login Conflict");
	}

	public PushLoginConflict() {
		super();
		// The command type ties this handler to the server's login-conflict push.
		commandType = CmdType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue();
	}
}
