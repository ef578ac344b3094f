/*
 * Keeps the signed-in user's ordered list of recent group IDs, read once from that user's JSON
 * file when the object is built with a positive UID. One shared instance comes from getInstance,
 * and newInstance swaps in a fresh one read under whatever UID is current then. The add, insert,
 * remove, clear and set methods change only the in-memory list and return true when it changed, so
 * callers can decide whether to save. None of the shown methods writes the file.
 */
package am.imsdk.model.imgroup;

import am.store.json.JsonFileModel;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

/**
 * 处理：最近会话群列表
 */
final public class IMPrivateRecentGroups extends JsonFileModel
{	
	public IMPrivateRecentGroups()
	{
		// Registered before readFromFile runs below, so it is already in place when the file is
		// read.
		addRenameField("mAryGroupIDs", "mGroupIDsList");
		
		// With no positive UID, no folders or file names are set and nothing is read, so mUID
		// stays 0 and generateLocalFullPath returns false.
		if (IMPrivateMyself.getInstance().getUID() > 0)
		{
			mUID = IMPrivateMyself.getInstance().getUID();
			 
			// Folders are added in pairs, one stored name and one readable name at each level: a
			// shared folder first, then a folder for this user.
			addDirectory("ITM");
			addDecryptedDirectory("IMTeamMsg");
			addDirectory(DTTool.getSecretString(mUID));
			addDecryptedDirectory("" + mUID);

			mLocalFileName = "IRG";
			mDecryptedLocalFileName = "IMRecentGroups";
			// Runs last because the file path depends on the folders and names set just above.
			readFromFile();
		}
	}
	
	/**
	 * The path parts are all set in the constructor, so this only refuses when there is no
	 * positive UID.
	 */
	@Override
	public boolean generateLocalFullPath()
	{
		if (mUID <= 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile IMPrivateRecentGroups sSingleton = null;
	public static IMPrivateRecentGroups getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateRecentGroups.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateRecentGroups();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Replaces the instance without any check, so code that still holds the old reference keeps
	 * the old list.
	 */
	public static void newInstance()
	{
		synchronized (IMPrivateRecentGroups.class)
		{
			sSingleton = new IMPrivateRecentGroups();
		}
	}
	
	/**
	 * Has no duplicates as long as it is changed only through add(String), insert and
	 * setGroupIDsList, since each of them refuses an ID that is already present.
	 */
	protected ArrayList<String> mGroupIDsList = new ArrayList<String>();
	/**
	 * Appends at the end and returns true only when it actually added the ID. An illegal ID or one
	 * already in the list returns false.
	 */
	public boolean add(String groupID)
	{
		// 检查群ID的合法性
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="+groupID);
			return false;
		}
		
		if (groupID.length() == 0)
		{
			DTLog.e("groupID.length() == 0");
			return false;
		}
		
		if (mGroupIDsList.contains(groupID))
		{
			return false;
		}
		else
		{
			mGroupIDsList.add(groupID);
		}
		return true;
	}
	
	/**
	 * Elements are cast to String with no legality check. Returns true if at least one ID was
	 * appended, for example [a,b] plus [b,c] appends only c and returns true. An empty input
	 * returns false.
	 */
	public boolean add(ArrayList aryNewRecentGroups)
	{
		if (aryNewRecentGroups.size() == 0)
		{
			return false;
		}
		
		boolean bNeedWriteToFile = false;
		for (int i = 0; i < aryNewRecentGroups.size(); i++)
		{
			String groupID = (String)aryNewRecentGroups.get(i);
			if (!mGroupIDsList.contains(groupID))
			{
				mGroupIDsList.add(groupID);
				bNeedWriteToFile = true;
			}
		}
		return bNeedWriteToFile;
	}
	
	/**
	 * Puts the ID at index 0, ahead of every existing entry.
	 */
	public boolean insert(String groupID)
	{
		// 检查群ID的合法性
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="+groupID);
			return false;
		}
		
		if (mGroupIDsList.contains(groupID))
		{
			return false;
		}
		else
		{
			mGroupIDsList.add(0, groupID);
		}
		return true;
	}

	/**
	 * An index out of range returns an empty string instead of throwing.
	 */
	public String getGroupID(int index)
	{
		if (index < 0)
		{
			DTLog.e("index < 0");
			return "";
		}
		
		if (index >= mGroupIDsList.size())
		{
			DTLog.e("index >= mGroupIDsList.size()");
			return "";
		}
		
		return mGroupIDsList.get(index);
	}
	
	public boolean remove(String groupID)
	{
		// 检查群ID的合法性
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="+groupID);
			return false;
		}
		
		if (!mGroupIDsList.contains(groupID))
		{
			return false;
		}
		else
		{
			mGroupIDsList.remove(groupID);
		}
		return true;
	}

	public boolean contains(String groupID)
	{
		// 检查群ID的合法性
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="+groupID);
			return false;
		}
		return mGroupIDsList.contains(groupID);
	}
	
	/**
	 * Returns false when the list is already empty, so callers can skip saving.
	 */
	public boolean clear()
	{
		if (mGroupIDsList.size() == 0)
		{
			return false;
		}
		mGroupIDsList.clear();
		return true;
	}
	
	/**
	 * Returns the live list, not a copy, so any change made through it changes this model.
	 */
	public ArrayList getGroupIDsList()
	{
		return mGroupIDsList;
	}
	
	protected long mUID;
	/**
	 * Clears the list only when the UID actually changes. It does not reload anything from file.
	 */
	public void setUID(long uid)
	{
		if (mUID == uid)
			return;
		
		mUID = uid;
		mGroupIDsList.clear();
	}
	
	/**
	 * Returns false with no change when both lists are empty, or when they are the same size and
	 * equal position by position. Lists of different sizes skip the comparison and are always
	 * replaced, unless the new one holds a duplicate.
	 */
	public boolean setGroupIDsList(ArrayList aryNewRecentGroups)
	{
		if (aryNewRecentGroups.size() == 0 && mGroupIDsList.size() == 0)
		{
			return false;
		}
		
		if (mGroupIDsList.size() == aryNewRecentGroups.size())
		{
			boolean bIsNeedToSave = false;
			
			for (int i = 0; i < aryNewRecentGroups.size(); i++)
			{
				// 检查群ID的合法性
				if (!IMParamJudge.isGroupIDLegal((String)aryNewRecentGroups.get(i)))
				{
					DTLog.e("!IMParamJudge.isGroupIDLegal(aryGroupIDs.get(i)),aryGroupIDs.get(i)="+(String)aryNewRecentGroups.get(i));
					return false;
				}
				
				// For example, old [a,b] and new [a,c] differ at index 1, so the loop stops and
				// the list is replaced.
				if (!((String)aryNewRecentGroups.get(i)).equals(mGroupIDsList.get(i)))
				{
					bIsNeedToSave = true;
					break;
				}
			}
			
			if (!bIsNeedToSave)
			{
				return false;
			}
		}
		
		// 设置最近群
		ArrayList<String> aryOldRecentGroups = new ArrayList<String>(mGroupIDsList);
		// The copy is taken before clearing so that a duplicate found in the new list can roll
		// back to it.
		mGroupIDsList.clear();
		for (int i = 0; i < aryNewRecentGroups.size(); i++)
		{
			if (mGroupIDsList.contains((String)aryNewRecentGroups.get(i)))
			{
				DTLog.e("mGroupIDsList.contains(groupID) groupID="+aryNewRecentGroups.get(i));
				// A list holding a group twice is refused, and the previous list is put back.
				mGroupIDsList.clear();
				mGroupIDsList.addAll(aryOldRecentGroups);
				return false;
			}
			else
			{
				mGroupIDsList.add((String)aryNewRecentGroups.get(i));
			}
		}
		return true;
	}
	
	public long getUID()
	{
		return mUID;
	}
}
