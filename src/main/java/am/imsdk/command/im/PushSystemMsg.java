/*
 * Handles a pushed system message for the logged-in user. onResponse drops the push unless the
 * login status is Logined and the message's target UID equals the own UID. Otherwise it posts the
 * message text under "IMReceiveSystemText", then acknowledges it with a SystemMsgReceived carrying
 * the message id.
 */
package am.imsdk.command.im;

import am.a.a.socket.PacketAdapter;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.im.IMPrivateSystemMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class PushSystemMsg extends PacketAdapter {

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

		// A push that arrives while not logged in is ignored and not acknowledged.
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			return;
		}

		IMPrivateSystemMsg privateSystemMsg = new IMPrivateSystemMsg(recvJsonObject);
		// E.g. mToUID 1001 while the own UID is 1002: the mismatch is logged and the method
		// returns, so listeners are not told and no receipt is built.
		if (privateSystemMsg.mToUID != IMPrivateMyself.getInstance().getUID()) {
			DTLog.e("privateSystemMsg.mToUID != IMPrivateMyself.getInstance().getUID()," + "privateSystemMsg.mToUID=" + privateSystemMsg.mToUID + " IMPrivateMyself.getInstance().getUID()="
			        + IMPrivateMyself.getInstance().getUID());
			return;
		}

		DTNotificationCenter.getInstance().postNotification("IMReceiveSystemText", privateSystemMsg.mSystemMessage);

		// 返回消息接收
		SystemMsgReceived systemMsgReceived = new SystemMsgReceived();
		systemMsgReceived.systemMsgId = privateSystemMsg.mMsgID;
		systemMsgReceived.checkTimeout();
	}

	/**
	 * This command type is the system-message push code that CommandFactory maps to this class.
	 */
	public PushSystemMsg() {
		super();
		commandType = CmdType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue();
	}
}
