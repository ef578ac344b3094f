/*
 * Builds a packet that identifies the user by custom user ID instead of UID. It checks the ID and
 * password, then sends the login flag as 1 or 0, the platform tag a, the ID, the password's MD5
 * string and the app key. Its reply and failure callbacks do nothing.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class PureLoginRequest extends Packet
{
	/**
	 * Sent as 1 when true and 0 when false.
	 */
	public boolean login;

	public String customUserId;

	//password发送时经过MD5处理
	public String password;

	/**
	 * Not checked before sending, unlike customUserId and password.
	 */
	public String appKey;//应用程序身份唯一性标识符

	//构造函数，初始化成员，设置命令号
	public PureLoginRequest()
	{

		//设置命令号
		this.commandType = CmdType.IM_CMD_USER_PURE.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检测成员变量
		if ((IMParamJudge.isCustomUserIDLegal(this.customUserId)) == false)
		{
			// An illegal ID leaves sendJson empty, and the password is then not checked.
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) , mCustomUserID=" + this.customUserId);
			return;
		}

		if (IMParamJudge.isPasswordLegal(this.password) == false)
		{
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		this.sendJson.put("login", this.login ? 1 : 0);
		this.sendJson.put("platform", "a");
		this.sendJson.put("cid", this.customUserId);
		this.sendJson.put("password", DTTool.getMD5String(this.password));
		this.sendJson.put("appkey", this.appKey);
	}

	/**
	 * The reply and failures are not handled here, and nothing is stored locally.
	 */
	@Override
	public final void onResponse(JSONObject object)
	{
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject)
	{
	
	}

	@Override
	public final void onTimeout()
	{
		
	}

	@Override
	public final void onCancel()
	{
	}

}
