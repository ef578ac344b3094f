/*
 * Caches one chat history model and one custom history model per team, in two separate lists. A
 * model is created and read from file the first time its team is asked for, then reused. Each
 * lookup checks cached entries against the signed-in user's UID and returns null if it meets an
 * entry that belongs to someone else. Getting a fresh cache with newInstance drops every cached
 * model.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IMTeamMsgHistory的管理Model
 */
final public class IMTeamMsgHistoriesMgr
{
	/**
	 * Hold IMTeamChatMsgHistory and IMTeamCustomMsgHistory objects respectively. Entries are only
	 * ever appended here, never removed.
	 */
	private ArrayList mAryTeamChatMsgHistories = new ArrayList();
	private ArrayList mAryTeamCustomMsgHistories = new ArrayList();

	/**
	 * 通过群ID获取聊天消息历史记录Model，如果没有将自动生成
	 * @param groupID 群ID
	 * @return IMTeamChatMsgHistory
	 */
	public IMTeamChatMsgHistory getTeamChatMsgHistoryByGroupID(String groupID)
	{
		// Turns the group ID string into the numeric team ID with DTTool, then uses the same
		// lookup-or-create path as the method below.
		return getTeamChatMsgHistory(DTTool.getTeamIDFromGroupID(groupID));
	}

	/**
	 * 通过群ID获取聊天消息历史记录Model，如果没有将自动生成
	 * @param teamID 群ID int64
	 * @return IMTeamChatMsgHistory
	 */
	public IMTeamChatMsgHistory getTeamChatMsgHistory(long teamID)
	{
		IMTeamChatMsgHistory history = null;
		for(Iterator it = mAryTeamChatMsgHistories.iterator(); it.hasNext();)
		{
			history = (IMTeamChatMsgHistory)it.next();
			// An entry owned by a different user stops the whole search with null, so no model is
			// returned or created in that case.
			if (history.mUID != IMPrivateMyself.getInstance().getUID())
			{
				DTLog.e("history.mUID != IMPrivateMyself.getInstance().getUID()," +
						"history.mUID="+history.mUID
						+ " IMPrivateMyself.getInstance().getUID()="+IMPrivateMyself.getInstance().getUID());
				return null;
			}
			else if (history.mTeamID == teamID)
			{
				return history;
			}
		}

		// The new model takes its UID from the signed-in user in its constructor. mTeamID must be
		// set before readFromFile, because the file path is built from it.
		IMTeamChatMsgHistory newMsgHistory = new IMTeamChatMsgHistory();
		newMsgHistory.mTeamID = teamID;
		newMsgHistory.readFromFile();
		mAryTeamChatMsgHistories.add(newMsgHistory);
		return newMsgHistory;
	}

	/**
	 * 通过群ID获取自定义消息历史记录Model，如果没有将自动生成
	 * @param teamID 群ID
	 * @return 消息列表Model @see IMTeamCustomMsgHistory
	 */
	public IMTeamCustomMsgHistory getTeamCustomMsgHistory(long teamID)
	{
		IMTeamCustomMsgHistory history = null;
		for(Iterator it = mAryTeamCustomMsgHistories.iterator(); it.hasNext();)
		{
			history = (IMTeamCustomMsgHistory)it.next();
			if (history.mUID != IMPrivateMyself.getInstance().getUID())
			{
				DTLog.e("history.mUID != IMPrivateMyself.getInstance().getUID(),"
						+ " history.mUID="+history.mUID
						+ " IMPrivateMyself.getInstance().getUID()="+IMPrivateMyself.getInstance().getUID());
				return null;
			}
			else if (history.mTeamID == teamID)
			{
				return history;
			}
		}

		// Same steps as the chat case: set the team ID, read from file, then cache the model.
		IMTeamCustomMsgHistory newMsgHistory = new IMTeamCustomMsgHistory();
		newMsgHistory.mTeamID = teamID;
		newMsgHistory.readFromFile();
		mAryTeamCustomMsgHistories.add(newMsgHistory);
		return newMsgHistory;
	}
	
	private static volatile IMTeamMsgHistoriesMgr sSingleton = null;
	public static IMTeamMsgHistoriesMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMTeamMsgHistoriesMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMTeamMsgHistoriesMgr();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Drops every cached history. Later lookups rebuild them from file under the current user.
	 */
	public static void newInstance()
	{
		synchronized (IMTeamMsgHistoriesMgr.class)
		{
			sSingleton = new IMTeamMsgHistoriesMgr();
		}
	}

	/**
	 * Private, so instances come only through getInstance or newInstance.
	 */
	private IMTeamMsgHistoriesMgr()
	{
	}
}
