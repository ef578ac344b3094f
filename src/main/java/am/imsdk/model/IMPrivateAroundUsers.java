/*
 * Per-user list of nearby users, built on IMBaseUsersMgr. mLastPageIndex records where the latest
 * refresh or page starts in mCustomUserIDsList, so getUsersInLastPage can return just that batch.
 * For example, with 20 users listed, add() sets the index to 20; after a page of 10, entries 20 to
 * 29 are returned. clear() resets the index to 0.
 */
package am.imsdk.model;

import am.imsdk.t.DTTool;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * 附近的用户，每个用户登录后各有一份。刷新时清空后重新添加，翻页时追加。
 */
public final class IMPrivateAroundUsers extends IMBaseUsersMgr
{
	public IMMyselfAround.State mState = IMMyselfAround.State.Normal; // 运行时状态，不存盘
	public double mLongitude; // 最近一次刷新的位置
	public double mLatitude;
	private int mLastPageIndex; // 最近一次刷新或翻页添加的第一个用户的位置，不存盘

	private static volatile IMPrivateAroundUsers sSingleton = null;

	private IMPrivateAroundUsers()
	{
		// Both runtime fields are left out of the saved file, so a freshly read object starts at
		// Normal and index 0.
		addIgnoreField("mState");
		addIgnoreField("mLastPageIndex");

		// With UID 0 or below, no directories are set and nothing is read, so mUID keeps its
		// default.
		if (IMPrivateMyself.getInstance().getUID() > 0)
		{
			this.mUID = IMPrivateMyself.getInstance().getUID();
			this.addDirectory("IUL");
			this.addDecryptedDirectory("IMUsersList");
			this.addDirectory(DTTool.getSecretString(this.mUID));
			this.addDecryptedDirectory(String.valueOf(this.mUID));
			this.mLocalFileName = "IAU";
			this.mDecryptedLocalFileName = "IMAroundUsers";
			this.readFromFile();
		}
	}

	@Override
	public boolean generateLocalFullPath()
	{
		if (this.mUID <= 0)
			return false;
		return true;
	}

	/**
	 * A refresh clears the list, so its users start at index 0.
	 */
	@Override
	public boolean clear()
	{
		mLastPageIndex = 0;
		return super.clear();
	}

	/**
	 * A page is appended, so its users start after the ones already listed.
	 */
	@Override
	public boolean add(ArrayList aryUIDs)
	{
		// The size is taken before super.add, so the new batch runs from this index to the end of
		// the list.
		mLastPageIndex = mCustomUserIDsList.size();
		return super.add(aryUIDs);
	}

	/**
	 * @return 最近一次刷新或翻页添加的用户的customUserID列表
	 */
	public ArrayList getUsersInLastPage()
	{
		// Returns a new list, so changing it does not touch the manager's own list.
		ArrayList<String> result = new ArrayList<String>();
		for (int i = mLastPageIndex; i < mCustomUserIDsList.size(); i++)
		{
			result.add(mCustomUserIDsList.get(i));
		}
		return result;
	}

	public static IMPrivateAroundUsers getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateAroundUsers.class)
			{
				if (sSingleton == null)
					sSingleton = new IMPrivateAroundUsers();
			}
		}
		return sSingleton;
	}

	public static void newInstance()
	{
		// Replaces the singleton with one built for whatever UID IMPrivateMyself reports now,
		// reading that user's file.
		synchronized (IMPrivateAroundUsers.class)
		{
			sSingleton = new IMPrivateAroundUsers();
		}
	}
}
