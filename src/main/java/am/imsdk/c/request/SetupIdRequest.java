/*
 * Requests a setup ID from the server. The first nonzero one received is stored in IMAppSettings,
 * saved, and then reported back through a SetSetupIdRequest.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetupIdRequest extends Packet
{
	// 构造函数，初始化命令号
	public SetupIdRequest()
	{
		// 设置命令号为获取SetupID
		this.commandType = CmdType.IM_CMD_USER_GET_SETUP_ID.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson()
	{
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		//获取SetupID
		long setupID = object.getLong("setupid");
		// A zero setup ID is rejected before any state changes.
		if (setupID == 0)
		{
			DTLog.e("setupID == 0");
			return;
		}

		//检查是否已经更新过
		if (IMAppSettings.getInstance().mSetupID != 0)
		{
			// An ID stored earlier is kept, so later replies neither overwrite it nor trigger
			// another SetSetupIdRequest.
			return;
		}

		//更新数据
		IMAppSettings.getInstance().mSetupID = setupID;

		//更新文件
		IMAppSettings.getInstance().saveFile();

		// The ID is saved before the follow-up packet, so it persists even if that packet gets no
		// answer; checkTimeout below dispatches the new request.
		if (IMAppSettings.getInstance().mSetupID == 0)
		{
			DTLog.e("IMAppSettings.getInstance().mSetupID == 0");
			return;
		}

		//发送请求
		SetSetupIdRequest setSetupIdRequest = new SetSetupIdRequest();

		//添加参数
		setSetupIdRequest.setupId = IMAppSettings.getInstance().mSetupID;

		//发送数据包
		setSetupIdRequest.checkTimeout();
	}
}
