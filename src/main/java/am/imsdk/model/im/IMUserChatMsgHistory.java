/*
 * Stores one conversation's chat message keys in its own file under the owner's UID and the other
 * party's ID, and can drop a pending unsent key by client send time.
 */
package am.imsdk.model.im;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

/**
 * 与某用户的其中一个聊天消息序列
 */
public final class IMUserChatMsgHistory extends IMUserMsgHistory
{
	/**
	 * 构造函数
	 */
	public IMUserChatMsgHistory()
	{
		super();
	}

	@Override
	public boolean generateLocalFullPath() 
	{
		// Both values are required because they fill directory slots 1 and 2; the party ID is
		// stored as its MD5 in one path and plain in the decrypted one.
		if (0 == this.mUID) 
			return false;
		if (this.mOppositeCustomUserID.length() == 0)
		{
			DTLog.e("mOppositeCustomUserID.length() == 0");
			return false;
		}
		this.setDirectory(DTTool.getSecretString(this.mUID), 1);
		this.setDecryptedDirectory(String.valueOf(this.mUID), 1);
		this.setDirectory(DTTool.getMD5String(this.mOppositeCustomUserID), 2);
		this.setDecryptedDirectory(this.mOppositeCustomUserID, 2);
		this.mLocalFileName = "IUCMH";
		this.mDecryptedLocalFileName = "IMUserChatMsgHistory";
		return true;
	}
	
	/**
	 * 移除最后未发送成功的消息
	 * 
	 * @param clientSendTime 要删除的消息ClientSendTime
	 */
	public void removeUnsentUserMsgWithClientSendTime(long clientSendTime)
	{
		if (clientSendTime == 0)
		{
			DTLog.e("clientSendTime == 0");
			return;
		}
		
		// Only bare client-send-time keys are compared (R_ and S_ keys are skipped), and at most
		// one matching key is removed.
		for (int i = this.mAryUserMsgKeys.size() - 1; i >= 0; --i)
		{
			Object msgIDKey = this.mAryUserMsgKeys.get(i);
			if (!(msgIDKey instanceof String))
			{
				DTLog.e("!(string instanceof String)");
				return;
			}
			if (((String)msgIDKey).startsWith("R_") || ((String)msgIDKey).startsWith("S_"))
				continue;
			if (((String)msgIDKey).equals(String.valueOf(clientSendTime)))
			{
				this.mAryUserMsgKeys.remove(i);
				return;
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
