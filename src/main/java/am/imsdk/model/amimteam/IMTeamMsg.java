/*
 * Models one group-chat message on top of IMBaseMsg, adding the group's ID, a numeric message type
 * and a status. It is built either empty, then filled by IMTeamMsgsMgr before readFromFile, or
 * from a server JSON push. generateLocalFullPath derives the three directory levels and the file
 * name, each in an encoded form and a plain form, from the account UID, the group ID, the
 * direction and msgID or send time. getGroupChatMessage lazily wraps a Normal message in an
 * IMGroupChatMessage, exposing this object through the static sCreatingTeamMsg while that wrapper
 * is constructed.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMTeamMsg extends IMBaseMsg
{
	public long mTeamID = 0L;//群的teamid。不要和基类里的mMsgID混淆!
	
	public boolean showMsgTime = false;
	
	public enum TeamMsgType
	{
		Normal(0),//文本类型
		Unit(1),
		Audio(2),//语音消息
		Photo(3),//图片类型
		NormalFileText(4),
		System(9),
		Video(20),//短视频类消息
		IMSDKGroupInfoUpdate(10),//当群信息被更新时收到的消息
		IMSDKGroupNewUser(11),//有新用户加入群时收到的消息
		IMSDKGroupUserRemoved(12),//群成员被移除时收到的消息
		IMSDKGroupDeleted(13),//当群被删除时，所有的群成员收到的消息
		IMSDKGroupQuit(14),//当某个群成员主动退出群时，所有的群成员收到的消息
		Custom(100),//定制化类型
		CustomFileText(104);//定制化文本类型
		
		/**
		 * Maps each wire code to its constant. It is filled in the static block below, after all
		 * constants exist.
		 */
		private static final SparseArray sValuesArray = new SparseArray();
		
		static
		{
			for (TeamMsgType type : TeamMsgType.values())
			{
				sValuesArray.put(type.getValue(), type);
			}
		}
		
		private final int value;
		
		private TeamMsgType(int value)
		{
			this.value = value;
		}
		
		public final int getValue()
		{
			return value;
		}
		
		/**
		 * Returns null for a code with no constant, for example 5 or 101, after logging.
		 */
		public static TeamMsgType fromInt(int type)
		{
			TeamMsgType resultType = (TeamMsgType)sValuesArray.get(type);
			
			if (resultType == null)
			{
				DTLog.e("type == null");
				return null;
			}
			
			return resultType;
		}
	}
	
	public TeamMsgType mTeamMsgType = TeamMsgType.Normal;
	
	/**
	 * Set to 0 for server-side messages. readFromFile sets it to -1 when the stored message has no
	 * msgID.
	 */
	public int mStatus = 0;
	
	private IMGroupChatMessage mGroupChatMessage;
	
	/**
	 * Non-null only during the IMGroupChatMessage constructor call in getGroupChatMessage.
	 */
	public static IMTeamMsg sCreatingTeamMsg = null;
	
	public IMTeamMsg()
	{
		addIgnoreField("mStatus");
		addIgnoreField("mState");
		addIgnoreField("mGroupChatMessage");
		addIgnoreField("mExtraData");
	}
	
	/**
	 * The fields are assigned in order and any failure returns early. A zero "toteamid", for
	 * example, leaves content, msgID and type set but no sender.
	 */
	public IMTeamMsg(JSONObject serverJsonObject)
	{
		this();
		
		try
		{
			this.mIsRecv = true;
			this.mServerSendTime = serverJsonObject.getLong("sendtime");
			this.mContent = serverJsonObject.getString("msgcontent");
			this.mMsgID = serverJsonObject.getLong("msgid");
			this.mTeamMsgType = TeamMsgType.fromInt(serverJsonObject.getInt("msgtype"));//无法识别的类型会返回null
			this.mTeamID = serverJsonObject.getLong("toteamid");
			
			if (this.mTeamID == 0)
			{
				DTLog.e("mTeamID == 0");
				return;
			}
			
			long fromUID = serverJsonObject.getLong("fromuid");
			
			if (fromUID == 0)
			{
				DTLog.e("fromUID == 0");
				return;
			}
			
			// The sender is resolved only through the users manager.
			this.mFromCustomUserID = IMUsersMgr.getInstance().getCustomUserID(fromUID);
			
			if (!IMParamJudge.isCustomUserIDLegal(this.mFromCustomUserID))
			{
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID)," +
						"mFromCustomUserID=" + this.mFromCustomUserID);
				return;
			}
			
			this.mStatus = 0;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			DTLog.e("serverJsonObject.get error! serverJsonObject=" + serverJsonObject);
			return;
		}
	}
	
	/**
	 * A wrapper that is already cached is returned even if the type has since changed; that case
	 * is only logged. A non-Normal message without a wrapper yields null.
	 */
	public IMGroupChatMessage getGroupChatMessage()
	{
		if (mGroupChatMessage != null)
		{
			if (mTeamMsgType != TeamMsgType.Normal)
			{
				DTLog.e("mTeamMsgType != TeamMsgType.Normal,mTeamMsgType=" + mTeamMsgType);
			}
			
			return mGroupChatMessage;
		}
		
		if (mTeamMsgType != TeamMsgType.Normal)
		{
			DTLog.e("mTeamMsgType != TeamMsgType.Normal,mTeamMsgType=" + mTeamMsgType);
			return null;
		}
		
		// Set around the constructor call so that the new IMGroupChatMessage can reach its source
		// message through the static, then cleared.
		IMTeamMsg.sCreatingTeamMsg = this;
		
		mGroupChatMessage = new IMGroupChatMessage();
		
		IMTeamMsg.sCreatingTeamMsg = null;
		
		return mGroupChatMessage;
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		// A message with no group cannot be placed in a directory, so this fails without logging.
		if (mTeamID == 0)
		{
			return false;
		}

		if (mIsRecv == true)
		{
			if (mMsgID == 0)
			{
				DTLog.e("mMsgID == 0");
				return false;
			}
		}
		else
		{
			if (mMsgID == 0 && mClientSendTime == 0)
			{
				DTLog.e("mMsgID == 0 && mClientSendTime == 0");
				return false;
			}
		}
		
		if (IMPrivateMyself.getInstance().getUID() == 0)
		{
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return false;
		}
		
		if (mTeamMsgType == TeamMsgType.Unit)
		{
			DTLog.e("mTeamMsgType == TeamMsgType.Unit");
			return false;
		}
		
		// Level 0 is a fixed folder, level 1 is this account's UID, and level 2 is the group. Each
		// level is set once in encoded form and once in plain form.
		setDirectory("ITM", 0);
		setDecryptedDirectory("IMTeamMsg", 0);
		
		setDirectory(DTTool.getSecretString(IMPrivateMyself.getInstance().getUID()), 1);
		setDecryptedDirectory(String.valueOf(IMPrivateMyself.getInstance().getUID()), 1);
		
		// The group ID string is derived from mTeamID and validated. Its MD5 then names the
		// encoded directory.
		String groupID = DTTool.getSecretString(mTeamID);
		
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
			return false;
		}
		
		setDirectory(DTTool.getMD5String(groupID), 2);
		setDecryptedDirectory(groupID, 2);
		
		// Received messages are named "R_"+msgID. Sent messages are named "S_"+msgID once the
		// server has assigned one, and otherwise by send time alone. For example, unsent time 1700
		// gives "1700", but the same message with msgID 42 gives "S_42", so the name changes after
		// acknowledgement.
		if (mIsRecv == true)
		{
			if (mMsgID == 0)
			{
				DTLog.e("mMsgID == 0");
				return false;
			}
			
			mLocalFileName = "R_" + DTTool.getSecretString(mMsgID);
			
			mDecryptedLocalFileName = "R_" + mMsgID;
		}
		else
		{
			if (this.mMsgID != 0)
			{
				this.mLocalFileName = "S_" + DTTool.getSecretString(mMsgID);
				this.mDecryptedLocalFileName = "S_" + this.mMsgID;
			}
			else
			{
				this.mLocalFileName = DTTool.getSecretString(mClientSendTime);
				this.mDecryptedLocalFileName = String.valueOf(mClientSendTime);
			}
		}
		
		return true;
	}
	
	/**
	 * Maps the sender's custom ID back to a numeric UID. An illegal ID gives 0.
	 */
	@Override
	public long getFromUID()
	{
		if (!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID),mFromCustomUserID=" + mFromCustomUserID);
			return 0;
		}
		
		return IMUsersMgr.getInstance().getUID(mFromCustomUserID);
	}
	
	@Override
	public String getSendStatusChangedNotificationKey()
	{
		// Team 7 with send time 1700 gives "7_team_1700".
		return this.mTeamID + "_" + "team" + "_" + this.mClientSendTime;
	}

	/**
	 * As in IMUserMsg, a message read back without a server msgID was never acknowledged, so its
	 * status is -1; one with a msgID is 0.
	 */
	@Override
	public boolean readFromFile()
	{
		boolean fileRead = super.readFromFile();

		// mStatus is left unchanged when nothing was read.
		if (fileRead)
		{
			this.mStatus = (mMsgID != 0) ? 0 : -1;
		}

		return fileRead;
	}
}
