/*
 * Keeps the display order of one team's messages as a list of string keys, newest at index 0,
 * stored as JSON by JsonFileModel under folders and file names that subclasses fill in. A key is
 * "R_" plus the message ID for a received message, "S_" plus the message ID for a sent one, or a
 * bare client send time for one not yet sent. getTeamMsg reads a key's form and fetches the
 * message from IMTeamMsgsMgr. getIndex builds the same key to find a message's position.
 */
package am.imsdk.model.imteam;

import am.store.json.JsonFileModel;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

/**
 * 处理：未被删除的投递方群消息及其历史纪录
 */
public class IMTeamMsgHistory extends JsonFileModel
{	
	public long mTeamID;
	public long mUID;
	public ArrayList<String> mAryTeamMsgKeys = new ArrayList<String>(); // 本地的群消息顺序
	/**
	 * Not read or changed by any method in this class.
	 */
	public long mUnreadMessageCount;

	public IMTeamMsgHistory()
	{
		super();
		mLevel = 2;	// 群消息历史纪录有两级文件夹索引
		// Taken once here. A later change of signed-in user is not reflected in this model.
		mUID = IMPrivateMyself.getInstance().getUID();
		
		addDirectory("ITM");
		addDecryptedDirectory("IMTeamMsg");
	}

	/**
	 * 接收方收到新消息
	 * @param msgID 消息ID
	 */
	public void insertRecvTeamMsg(long msgID)
	{
		mAryTeamMsgKeys.add(0, "R_" + msgID);
	}

	/**
	 * 投递方发送新消息
	 * @param clientSendTime 客户端的发送时间
	 */
	public void insertUnsentTeamMsg(long clientSendTime)
	{
		mAryTeamMsgKeys.add(0, clientSendTime+"");
	}

	/**
	 * 将未发送消息的记录替换为已发送消息的记录，找不到时插入到最前
	 * @param teamMsg 已发送的群消息
	 */
	public void replaceUnsentTeamMsgToSent(IMTeamMsg teamMsg)
	{
		if (teamMsg.mClientSendTime == 0)
		{
			DTLog.e("teamMsg.mClientSendTime == 0");
			return;
		}
		
		if (teamMsg.mMsgID == 0)
		{
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}
		
		// Scans from the oldest entry toward the newest. Keys with a prefix are skipped, so
		// parseLong only ever sees bare send times.
		for (int i = mAryTeamMsgKeys.size() - 1; i >= 0; --i)
		{
			String msgIDKey = mAryTeamMsgKeys.get(i);
			if (!msgIDKey.startsWith("R_") && !msgIDKey.startsWith("S_"))
			{
				if (Long.parseLong(msgIDKey) == teamMsg.mClientSendTime)
				{
					mAryTeamMsgKeys.remove(i);
					// The sent key takes the unsent key's position, so the message keeps its
					// place. For example, with [S_9, 1700, R_5] and send time 1700 becoming ID 42,
					// the list becomes [S_9, S_42, R_5].
					mAryTeamMsgKeys.add(i, "S_" + teamMsg.mMsgID);
					return;
				}
			}
		}
		
		// If no unsent key matched, the sent message is put at the front as the newest.
		mAryTeamMsgKeys.add(0, "S_" + teamMsg.mMsgID);
	}
	
	/**
	 * Same replacement as above, but with no zero checks on its arguments.
	 */
	public void replaceUnsentTeamMsgToSent(long clientSendTime, long msgID)
	{
		for (int i = mAryTeamMsgKeys.size() - 1; i >= 0; --i)
		{
			String msgIDKey = mAryTeamMsgKeys.get(i);
			if (!msgIDKey.startsWith("R_") && !msgIDKey.startsWith("S_"))
			{
				if (Long.parseLong(msgIDKey) == clientSendTime)
				{
					mAryTeamMsgKeys.remove(i);
					mAryTeamMsgKeys.add(i, "S_" + msgID);
					return;
				}
			}
		}
		
		mAryTeamMsgKeys.add(0, "S_" + msgID);
	}
	
	public IMTeamMsg getTeamMsg(int index)
	{
		if (index >= mAryTeamMsgKeys.size())
		{
			DTLog.e("index >= mAryTeamMsgKeys.size()");
			return null;
		}
		
		DTLog.d(mAryTeamMsgKeys.toString());
		String msgIDOrClientSendTimeKey = mAryTeamMsgKeys.get(index);
		// The prefix picks which IMTeamMsgsMgr lookup is used. The digits after the 2-character
		// prefix are the message ID.
		if (msgIDOrClientSendTimeKey.startsWith("R_"))
		{
			String msgIDKey = msgIDOrClientSendTimeKey.substring(2);
			long msgID = Long.parseLong(msgIDKey);
			if (msgID == 0)
			{
				DTLog.e("msgID == 0");
				return null;
			}
			return IMTeamMsgsMgr.getInstance().getRecvTeamMsg(mTeamID, msgID);
		}
		else if (msgIDOrClientSendTimeKey.startsWith("S_"))
		{
			String msgIDKey = msgIDOrClientSendTimeKey.substring(2);
			long msgID = Long.parseLong(msgIDKey);
			if (msgID == 0)
			{
				DTLog.e("msgID == 0");
				return null;
			}
			return IMTeamMsgsMgr.getInstance().getSentTeamMsg(mTeamID,msgID);
		}
		else
		{
			// A key with no prefix is the client send time of an unsent message.
			long clientSendTime = Long.parseLong(msgIDOrClientSendTimeKey);
			if (clientSendTime == 0)
			{
				DTLog.e("clientSendTime == 0");
				return null;
			}
			return IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(mTeamID, clientSendTime);
		}
	}
	
	public String getNewMsgNotificationKey()
	{
		if (mTeamID == 0)
		{
			DTLog.e("mTeamID == 0");
			return "";
		}
		
		// For example, team 12 gives "newTeamMsgNotificationKey:12".
		return "newTeamMsgNotificationKey:" + mTeamID;
	}

	public int getCount()
	{
		return mAryTeamMsgKeys.size();
	}

	public int getIndex(IMTeamMsg teamMsg)
	{
		// Builds the key in the same form it was inserted in, so indexOf can find it. A key that
		// is not found gives -1.
		if (teamMsg.mIsRecv)
		{
			// 接收到的消息
			return mAryTeamMsgKeys.indexOf("R_" + teamMsg.mMsgID);
		}
		else
		{
			if (teamMsg.mMsgID != 0)
			{
				// 已发送
				return mAryTeamMsgKeys.indexOf("S_" + teamMsg.mMsgID);
			}
			else
			{
				// 未发送（投递方才有）
				return mAryTeamMsgKeys.indexOf(teamMsg.mClientSendTime+"");
			}
		}
	}
}
