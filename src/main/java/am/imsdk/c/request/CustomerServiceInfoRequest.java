/*
 * Fetches customer-service details for a set of UIDs and applies the reply to
 * IMCustomerServiceMgr. Callers must set appKey and add UIDs before buildJson. onResponse walks
 * cslist: it removes locally known entries whose enable is 0 and passes every other entry to the
 * manager's getCSInfo(JSONObject).
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerServiceInfoRequest extends Packet
{
	// 应用程序身份唯一性标识符
	public String appKey;
	/**
	 * Holds UIDs as Long; addUID keeps the list free of duplicates.
	 */
	private ArrayList uidList;

	// 构造函数，初始化成员，设置命令号
	public CustomerServiceInfoRequest() {
		//初始化成员
		this.uidList = new ArrayList();

		// 设置命令号
		this.commandType = CmdType.IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO.getValue();
	}

	/**
	 * Uses a linear scan, so adding n UIDs costs O(n^2) comparisons; a repeat is silently ignored.
	 */
	public final void addUID(long uid)
	{
		//检查uid是否重复添加
		for(Iterator localIterator = this.uidList.iterator(); localIterator.hasNext();)
		{
			long uidTmp = ((Long)localIterator.next()).longValue();
			if (uidTmp == uid)
			{
				//检测到重复添加
				return;
			}
		}		
		
		this.uidList.add(Long.valueOf(uid));
	}

	//=============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if ((this.appKey == null) || (this.appKey.length() == 0))
		{
			// A missing or empty appKey, or an empty UID list, leaves sendJson without fields.
			DTLog.e("mAppKey == null || mAppKey.length() == 0");
			return;
		}
		
		if ((this.uidList == null) || (this.uidList.size() == 0))
		{
			DTLog.e("mUIDsList == null || mUIDsList.size() == 0");
			return;
		}

		// The key here is spelled appKey, unlike the appkey used by the other requests.
		this.sendJson.put("appKey", this.appKey);
		this.sendJson.put("uidlist", new JSONArray(this.uidList));
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		JSONArray cslist = object.getJSONArray("cslist");
		for (int i = 0; i < cslist.length(); ++i)
		{
			// 获取客服信息
			JSONObject jsonObject = cslist.getJSONObject(i);

			// An entry with enable equal to 0 is removed from local storage. The manager file is
			// saved first, then the removed entry's own file.
			if(jsonObject.getLong("enable") == 0)
			{
				// 获得客服UID
				long csUID = jsonObject.getLong("uid");
				if (csUID == 0)
				{
					// A zero uid stops the loop, so later entries in cslist are not handled.
					DTLog.e("uid == 0");
					return;
				}

				//如果不存在则不处理
				IMPrivateCSInfo csInfo = IMCustomerServiceMgr.getInstance().getCSInfo(csUID);
				if (csInfo == null)
				{
					// A disabled UID that is not held locally needs no removal.
					continue;
				}
				
				////删除
				IMCustomerServiceMgr.getInstance().removeCSInfo(csUID);
	
				// 本地保存配置信息
				IMCustomerServiceMgr.getInstance().saveFile();
				
				//保存客服信息文件
				csInfo.saveFile();
			
			}
			else
			{
			
			
				//获得指定UID的CS信息
				IMPrivateCSInfo csInfo = IMCustomerServiceMgr.getInstance().getCSInfo(jsonObject);
				// A null result also ends the loop for the rest of cslist.
				if(csInfo == null)
				{
					DTLog.e("info == null");
					return;
				} 
				
			}

		}		
	}
}
