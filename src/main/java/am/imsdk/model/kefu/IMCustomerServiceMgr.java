/*
 * Keeps customer-service contacts for the SDK: one process-wide manager, persisted as JSON, holds
 * two maps binding uid to custom user ID in both directions. The per-contact records themselves
 * are IMPrivateCSInfo objects with their own files, cached lazily in mCSInfosList. Server JSON
 * enters through getCSInfo(JSONObject), which updates or builds a record and, for new ones,
 * registers the binding. Lookups go through getCSInfo(long), which falls back from the list to
 * disk.
 */
package am.imsdk.model.kefu;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCustomerServiceMgr extends JsonFileModel
{
	// for read/write file
	public IMCustomerServiceMgr()
	{
		super();

		// mCSInfosList is kept out of the stored JSON, so the record list starts empty and is
		// refilled from per-uid files on demand; only the maps are persisted.
		addIgnoreField("mCSInfosList");
		addDirectory("IPCSI");
		addDecryptedDirectory("IMPrivateCustomerServiceInfo");

		mLocalFileName = "ICSM";
		mDecryptedLocalFileName = "IMCustomerServiceMgr";
		readFromFile();

		// readFromFile may assign the map fields from stored JSON; these checks leave both maps
		// non-null for every later call.
		if (null == mMapCustomUserIDs)
		{
			mMapCustomUserIDs = new HashMap();
		}

		if (null == mMapUIDs)
		{
			mMapUIDs = new HashMap();
		}
	}

	/**
	 * Returns a fresh list of the keys of mMapUIDs, which are custom user IDs, in unspecified
	 * HashMap order.
	 */
	public ArrayList getCustomerServiceList()
	{
		ArrayList customerServiceList = new ArrayList();
		Set<String> customerIDs = mMapUIDs.keySet();

		for (String customerID : customerIDs) 
		{
			customerServiceList.add(customerID);
		}

		return customerServiceList;
	}

	/**
	 * Reads keys uid, cid, email, nickname, tel, v and fid. For a uid already listed or on disk,
	 * the fields are overwritten, saved and returned at once, with no change to the maps and no
	 * save of the manager. A new record is refused when cid is empty or uid is not positive;
	 * otherwise it is saved, listed, bound in both maps and the manager saved.
	 */
	public IMPrivateCSInfo getCSInfo(JSONObject jsonObject)
	{
		if (null == jsonObject)
		{
			DTLog.e("jsonObject == null");
			return null;
		}

		IMPrivateCSInfo result = null;

		try
		{
			result = getCSInfo(jsonObject.getLong("uid"));

			if (null != result)
			{
				result.setCustomUserID(jsonObject.getString("cid"));
				result.setEmail(jsonObject.getString("email"));
				result.setNickName(jsonObject.getString("nickname"));
				result.setTelephone(jsonObject.getString("tel"));
				result.setVersion(jsonObject.getLong("v"));
				result.setMainPhotoID(jsonObject.getString("fid"));
				result.saveFile();

				return result;
			}
			else
			{
				result = new IMPrivateCSInfo();
				result.setUID(jsonObject.getLong("uid"));
				result.setCustomUserID(jsonObject.getString("cid"));
				result.setEmail(jsonObject.getString("email"));
				result.setNickName(jsonObject.getString("nickname"));
				result.setTelephone(jsonObject.getString("tel"));
				result.setVersion(jsonObject.getLong("v"));
				result.setMainPhotoID(jsonObject.getString("fid"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("jsonObject.get error! jsonObject=" + jsonObject);
		}

		// "uid" could not be read
		if (null == result)
		{
			return null;
		}
		
		if (result.getCustomUserID().length() == 0)
		{
			DTLog.e("result.getCustomUserID().length() == 0");
			return null;
		}

		if (result.getUID() == 0)
		{
			DTLog.e("result.getUID() == 0");
			return null;
		}

		result.saveFile();
		// Both maps use the same pair of keys, so for example uid 42 with cid "a" stores "42" ->
		// "a" and "a" -> 42L. A cached entry whose update stopped at a missing key is listed already.
		if (!mCSInfosList.contains(result))
		{
			mCSInfosList.add(result);
		}

		mMapCustomUserIDs.put(String.valueOf(result.getUID()), result.getCustomUserID());
		mMapUIDs.put(result.getCustomUserID(), result.getUID());

		saveFile();

		return result;
	}

	/**
	 * Returns null for uid <= 0 or when no file exists; a record loaded from disk stays in the
	 * list for later calls.
	 */
	public IMPrivateCSInfo getCSInfo(long uid)
	{
		if (uid <= 0)
		{
			DTLog.e("uid <= 0");
			return null;
		}

		for (Object item : mCSInfosList)
		{
			IMPrivateCSInfo csInfo = (IMPrivateCSInfo) item;

			if (csInfo.getUID() == uid)
			{
				return csInfo;
			}
		}

		IMPrivateCSInfo result = new IMPrivateCSInfo();
		result.setUID(uid);

		// 如果文件不存在
		if (false == result.readFromFile())
		{
			// 返回null
			return null;
		}

		mCSInfosList.add(result);
		return result;
	}

	/**
	 * Returns 0 when no binding exists, e.g. getUID("b") before set("b", 7).
	 */
	public long getUID(String customerID)
	{
		Long uid = mMapUIDs.get(customerID);

		if (null == uid)
		{
			return 0;
		}
		else
		{
			return uid;
		}
	}

	/**
	 * A map hit alone is not enough: getCSInfo must also find a record with a non-empty cid. For
	 * example, "42" -> "a" bound by set with no file for 42 gives "". On a miss the record's own
	 * cid is returned.
	 */
	public String getCustomUserID(long uid)
	{
		String key = String.valueOf(uid);
		String result = mMapCustomUserIDs.get(key);

		if ((null == result) || (result.length() == 0))
		{
			// 尝试去读取文件，看是否存在
			IMPrivateCSInfo customCSInfo = getCSInfo(uid);

			if ((null == customCSInfo) || (customCSInfo.getCustomUserID().length() == 0))
			{
				return "";
			}
			else
			{
				return customCSInfo.getCustomUserID();
			}
		}

		IMPrivateCSInfo csInfo = getCSInfo(uid);

		if ((null == csInfo) || (csInfo.getCustomUserID().length() == 0))
		{
			return "";
		}

		return result;
	}

	/**
	 * A pair is refused when either side is already bound to a different value; neither map is
	 * written then. Nothing is saved to file here.
	 */
	public void set(String customUserID, long uid)
	{
		if ((null == customUserID) || (customUserID.length() == 0))
		{
			DTLog.e("customUserID == null || customUserID.length() == 0");
			return;
		}

		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}

		String uidKey = String.valueOf(uid);
		String storedCustomUserID = mMapCustomUserIDs.get(uidKey);

		if ((null != storedCustomUserID) && (false == storedCustomUserID.equals(customUserID)))
		{
			DTLog.e("!value.equals(key) , value=" + storedCustomUserID + " key=" + uidKey);
			return;
		}

		Long storedUID = mMapUIDs.get(customUserID);
		// A missing binding counts as 0, so an unbound customUserID passes the check below.
		long tempUID = (null == storedUID) ? 0 : storedUID;

		if ((tempUID != 0) && (tempUID != uid))
		{
			DTLog.e("tempUID != uid");
			return;
		}
		
		mMapCustomUserIDs.put(uidKey, customUserID);
		mMapUIDs.put(customUserID, uid);
	}

	/**
	 * getCSInfo may first load a disk-only record into the list, so its file is deleted too. The
	 * maps change in memory only and reach disk at the manager's next saveFile.
	 */
	public void removeCSInfo(long uid)
	{
		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}

		IMPrivateCSInfo csInfo = getCSInfo(uid);

		if (null != csInfo)
		{
			if (mCSInfosList.contains(csInfo))
			{
				mCSInfosList.remove(csInfo);
				csInfo.removeFile();
			}
		}

		String uidString = String.valueOf(uid);

		String cusUserIDString = mMapCustomUserIDs.get(uidString);

		if (mMapUIDs.containsKey(cusUserIDString))
		{
			mMapUIDs.remove(cusUserIDString);
		}

		if (mMapCustomUserIDs.containsKey(uidString))
		{
			mMapCustomUserIDs.remove(uidString);
		}
	}

	private ArrayList mCSInfosList = new ArrayList();
	private HashMap<String, Long> mMapUIDs = new HashMap<String, Long>();
	private HashMap<String, String> mMapCustomUserIDs = new HashMap<String, String>();

	private static volatile IMCustomerServiceMgr sSingleton = null;

	public static IMCustomerServiceMgr getInstance()
	{
		if (null == sSingleton)
		{
			synchronized (IMCustomerServiceMgr.class)
			{
				if (null == sSingleton)
				{
					sSingleton = new IMCustomerServiceMgr();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * Replaces the singleton unconditionally with one re-read from file; instances handed out
	 * earlier keep their own state.
	 */
	public static void newInstance()
	{
		synchronized (IMCustomerServiceMgr.class)
		{
			sSingleton = new IMCustomerServiceMgr();
		}
	}
}
