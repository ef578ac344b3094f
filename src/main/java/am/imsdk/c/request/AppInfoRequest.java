/*
 * Sends the app key to fetch app information and copies the kefu UID from the reply into
 * IMAppSettings.mCustomerServiceUID, saving the settings file afterwards.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoRequest extends Packet
{
	// 构造函数，初始化命令号
	public AppInfoRequest()
	{
		// 设置命令号为获取应用程序信息
		this.commandType = CmdType.IM_CMD_USER_GET_APP_INFO.getValue();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		// 检查参数合法性
		if (IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()) == false)
		{
			// An illegal key is only logged, and sendJson is left without an appkey field.
			DTLog.e("!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()) ,IMMyself.getAppKey()=" + IMMyself.getAppKey());
			return;
		}

		this.sendJson.put("appkey", IMMyself.getAppKey());
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		// 获取客服ID
		if (object.has("kefu") == false)
		{
			// A reply without kefu clears any stored customer-service UID to 0 and writes that to
			// the settings file.
			IMAppSettings.getInstance().mCustomerServiceUID = 0;

			// 更新配置文件信息
			IMAppSettings.getInstance().saveFile();

			return;
		}

		long uid = object.getLong("kefu");
		// A kefu of 0 is only logged; the stored UID and the settings file stay as they were.
		if (uid == 0)
		{
			DTLog.e("uid == 0");

			return;
		}

		IMAppSettings.getInstance().mCustomerServiceUID = uid;

		// 更新配置文件信息
		IMAppSettings.getInstance().saveFile();
	}
}
