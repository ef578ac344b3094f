/*
 * Caches one-to-one chat messages for the signed-in account in the three maps inherited from
 * IMBaseMsgsMgr. Unsent messages are keyed by client send time. Sent and received messages are
 * keyed by the peer's custom user ID plus the server msgID. Each getter returns the cached object
 * for its key if there is one; otherwise it builds an IMUserMsg, fills its identity fields, loads
 * it from file or JSON and caches it, so repeated calls return the same instance. Once the server
 * assigns a msgID, moveUnsentUserMsgToBeSent moves an outgoing message from the unsent map to the
 * sent map.
 */
package am.imsdk.model.amim;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMUserMsgsMgr extends IMBaseMsgsMgr
{
	/**
	 * Volatile, so that the unlocked first check in getInstance sees a fully constructed manager.
	 */
	private static volatile IMUserMsgsMgr sSingleton = null; 
	
	/**
	 * Checks only that the manager and the current account have nonzero UIDs. The peer ID is
	 * validated but is not part of the cache key.
	 */
	public final IMUserMsg getUnsentUserMsg(String toCustomUserID, long clientSendTime)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (IMPrivateMyself.getInstance().getUID() == 0)
		{
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return null;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID),toCustomUserID=" + toCustomUserID);
			return null;
		}
		
		// The unsent key is the send time alone, so 1700 gives "1700" whatever the peer.
		String mapKey = String.valueOf(clientSendTime);
		
		IMUserMsg retMsg = (IMUserMsg)mMapBaseMsgsUnsent.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		// The identity fields are filled before readFromFile, which loads what was stored for this
		// message. The return value of readFromFile is ignored, so a message with nothing on file
		// is still cached.
		retMsg = new IMUserMsg();
		retMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		retMsg.mToCustomUserID = toCustomUserID;
		retMsg.mClientSendTime = clientSendTime;
		retMsg.readFromFile();
		
		mMapBaseMsgsUnsent.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * Only valid when the manager belongs to the current account and the server has assigned a
	 * nonzero msgID.
	 */
	public final IMUserMsg getSentUserMsg(String toCustomUserID, long msgID)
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
		
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)");
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		// The key joins the peer and the server ID; peer "u1" with msgID 42 gives "u1_42".
		String mapKey = toCustomUserID + "_" + msgID;
		
		IMUserMsg retMsg = (IMUserMsg)mMapBaseMsgsSent.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		retMsg = new IMUserMsg();
		retMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		retMsg.mToCustomUserID = toCustomUserID;
		retMsg.mMsgID = msgID;
		retMsg.readFromFile();
		
		mMapBaseMsgsSent.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * This is the receiving mirror of getSentUserMsg. The peer is the sender, and the key uses the
	 * same peer_msgID form but in the received map.
	 */
	public final IMUserMsg getRecvUserMsg(String fromCustomUserID, long msgID)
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
		
		if (!IMParamJudge.isCustomUserIDLegal(fromCustomUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(fromCustomUserID),fromCustomUserID=" + fromCustomUserID);
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		String mapKey = fromCustomUserID + "_" + msgID;
		
		IMUserMsg retMsg = (IMUserMsg)mMapBaseMsgsRecv.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		retMsg = new IMUserMsg();
		retMsg.mFromCustomUserID = fromCustomUserID;
		retMsg.mMsgID = msgID;
		retMsg.mToCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		// Marks the message as incoming, with the peer as sender and this account as recipient.
		retMsg.mIsRecv = true;
		
		retMsg.readFromFile();
		
		mMapBaseMsgsRecv.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * Accepts only an outgoing message that has both a client send time and a server msgID. This
	 * is the point where it stops being found by send time and starts being found by peer and
	 * msgID.
	 */
	public final void moveUnsentUserMsgToBeSent(IMUserMsg userMsg)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID()," +
					"mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return;
		}
		
		if (userMsg == null)
		{
			DTLog.e("userMsg == null");
			return;
		}
		
		if (userMsg.mIsRecv == true)
		{
			DTLog.e("userMsg.mIsRecv is true");
			return;
		}
		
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
		
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)," +
					"userMsg.mToCustomUserID=" + userMsg.mToCustomUserID);
			return;
		}
		
		// These keys are built the same way as in getUnsentUserMsg and getSentUserMsg, so later
		// lookups by peer and msgID return this same object.
		String mapKeyForUnsent = String.valueOf(userMsg.mClientSendTime);
		String mapKeyForSent = userMsg.mToCustomUserID + "_" + userMsg.mMsgID;
		
		mMapBaseMsgsSent.put(mapKeyForSent, userMsg);
		mMapBaseMsgsUnsent.remove(mapKeyForUnsent);
	}
	
	/**
	 * Handles a server push. A missing "fromuid" or "msgid" key makes getLong throw, which returns
	 * null. So does a zero value.
	 */
	public final IMUserMsg getRecvUserMsg(JSONObject jsonObject)
	{
		if (mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID()," +
					"mUID=" + mUID + "IMPrivateMyself.getInstance().getUID()" + IMPrivateMyself.getInstance().getUID());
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
		
		long fromUID = 0;
		long msgID = 0;
		
		try
		{
			fromUID = jsonObject.getLong("fromuid");
			msgID = jsonObject.getLong("msgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			DTLog.e("jsonObject get error! jsonObject=" + jsonObject);
			return null;
		}
		
		if (fromUID == 0)
		{
			DTLog.e("fromUID == 0");
			return null;
		}
		
		if (msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		// The numeric sender UID is mapped to a custom user ID through the customer-service
		// manager first. The users manager is tried only when that lookup returns an empty string.
		String customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(fromUID);
		
		if (customUserID.length() == 0)
		{
			customUserID = IMUsersMgr.getInstance().getCustomUserID(fromUID);
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			return null;
		}
		
		// The same key form as getRecvUserMsg(String, long), so both overloads share cached
		// entries.
		String mapKey = customUserID + "_" + msgID;
		
		IMUserMsg retMsg = (IMUserMsg)mMapBaseMsgsRecv.get(mapKey);
		
		if (retMsg != null)
		{
			return retMsg;
		}
		
		// Built from the JSON itself rather than from file.
		retMsg = new IMUserMsg(jsonObject);
		
		mMapBaseMsgsRecv.put(mapKey, retMsg);
		
		return retMsg;
	}
	
	/**
	 * Double-checked locking: the lock is taken only while no instance exists.
	 */
	public static IMUserMsgsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized(IMUserMsgsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMUserMsgsMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	/**
	 * Always replaces the instance and its maps. References obtained earlier from getInstance keep
	 * pointing at the old manager.
	 */
	public static void newInstance()
	{
		synchronized(IMUserMsgsMgr.class)
		{
			sSingleton = new IMUserMsgsMgr();
		}
	}
}
