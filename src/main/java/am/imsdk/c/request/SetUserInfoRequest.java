/*
 * Uploads the user's base info and extended info, each Base64-encoded and each optional, with at
 * least one of them required. On a reply it copies the values into IMPrivateMyself and saves it.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetUserInfoRequest extends Packet
{
	/**
	 * A null field is neither sent nor applied locally.
	 */
	public String baseInfo;
	public String exInfo;

	public SetUserInfoRequest()
	{
		this.commandType = CmdType.IM_CMD_USER_SET_INFO.getValue();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if (this.exInfo == null && this.baseInfo == null)
		{
			// With both fields null, nothing is put into sendJson.
			DTLog.e("mCustomUserInfo == null && mBaseInfo == null");
			return;
		}

		//编码
		if (this.baseInfo != null)
		{
			this.sendJson.put("baseinfo", DTTool.getBase64EncodedString(this.baseInfo));
		}
		if (this.exInfo != null)
		{
			this.sendJson.put("exinfo", DTTool.getBase64EncodedString(this.exInfo));
		}
	}

	/**
	 * Comparing the current UID with the sender UID stops a reply that arrives after a different
	 * user signed in from overwriting that user's profile.
	 */
	@Override
	public final void onResponse(JSONObject object)
	{
		//当前UID不一致则不处理
		if(IMPrivateMyself.getInstance().getUID() != this.getSenderUid())
		{
			return;
		}
		
		//更新信息
		if(this.baseInfo != null)
		{
			// baseInfo goes through setBaseInfo, while exInfo is assigned directly to mExInfo.
			IMPrivateMyself.getInstance().setBaseInfo(this.baseInfo);		
		}

		if (this.exInfo != null)
		{
			IMPrivateMyself.getInstance().mExInfo = this.exInfo;
		}
		
		//更新文件信息
		IMPrivateMyself.getInstance().saveFile();
	}

	/**
	 * Errors are only logged and local info stays unchanged; timeout and cancel do nothing.
	 */
	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject)
	{
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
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
