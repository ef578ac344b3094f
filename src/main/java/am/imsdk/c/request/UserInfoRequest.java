/*
 * Fetches chosen properties for a set of users. Callers add UIDs and property names, buildJson
 * sends both lists, and onResponse reads one infolist entry per requested UID into the
 * IMPrivateUserInfo objects that IMUsersMgr returns. From each entry only the requested cid,
 * baseinfo and exinfo are read: cid fills in a missing local mapping, and baseinfo and exinfo are
 * Base64-decoded and saved. A malformed entry ends processing, and users handled before it keep
 * their updates.
 */
package am.imsdk.c.request;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends Packet
{
	/**
	 * Holds UIDs as Long; they are nonzero and unique.
	 */
	private ArrayList uidList;
	/**
	 * Holds property names as String, each unique; onResponse acts only on cid, baseinfo and
	 * exinfo.
	 */
	private ArrayList propertyList;

	// 构造函数，初始化成员，设置命令号
	public UserInfoRequest()
	{
		//初始化成员
		this.uidList = new ArrayList();
		this.propertyList = new ArrayList();

		//设置命令号
		this.commandType = CmdType.IM_CMD_USER_GET_INFO.getValue();
	}

	/**
	 * Zero is logged and ignored, and repeats are dropped, so the list size equals the number of
	 * distinct nonzero UIDs added.
	 */
	public final void addUID(long uid)
	{
		//检查UID是否合法
		if(0 == uid)
		{
			DTLog.e("0 == uid");
			return;
		}

		//检查uid是否重复添加
		for(Iterator localIterator = this.uidList.iterator(); localIterator.hasNext();)
		{
			Object uidObject = localIterator.next();
			if(!(uidObject instanceof Long))
			{
				DTLog.e("!(uidObject instanceof Long)");
				return;
			}

			long uidTmp = ((Long)uidObject).longValue();
			if (uidTmp == uid)
			{
				//检测到重复添加
				return;
			}
		}

		this.uidList.add(Long.valueOf(uid));
	}

	/**
	 * A name equal to one already present is dropped, and insertion order is kept.
	 */
	public final void addProperty(String property)
	{
		//检查属性是否重复添加
		for(Iterator localIterator = this.propertyList.iterator(); localIterator.hasNext();)
		{
			Object stringObject = localIterator.next();
			if(!(stringObject instanceof String))
			{
				DTLog.e("!(string instanceof String)");
				return;
			}

			String str = (String)stringObject;
			if (str.equals(property))
			{
				return;
			}
		}		

		this.propertyList.add(property);
	}

	// =============================Packet=============================
	@Override
	public final void buildJson() throws JSONException
	{
		//检查参数合法性
		if (this.uidList.size() == 0)
		{
			// Both lists must be non-empty, or sendJson stays empty.
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}

		if (this.propertyList.size() == 0)
		{
			DTLog.e("mAryProperties.size() == 0");
			return;
		}

		this.sendJson.put("uidlist", new JSONArray(this.uidList));
		this.sendJson.put("propertylist", new JSONArray(this.propertyList));
	}

	@Override
	public final void onResponse(JSONObject object) throws JSONException
	{
		//获取用户信息
		Object jsonArrayObject = object.getJSONArray("infolist");
		if (!(jsonArrayObject instanceof JSONArray))
		{
			DTLog.e("!(jsonArray instanceof JSONArray)");
			return;
		}
		JSONArray jsonArray = (JSONArray)jsonArrayObject;

		//检查用户信息数量和请求的列表数量是否相等
		if (jsonArray.length() != this.uidList.size())
		{
			// Only the count is compared with the request. Entries are not matched to uidList by
			// index; each one is keyed by its own uid field.
			DTLog.e("jsonArray.length() != mAryUIDs.size()");
			return;
		}

		//遍历各个用户信息
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			//获取用户信息
			Object obj = null;
			try
			{
				obj = jsonArray.getJSONObject(i);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DTLog.e("jsonArray.getJSONObject is error! jsonArray=" + jsonArray + " i=" + i);
				return;
			}
			if (!(obj instanceof JSONObject))
			{
				DTLog.e("!(object instanceof JSONObject)");
				return;
			}
			JSONObject jsonObject = (JSONObject)obj;

			//获取uid
			long uid = 0;
			// A failure to read an entry or its uid ends the whole response; users handled before
			// it stay updated.
			try
			{
				uid = jsonObject.getLong("uid");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DTLog.e("object.getLong error! object=" + jsonObject);
				return;
			}
			//获取用户信息对象
			IMPrivateUserInfo privateUserInfo = IMUsersMgr.getInstance().getUserInfo(uid);

			// 标示是否需要更新文件
			boolean needUpdateFile = false;

			// 更新自定义用户ID(如果有)
			if (this.propertyList.contains("cid"))
			{
				//解析获取自定义用户ID
				String customUserID = null;
				try
				{
					customUserID = jsonObject.getString("cid");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					DTLog.e("object.getString is error! object=" + jsonObject + "\n" + e.toString());
					return;
				}

				//检查自定义用户ID是否合法
				if (customUserID.length() == 0)
				{
					DTLog.e("customUserID.length() == 0");
					return;
				}

				//获取本地自定义用户ID
				String localCustomUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				// Example: if the local ID is empty and the server sends abc, abc is stored and
				// IMUsersMgr is saved. If the local ID is abc and the server sends xyz, the method
				// logs and returns before this entry's baseinfo or exinfo is read.
				if (localCustomUserID.length() > 0)
				{
					if (customUserID.equals(localCustomUserID) == false)
					{
						DTLog.e("!customUserID.equals(localCustomUserID)");
						return;
					}
				}
				//本地无自定义用户ID，那么设置并保存
				else
				{
					IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
					IMUsersMgr.getInstance().saveFile();
				}
			}

			// 更新基本信息(如果有)
			if (this.propertyList.contains("baseinfo"))
			{
				//解析获取基本信息
				String baseInfo = null;
				try
				{
					baseInfo = jsonObject.getString("baseinfo");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					DTLog.e("object.getString is error! object=" + jsonObject);
					return;
				}
				if (baseInfo != null)
				{
					// The decoded text replaces the stored base info; saving waits for the end of
					// the entry through needUpdateFile.
					baseInfo = DTTool.getBase64DecodedString(baseInfo);
					privateUserInfo.setBaseInfo(baseInfo);

					needUpdateFile = true;
				}
			}

			// 更新扩展信息(如果有)
			if (this.propertyList.contains("exinfo"))
			{
				//解析获取扩展信息
				String exInfo = null;
				try
				{
					exInfo = jsonObject.getString("exinfo");
				}
				catch (JSONException e)
				{
					// When reading exinfo fails, the value becomes empty, so the stored extended
					// info is cleared instead of the response being dropped.
					exInfo = "";
				}
				// Only non-empty text is decoded; an empty value stays "".
				if (exInfo.length() > 0)
				{
					exInfo = DTTool.getBase64DecodedString(exInfo);
				}
				// Extended info is saved at once, and a CustomUserInfoUpdated notification carries
				// the user's custom ID.
				privateUserInfo.mExInfo = exInfo;

				//更新文件信息
				privateUserInfo.saveFile();

				//抛出Java层回调信息
				DTNotificationCenter.getInstance().postNotification("CustomUserInfoUpdated", privateUserInfo.getCustomUserID());
			}

			// Base info changes are saved here. If exinfo was also requested, the file was already
			// saved above and is written again.
			if (needUpdateFile == true)
			{
				privateUserInfo.saveFile();
			}

			
		}
	}
}
