/*
 * Maps a server push code to a new handler object and keeps one shared instance of itself as the
 * socket client. findPushCommand turns the int code into a CmdType and returns a new
 * PushLoginConflict, PushSystemMsg, UserMsgReceiver or TeamMsgReceiver. For code 0, an unknown
 * code or any other type, it logs and returns null.
 */
package am.imsdk.command;

import am.a.a.socket.PacketAdapter;
import am.a.a.socket.SocketClient;
import am.imsdk.command.request.PushLoginConflict;
import am.imsdk.command.im.PushSystemMsg;
import am.imsdk.command.im.TeamMsgReceiver;
import am.imsdk.command.im.UserMsgReceiver;
import am.imsdk.t.DTLog;

public final class CommandFactory extends SocketClient {

	@Override
	public final PacketAdapter findPushCommand(int cmdTypeValue) {

		// Code 0 is rejected before lookup, so it never reaches CmdType.fromValue.
		if (cmdTypeValue == 0) {
			DTLog.e("cmdTypeValue == 0");
			return null;
		}

		// A code with no matching CmdType comes back as null and is logged; the caller gets null.
		CmdType cmdType = CmdType.fromValue(cmdTypeValue);
		if (cmdType == null) {
			DTLog.e("cmdType == null");
			return null;
		}

		switch (cmdType) {
		case IM_PUSH_CMD_USER_LOGIN_CONFLICT:
			// 登录冲突
			return new PushLoginConflict();

		case IM_PUSH_CMD_IM_SYSTEM_MSG:
			// 收到系统消息
			return new PushSystemMsg();

		case IM_PUSH_CMD_IM_USER_MSG:
			// 收到好友消息
			return new UserMsgReceiver();

		case IM_PUSH_CMD_IM_TEAM_MSG:
			// 收到群消息
			return new TeamMsgReceiver();

		default:
			DTLog.e("cmdType=" + cmdType);
			return null;
		}
	}

	/**
	 * Double-checked creation: the outer test skips the lock once sInstance is set, and the inner
	 * test stops two racing threads from each creating an instance.
	 */
	public static SocketClient getInstance() {

		if (sInstance == null) {
			synchronized (CommandFactory.class) {
				if (sInstance == null) {
					sInstance = new CommandFactory();
				}
			}
		}

		return sInstance;
	}

	private CommandFactory() {

	}

}
