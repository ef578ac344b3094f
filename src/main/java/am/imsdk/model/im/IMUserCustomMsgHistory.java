/*
 * Stores one conversation's custom message keys in a file under the owner's UID and the other
 * party's ID, with the same checks and directory layout as the chat history but its own file
 * names.
 */
package am.imsdk.model.im;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

/**
 * 与某用户的其中一个自定义消息序列
 */
public final class IMUserCustomMsgHistory extends IMUserMsgHistory
{
	/**
	 * 构造函数
	 */
	public IMUserCustomMsgHistory()
	{
		super();
	}

	@Override
	public boolean generateLocalFullPath() 
	{
		if (0 == this.mUID) 
			return false;
		if (this.mOppositeCustomUserID.length() == 0)
		{
			DTLog.e("mOppositeCustomUserID.length() == 0");
			return false;
		}
		// Slot 1 holds the owner UID and slot 2 the other party's ID, as MD5 or plain, so each
		// conversation gets its own folder.
		this.setDirectory(DTTool.getSecretString(this.mUID), 1);
		this.setDecryptedDirectory(String.valueOf(this.mUID), 1);
		this.setDirectory(DTTool.getMD5String(this.mOppositeCustomUserID), 2);
		this.setDecryptedDirectory(this.mOppositeCustomUserID, 2);
		this.mLocalFileName = "IUCUMH";
		this.mDecryptedLocalFileName = "IMUserCustomMsgHistory";
		return true;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
