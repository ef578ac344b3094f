/*
 * Builds a password-change packet. Both passwords must pass IMParamJudge.isPasswordLegal, and each
 * is sent as its MD5 string under oldpsw and newpsw. The reply goes to Packet's own handling.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class ModifyPasswordRequest extends Packet
{

	public String oldPassword;
	public String newPassword;

	// 构造函数，初始化成员，设置命令号
	public ModifyPasswordRequest()
	{

		// 设置命令号
		this.commandType = CmdType.IM_CMD_USER_MODIFY_PASSWORD.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if (IMParamJudge.isPasswordLegal(this.oldPassword) == false)
		{
			// Logs the reason IMParamJudge recorded. The old password is checked first, so a
			// failure here stops before the new one is checked.
			DTLog.e(IMParamJudge.getLastError());
			return;
		}

		if (IMParamJudge.isPasswordLegal(this.newPassword) == false)
		{
			DTLog.e(IMParamJudge.getLastError());
			return;
		}

		// Only the hashed values go into sendJson, never the plain passwords.
		this.sendJson.put("oldpsw", DTTool.getMD5String(this.oldPassword));
		this.sendJson.put("newpsw", DTTool.getMD5String(this.newPassword));
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		super.onResponse(object);
	}
}
