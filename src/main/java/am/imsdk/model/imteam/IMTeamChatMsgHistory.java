/*
 * Sets the per-user and per-team folders and the file names for one team's chat-message history
 * file. It returns false when there is no user ID or team ID.
 */
package am.imsdk.model.imteam;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

/**
 * 处理：未被删除的投递方群聊消息及其历史纪录
 */
final public class IMTeamChatMsgHistory extends IMTeamMsgHistory
{	
	public IMTeamChatMsgHistory()
	{
		super();
	}

	@Override
	public boolean generateLocalFullPath()
	{
		// mUID is copied from the signed-in user when the base constructor runs, so 0 means nobody
		// was signed in at that point.
		if (mUID == 0)
		{
			return false;
		}

		if (0 == mTeamID)
		{
			DTLog.e("mTeamID == 0");
			return false;
		}

		// 用户级文件夹
		setDirectory(DTTool.getSecretString(mUID), 1);
		setDecryptedDirectory(""+mUID, 1);

		// 群级文件夹
		setDirectory(DTTool.getSecretString(mTeamID), 2);
		setDecryptedDirectory(""+mTeamID, 2);

		mLocalFileName = "ITCMH";
		mDecryptedLocalFileName = "IMTeamChatMsgHistory";
		return true;
	}
}
