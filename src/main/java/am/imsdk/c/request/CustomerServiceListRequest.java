/*
 * Builds the request for the customer-service list, sending the app key and the caller's list
 * version as v; it has no reply handling of its own.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

public final class CustomerServiceListRequest extends Packet
{
	// 应用程序身份唯一性标识符
	public String appKey = "";
	/**
	 * Sent unchanged under key v; it defaults to 0 when not set.
	 */
	public long customerServiceVersion;

	// 构造函数，初始化成员，设置命令号
	public CustomerServiceListRequest() {

		// 设置命令号
		this.commandType = CmdType.IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST.getValue();
	}
	

	//=============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if ((this.appKey == null) || (this.appKey.length() == 0))
		{
			// appKey starts as "", so callers must set it or no fields are sent.
			DTLog.e("mAppKey == null || mAppKey.length() == 0");
			return;
		}

		this.sendJson.put("appkey", this.appKey);
		this.sendJson.put("v", this.customerServiceVersion);
	}

}
