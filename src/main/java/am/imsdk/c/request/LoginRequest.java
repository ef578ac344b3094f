/*
 * Builds the login packet for a known UID. It checks the UID, the password and the custom user ID
 * stored in IMUsersMgr for that UID. It then sends them with the password's MD5 string and the app
 * key, plus the setup ID for auto login. Its reply and failure callbacks are empty.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRequest extends Packet
{
	
	public long uid;// 用户标识符
	public String password;// 密码
	public String appKey;// 应用程序身份唯一性标识符
	/**
	 * When true, setupId must be nonzero.
	 */
	public boolean autoLogin;// 是否是自动登录
	public long setupId;// 自动登录使用的SetupID

	// 构造函数，初始化成员，设置命令号
	public LoginRequest()
	{

		// 设置命令号
		this.commandType = CmdType.IM_CMD_USER_LOGIN.getValue();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		//检查UID
		if (this.uid == 0)
		{
			DTLog.e("mUID == 0");
			return;
		}

		//检查password
		if (IMParamJudge.isPasswordLegal(this.password) == false)
		{
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}
		
		//检查自定义用户ID
		String customUserID = IMUsersMgr.getInstance().getCustomUserID(this.uid);
		// The UID must already have a custom user ID recorded locally, such as one stored by
		// CustomUserIdToUidRequest; an empty one stops the build.
		if (customUserID.length() == 0)
		{
			DTLog.e("customUserID.length() == 0");
			return;
		}

		this.sendJson.put("platform", "a");
		this.sendJson.put("uid", Long.valueOf(this.uid));
		this.sendJson.put("cid", customUserID);
		this.sendJson.put("password", DTTool.getMD5String(this.password));
		// appKey is sent as set, with no check.
		this.sendJson.put("appkey", this.appKey);

		//自动登录，添加必要成员
		if (this.autoLogin)
		{
			//检测ID是否为0
			if (this.setupId == 0)
			{
				// With autoLogin set and a zero setupId, the method returns here. The fields put
				// above stay in sendJson, but auto and setupid are not added.
				DTLog.e("mSetupID == 0");
				return;
			}
			
			//添加数据
			this.sendJson.put("auto", (this.autoLogin ? 1 : 0));
			this.sendJson.put("setupid", this.setupId);
		}
	}

	/**
	 * The reply and failure callbacks do nothing, so this class changes no local state.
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
