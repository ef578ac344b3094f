/*
 * Maps custom user IDs to server UIDs. Callers add IDs, buildJson sends them with the app key as
 * cidlist, and onResponse pairs the returned uidlist with the added IDs by position. Each pair is
 * stored in IMCustomerServiceMgr or IMUsersMgr, and that manager is saved after every entry.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomUserIdToUidRequest extends Packet
{
	/**
	 * Holds the String custom IDs in the order they were added; this order must match the order of
	 * the server's uidlist.
	 */
	private ArrayList customUserIdList;

	// 构造函数，初始化成员，设置命令号
	public CustomUserIdToUidRequest()
	{
		//初始化成员
		this.customUserIdList = new ArrayList();

		//设置命令号
		this.commandType = CmdType.IM_CMD_USER_GET_UID.getValue();
	}

	/**
	 * Duplicates are kept, so the same ID is sent twice and takes two slots in the reply.
	 */
	public final void addCustomUserId(String customUserId)
	{
		//添加数据，不检查重复
		this.customUserIdList.add(customUserId);
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if (customUserIdList.size() == 0)
		{
			// With no IDs, nothing is put into sendJson.
			DTLog.e("mCustomUserIDsList.size() == 0");
			return;
		}

		//添加数据
		this.sendJson.put("appkey", IMMyself.getAppKey());
		this.sendJson.put("cidlist", new JSONArray(this.customUserIdList));
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		//获取UID列表
		JSONArray jsonArray = object.getJSONArray("uidlist");
		// Pairing is by position, so a reply of a different length is ignored as a whole and
		// nothing is stored.
		if (jsonArray.length() != this.customUserIdList.size())
		{
			DTLog.e("jsonArray.length() != mCustomUserIDsList.size()");
			return;
		}

		//遍历列表
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			//获取UID
			long uid = 0;
			// A bad or zero entry stops the loop; pairs already stored for earlier indexes stay
			// saved.
			try
			{
				uid = jsonArray.getLong(i);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DTLog.e("jsonArray.getLong error! jsonArray=" + jsonArray);
				return;
			}
			if (uid == 0)
			{
				DTLog.e("uid == 0");
				return;
			}

			//获取自定义用户ID
			String customUserID = (String)customUserIdList.get(i);
			if ((customUserID instanceof String) == false)
			{
				DTLog.e("!(customUserID instanceof String)");
				return;
			}

			//判断自定义用户ID是否合法
			if (customUserID.length() == 0)
			{
				DTLog.e("customUserID.length() == 0");
				return;
			}

			DTLog.d("uid:" + uid);

			// CS 用户检查
			if ((uid & 0x0f) == 6)
			{
				// A UID whose low four bits equal 6 is filed with the customer-service manager
				// instead of the user manager. For example, 22 is binary 10110, and 22 & 0x0f = 6.
				DTLog.e("(uid & 0x000f) == 6 , uid=" + uid);
				IMCustomerServiceMgr.getInstance().set(customUserID, uid);
				//直接保存
				IMCustomerServiceMgr.getInstance().saveFile();
			}
			else
			{
				//保存UID与自定义用户ID的对应关系
				IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);

				//保存
				IMUsersMgr.getInstance().saveFile();
			}
		}
	}

	/**
	 * The failure callbacks only log; no mapping is stored.
	 */
	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject)
	{
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	@Override
	public final void onTimeout()
	{
		DTLog.e("onSendFailed");
	}

	@Override
	public final void onCancel()
	{
		DTLog.e("onNoRecv");
	}
}
