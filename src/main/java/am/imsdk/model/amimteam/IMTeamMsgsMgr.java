/*
 * Caches group-chat messages for the signed-in account in the three maps from IMBaseMsgsMgr.
 * Unsent messages are keyed by client send time; sent and received messages are keyed by
 * teamID_msgID. Each getter returns the cached object or builds an IMTeamMsg, sets its team, ID
 * and direction, loads it from file or JSON and caches it. moveUnsentTeamMsgToBeSent files an
 * acknowledged message under its sent key. Every getter and the move first require that mUID is
 * nonzero and equals the current account's UID.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMTeamMsgsMgr extends IMBaseMsgsMgr
{
	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile IMTeamMsgsMgr sSingleton = null;
	
	public final IMTeamMsg getUnsentTeamMsg(long teamID, long clientSendTime)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID()," +
					"mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return null;
		}
		
		if (teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		
		// The send time is not checked here. The key is just its decimal text, so 1700 gives
		// "1700".
		String mapKey = String.valueOf(clientSendTime);
		
		IMTeamMsg retMsg = (IMTeamMsg)mMapBaseMsgsUnsent.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		retMsg = new IMTeamMsg();
		retMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		retMsg.mTeamID = teamID;
		retMsg.mClientSendTime = clientSendTime;
		retMsg.readFromFile();
		
		mMapBaseMsgsUnsent.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	public final IMTeamMsg getSentTeamMsg(long teamID, long msgID)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID()");
			return null;
		}
		
		if (teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		// Team 7 with msgID 42 gives "7_42". The received map uses the same form, but the maps are
		// separate.
		String mapKey = teamID + "_" + msgID;
		
		IMTeamMsg retMsg = (IMTeamMsg)mMapBaseMsgsSent.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		retMsg = new IMTeamMsg();
		retMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		retMsg.mTeamID = teamID;
		retMsg.mMsgID = msgID;
		retMsg.readFromFile();
		
		mMapBaseMsgsSent.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	public final IMTeamMsg getRecvTeamMsg(long teamID, long msgID)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID() mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return null;
		}
		
		if (teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		String mapKey = teamID + "_" + msgID;
		
		IMTeamMsg retMsg = (IMTeamMsg)mMapBaseMsgsRecv.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		// The sender is not set here. The team, msgID and direction are the fields the file name
		// depends on.
		retMsg = new IMTeamMsg();
		retMsg.mTeamID = teamID;
		retMsg.mMsgID = msgID;
		retMsg.mIsRecv = true;
		retMsg.readFromFile();
		
		mMapBaseMsgsRecv.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * The key is built as in getRecvTeamMsg(long, long), so a pushed message and a later lookup by
	 * IDs reach the same object.
	 */
	public final IMTeamMsg getRecvTeamMsg(JSONObject jsonObject)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID()," +
					"mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return null;
		}
		
		if (jsonObject == null)
		{
			DTLog.e("jsonObject == null");
			return null;
		}
		
		if (!(jsonObject instanceof JSONObject))
		{
			DTLog.e("!(jsonObject instanceof JSONObject)");
			return null;
		}
		
		long teamID = 0;
		long msgID = 0;
		
		try
		{
			teamID = jsonObject.getLong("toteamid");
			msgID = jsonObject.getLong("msgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("jsonObject.get JSONException, jsonObject=" + jsonObject);
			return null;
		}
		
		if (teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		String mapKey = teamID + "_" + msgID;
		
		IMTeamMsg retMsg = (IMTeamMsg)mMapBaseMsgsRecv.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		// The JSON constructor may return a partly filled message, which is still cached.
		retMsg = new IMTeamMsg(jsonObject);
		
		mMapBaseMsgsRecv.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * Requires an outgoing message carrying its send time, server msgID and team.
	 */
	public final void moveUnsentTeamMsgToBeSent(IMTeamMsg teamMsg)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID(), mUID=" + mUID + 
					" IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return;
		}
		
		if (teamMsg == null)
		{
			DTLog.e("teamMsg == null");
			return;
		}
		
		if (teamMsg.mIsRecv == true)
		{
			DTLog.e("teamMsg.mIsRecv");
			return;
		}
		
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
		
		if (teamMsg.mTeamID == 0)
		{
			DTLog.e("teamMsg.mTeamID == 0");
			return;
		}
		
		String mapKeyForUnsent = String.valueOf(teamMsg.mClientSendTime);
		String mapKeyForSent = teamMsg.mTeamID + "_" + teamMsg.mMsgID;
		
		mMapBaseMsgsSent.put(mapKeyForSent, teamMsg);
		// The unsent key is mapped to null rather than removed. getUnsentTeamMsg treats a null
		// result as a miss and rebuilds from file.
		mMapBaseMsgsUnsent.put(mapKeyForUnsent, null);
	}
	 
	/**
	 * The lock is taken only while no instance exists.
	 */
	public static IMTeamMsgsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized(IMTeamMsgsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMTeamMsgsMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	/**
	 * Always replaces the instance, discarding all three maps. Earlier references keep the old
	 * manager.
	 */
	public static void newInstance()
	{
		synchronized(IMTeamMsgsMgr.class)
		{
			sSingleton = new IMTeamMsgsMgr();
		}
	}
}
