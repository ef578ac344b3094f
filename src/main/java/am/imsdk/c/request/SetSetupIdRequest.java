/*
 * Sends the given setup ID under setupid with no check, so a zero value is sent as it is;
 * SetupIdRequest fills in this value and sends the packet.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;

import org.json.JSONException;

public final class SetSetupIdRequest extends Packet
{
	public long setupId;

	// 构造函数，初始化命令号
	public SetSetupIdRequest()
	{
		// 设置命令号
		this.commandType = CmdType.IM_CMD_USER_SET_SETUP_ID.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException {
		//添加数据
		this.sendJson.put("setupid", this.setupId);
	}
}
