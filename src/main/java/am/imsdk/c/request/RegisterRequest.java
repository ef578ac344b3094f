/*
 * Builds a registration packet with the platform tag a and the app key. It also adds a custom user
 * ID and the password's MD5 string when they are given. The custom ID may be null or empty, and
 * then cid is left out.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;

public final class RegisterRequest extends Packet
{
	public String customUserId;

	//password发送时经过MD5处理
	public String password;

	public String appKey;// 应用程序身份唯一性标识符

	//构造函数，初始化成员，设置命令号
	public RegisterRequest()
	{
		//设置命令号
		this.commandType = CmdType.IM_CMD_USER_REGISTER.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性，自定义用户ID可以为空
		if (IMParamJudge.isCustomUserIDLegal(this.customUserId) == false && this.customUserId != null && this.customUserId.length() != 0)
		{
			// Only a non-empty ID that fails the legality check is rejected; null or "" passes
			// through, and cid is simply omitted.
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) && mCustomUserID != null && mCustomUserID.length() != 0");
			return;
		}

		// The password must pass isPasswordLegal; the later non-empty test decides whether the
		// hash is added.
		if (IMParamJudge.isPasswordLegal(this.password) == false)
		{
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		this.sendJson.put("platform", "a");
		if (this.customUserId != null && this.customUserId.length() != 0)
		{
			this.sendJson.put("cid", this.customUserId);
		}
		if (this.password != null && this.password.length() != 0)
		{
			this.sendJson.put("password", DTTool.getMD5String(this.password));
		}

		// appKey is sent as set, with no check.
		this.sendJson.put("appkey", this.appKey);
	}
}
