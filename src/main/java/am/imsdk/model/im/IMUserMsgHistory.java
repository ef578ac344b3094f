/*
 * Base class for one conversation's message history: an ordered list of string keys with the
 * newest at index 0, plus an unread count, saved as JSON under the owner's UID. Keys take three
 * forms: "R_" plus a message ID for received messages, "S_" plus a message ID for sent ones, and a
 * bare client send time for messages not yet confirmed. The insert methods add keys at the front,
 * the replace methods turn a pending key into an S_ key once the server ID is known, and
 * getUserMsg and getIndex map between positions and IMUserMsg objects held by IMUserMsgsMgr.
 */
package am.imsdk.model.im;

import am.store.json.JsonFileModel;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

/**
 * 与某用户的其中一个消息序列基类
 */

public class IMUserMsgHistory extends JsonFileModel 
{
	/**
	 * 用户自己的UID
	 */
	public long mUID;
	/**
	 * 与对方的自定义用户ID
	 */
	public String mOppositeCustomUserID = "";
	/**
	 * 共有的消息ID列表
	 * 例如：
	 * (NSString)R_1230527191745282048
	 * (NSString)S_1230527191745282096
	 * (NSString)String.valueOf(clientSendTime)
	 */
	public ArrayList<String> mAryUserMsgKeys = new ArrayList<String>();
	/**
	 * 未读消息数
	 */
	public long mUnreadMessageCount;
	
	/**
	 * 构造函数
	 */
	public IMUserMsgHistory()
	{
		super();
		this.mLevel = 2;
		// The owner UID is captured once here; IMUserMsgHistoriesMgr compares it with the current
		// UID to detect histories left from an earlier login.
		this.mUID = IMPrivateMyself.getInstance().getUID();
		this.addDirectory("IUM");
		this.addDecryptedDirectory("IMUserMsg");
	}
	
	/**
	 * 将一条最新的接收到的消息ID写入mAryUserMsgKeys
	 * 
	 * @param msgID 要插入的消息ID
	 */
	public void insertRecvUserMsg(long msgID) {
		this.mAryUserMsgKeys.add(0, ("R_" + msgID));
	}
	
	/**
	 * 将一条最新得、未发送成功的消息ID写入mAryUserMsgKeys
	 * 
	 * @param clientSendTime 要插入的消息ClientSendTime
	 */
	public void insertUnsentUserMsg(long clientSendTime) {
		this.mAryUserMsgKeys.add(0, String.valueOf(clientSendTime));
	}
	
	/**
	 * 将最新得、未发送成功的消息ID替换为已发送成功的消息msgID
	 * 
	 * @param userMsg 替换未发送成功的消息msgID
	 */
	public void replaceUnsentUserMsgToSent(IMUserMsg userMsg) {
		// Both the client send time and the server ID must be non-zero; otherwise the list is left
		// unchanged.
		if (userMsg.mClientSendTime == 0)
		{
			DTLog.e("userMsg.mClientSendTime == 0");
			return;
		}
		if (userMsg.mMsgID == 0)
		{
			DTLog.e("userMsg.mMsgID == 0");
			return;
		}
		// Only bare keys are compared, and the match is replaced in place so the message keeps its
		// position. Example: [S_9, 1700, R_5] with client send time 1700 and msgID 12 becomes
		// [S_9, S_12, R_5]; with no match, S_12 is added at the front.
		for (int i = this.mAryUserMsgKeys.size() - 1; i >= 0; --i)
		{
			String msgIDKey = this.mAryUserMsgKeys.get(i);
			if (msgIDKey.startsWith("R_") || msgIDKey.startsWith("S_"))
				continue;
			if (Long.parseLong(msgIDKey) == userMsg.mClientSendTime)
			{
				// 去掉原来的，加上新的
				this.mAryUserMsgKeys.remove(i);
				this.mAryUserMsgKeys.add(i, ("S_" + userMsg.mMsgID));
				return;
			}
		}
		// 找不到则添加
		this.mAryUserMsgKeys.add(0, ("S_" + userMsg.mMsgID));
	}

	/**
	 * 将最新得、未发送成功的消息ID替换为已发送成功的消息msgID
	 * 
	 * @param clientSendTime 要替换的未发送成功的消息ClientSendTime
	 * @param msgID 的消息ID
	 */
	public void replaceUnsentUserMsgToSent(long clientSendTime, long msgID) {
		for (int i = this.mAryUserMsgKeys.size() - 1; i >= 0; --i)
		{
			String msgIDKey = this.mAryUserMsgKeys.get(i);
			if (msgIDKey.startsWith("R_") || msgIDKey.startsWith("S_"))
				continue;
			if (Long.parseLong(msgIDKey) == clientSendTime)
			{
				this.mAryUserMsgKeys.remove(i);
				this.mAryUserMsgKeys.add(i, "S_" + msgID);
				return;
			}
		}
		// 找不到则添加
		this.mAryUserMsgKeys.add(0, "S_" + msgID);
	}
	
	/**
	 * 获取新消息通知的键
	 * 
	 * @return 返回新消息通知的键
	 */
	public String getNewMsgNotificationKey()
	{
		if (this.mOppositeCustomUserID.length() == 0)
		{
			DTLog.e("mOppositeCustomUserID.length() == 0");
			return "";
		}
		return ("newMsgNotificationKey:" + this.mOppositeCustomUserID);
	}
	
	/**
	 * 根据index序号从mAryUserMsgKeys读出相对应的IMUserMsg的msgID
	 * 
	 * @param index 从该数组中取msgID，之后读出相应的IMUserMsg
	 * @return 相应的IMUserMsg，出错时返回null
	 */
	public IMUserMsg getUserMsg(int index)
	{
		// Indexes outside 0..size-1 return null. The key's prefix picks the lookup: "R_42" loses
		// two characters and becomes msgID 42 for a received message, "S_42" gives a sent one, and
		// "1700" is parsed whole as a client send time for an unsent one. A parsed zero returns
		// null.
		if (index >= this.mAryUserMsgKeys.size()) 
		{
			DTLog.e("index >= mAryUserMsgKeys.size()");
			return null;
		}
		if (index < 0) 
		{
			DTLog.e("index < 0");
			return null;
		}
		String msgIDOrClientSendTimeKey = this.mAryUserMsgKeys.get(index);
		// 如果是接收到的信息
		if (msgIDOrClientSendTimeKey.startsWith("R_"))
		{
			String msgIDKey = msgIDOrClientSendTimeKey.substring(2);
			long msgID = Long.parseLong(msgIDKey);
			if (msgID == 0) 
			{
				DTLog.e("msgID == 0");
				return null;
			}
			return IMUserMsgsMgr.getInstance().getRecvUserMsg(this.mOppositeCustomUserID, msgID);
		}
		// 如果是发出去的信息
		else if (msgIDOrClientSendTimeKey.startsWith("S_"))
		{
			String msgIDKey = msgIDOrClientSendTimeKey.substring(2);
			long msgID = Long.parseLong(msgIDKey);
			if (msgID == 0) 
			{
				DTLog.e("msgID == 0");
				return null;
			}
			return IMUserMsgsMgr.getInstance().getSentUserMsg(this.mOppositeCustomUserID, msgID);
		}
		// 如果是未发出去、并未收到发送信息回执的信息
		else
		{
			long clientSendTime = Long.parseLong(msgIDOrClientSendTimeKey);
			if (clientSendTime == 0) 
			{
				DTLog.e("clientSendTime == 0");
				return null;
			}
			return IMUserMsgsMgr.getInstance().getUnsentUserMsg(this.mOppositeCustomUserID, clientSendTime);
		}
	}

	
	/**
	 * 返回mAryUserMsgKeys内的消息个数
	 * 
	 * @return 返回消息个数
	 */
	public int getCount() 
	{
		return this.mAryUserMsgKeys.size();
	}

	/**
	 * 获取指定msg在列表中的位置
	 * 
	 * @param msg 指定的一条消息
	 * @return 返回在列表中的位置，若未找到，返回-1
	 */
	public int getIndex(IMUserMsg msg) 
	{
		// Builds the same key form that was stored: R_ for received messages, S_ when a server ID
		// exists, and otherwise the bare client send time; indexOf gives -1 when the key is
		// absent.
		if (msg.mIsRecv) 
		{
			return this.mAryUserMsgKeys.indexOf("R_" + msg.mMsgID);
		} 
		else if (msg.mMsgID != 0)
		{
			return this.mAryUserMsgKeys.indexOf("S_" + msg.mMsgID);
		}
		else
		{
			return this.mAryUserMsgKeys.indexOf(String.valueOf(msg.mClientSendTime));
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
