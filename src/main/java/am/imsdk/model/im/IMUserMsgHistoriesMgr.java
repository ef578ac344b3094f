/*
 * Caches one chat history and one custom history per conversation partner for the current user. A
 * lookup scans the matching list: a hit returns the cached object, and a miss builds a new
 * history, which takes its owner UID from IMPrivateMyself, reads it from its file and caches it.
 * In both lists, if any object scanned before a match has a different UID, the lookup returns
 * null, so after a user change newInstance is needed to start again with empty lists.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 所有的IMUserMsgHistory的管理类
 */
public final class IMUserMsgHistoriesMgr
{
	/**
	 * 唯一对象单例
	 */
	private static volatile IMUserMsgHistoriesMgr sSingleton = null;
	/**
	 * 存取所有IMUserChatMsgHistory对象
	 */
	private ArrayList mAryUserChatMsgHistories = new ArrayList();
	/**
	 * 存取所有IMUserCustomMsgHistory对象
	 */
	private ArrayList mAryUserCustomMsgHistories = new ArrayList();
	
	/**
	 * 构造函数
	 */
	private IMUserMsgHistoriesMgr()
	{
		// Nothing To Do
	}
	
	/**
	 * 获取IMUserMsgHistoriesMgr实例
	 * 
	 * @return 返回 IMUserMsgHistoriesMgr 唯一实例
	 */
	public static IMUserMsgHistoriesMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMUserMsgHistoriesMgr.class)
			{
				if (sSingleton == null)
					sSingleton = new IMUserMsgHistoriesMgr();
			}
		}
		return sSingleton;
	}
	
	/**
	 * 生成新的 IMUserMsgHistoriesMgr 实例，不会修改原 IMUserMsgHistoriesMgr 实例的内容
	 */
	public static void newInstance()
	{
		synchronized (IMUserMsgHistoriesMgr.class)
		{
			// Replacing the field drops both caches; histories already handed out stay with their
			// callers.
			sSingleton = new IMUserMsgHistoriesMgr();
		}
	}
	
	/**
	 * 获取与某用户的对应的IMUserChatMsgHistory对象
	 * 如果已经存在此对象，则直接返回；
	 * 如果不存在，重新创建之,存入内存，从文件中读取，然后返回。
	 * 
	 * @param customUserID 对方需要获取指定的聊天消息序列的自定义用户ID
	 * @return 返回IMUserChatMsgHistory对象
	 */
	public IMUserChatMsgHistory getUserChatMsgHistory(String customUserID)
	{
		IMUserChatMsgHistory userMsgHistory;
		
		Iterator iterator = this.mAryUserChatMsgHistories.iterator();
		while (iterator.hasNext())
		{
			userMsgHistory = (IMUserChatMsgHistory)iterator.next();
			if (userMsgHistory.mUID != IMPrivateMyself.getInstance().getUID())
			{
				DTLog.e("history.mUID != IMPrivateMyself.getInstance().getUID() " + ",history.mUID=" + userMsgHistory.mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
				return null;
			}
			if (userMsgHistory.mOppositeCustomUserID.equals(customUserID))
				return userMsgHistory;
		}
		
		userMsgHistory = new IMUserChatMsgHistory();
		userMsgHistory.mOppositeCustomUserID = customUserID;
		// The partner ID must be set before readFromFile, because generateLocalFullPath builds the
		// path from it and fails on an empty ID.
		userMsgHistory.readFromFile();
		// The object is cached even when no file was read, so later lookups for the same ID return
		// this same instance.
		this.mAryUserChatMsgHistories.add(userMsgHistory);
		
		
		return userMsgHistory;
	}

	/**
	 * 获取与某用户的对应的IMUserCustomMsgHistory对象
	 * 如果已经存在此对象，则直接返回；
	 * 如果不存在，重新创建之,存入内存，从文件中读取，然后返回。
	 * 
	 * @param customUserID 对方需要获取指定的聊天消息序列的自定义用户ID
	 * @return 返回IMUserCustomMsgHistory对象
	 */
	public IMUserCustomMsgHistory getUserCustomMsgHistory(String customUserID)
	{
		IMUserCustomMsgHistory userMsgHistory;
		
		Iterator iterator = this.mAryUserCustomMsgHistories.iterator();
		while (iterator.hasNext())
		{
			userMsgHistory = (IMUserCustomMsgHistory)iterator.next();
			if (userMsgHistory.mUID != IMPrivateMyself.getInstance().getUID())
			{
				DTLog.e("history.mUID != IMPrivateMyself.getInstance().getUID()" + ",history.mUID=" + userMsgHistory.mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
				return null;
			}
			if (userMsgHistory.mOppositeCustomUserID.equals(customUserID))
				return userMsgHistory;
		}
		
		userMsgHistory = new IMUserCustomMsgHistory();
		userMsgHistory.mOppositeCustomUserID = customUserID;
		// The order is the same as for chat histories: set the ID, read the file, then cache.
		userMsgHistory.readFromFile();
		this.mAryUserCustomMsgHistories.add(userMsgHistory);
		
		return userMsgHistory;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
