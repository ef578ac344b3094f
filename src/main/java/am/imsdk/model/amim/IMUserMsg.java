/*
 * One-to-one chat message built either locally or from a received server JSON object, with sender
 * and recipient kept as custom user IDs. UIDs are resolved on demand through IMUsersMgr, then
 * IMCustomerServiceMgr. generateLocalFullPath places each message under a per-user,
 * per-conversation directory and names the file from the server message ID or, before one exists,
 * the client send time. readFromFile restores the send status from whether a message ID is
 * present, and getUserChatMessage lazily wraps the message in an IMChatMessage.
 */
package am.imsdk.model.amim;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserMsg extends IMBaseMsg{

	public String mToCustomUserID = "";
	public UserMsgType mUserMsgType = UserMsgType.Normal;
	
	
	/**
	 * Integer codes used in the "msgtype" field; fromInt maps a code back through sValuesArray and
	 * returns null for unlisted codes such as 7 or 42.
	 */
	public enum UserMsgType
	{
		Normal(0),  Unit(1), Audio(2), Photo(3), NormalFileText(4), Video(5), File(6), System(9), 
		IMSDKFriendRequest(10),IMSDKAgreeToFriendRequest(11),IMSDKRejectToFriendRequest(12),IMSDKBlacklist(13),IMSDKNotice(20),IMSDKNoticeFileText(24),
		IMSDKGroupNoticeBeAdded(31),IMSDKGroupNoticeBeRemoved(32),Custom(100),CustomFileText(104);
		
		private static final SparseArray sValuesArray = new SparseArray();
		static{
			for(UserMsgType item : values()){
				sValuesArray.put(item.getValue(), item);
			}
			}
		private final int value;
		private UserMsgType(int value){
			this.value = value;
		}
		
		public final int getValue(){
			return this.value;
		}
		public static UserMsgType fromInt(final int value){
			UserMsgType item = (UserMsgType)sValuesArray.get(value);
			if(item == null){
				DTLog.e("type == null");
				return null;
			}
			return item;
		}
	}
	
	/**
	 * Registers these field names with the base model's ignore list; mExtraData and
	 * mUserChatMessage are both rebuilt lazily from other fields.
	 */
	public IMUserMsg()
	{
		addIgnoreField("mStatus");
		addIgnoreField("mState");
		
		addIgnoreField("mUserChatMessage");
		
		addIgnoreField("mExtraData");
	}
	
	/**
	 * Fills a received message from server keys; a zero or unresolvable UID, or a missing key,
	 * returns early and leaves the fields read so far set and the rest at their defaults.
	 */
	public IMUserMsg(JSONObject recvJsonObject)
	{
		this();
		if (recvJsonObject == null) {
			DTLog.e("recvJsonObject == null");
			return;
		}
		
		{
			mIsRecv = true;
			
			long uid = 0;
			try {
				mServerSendTime = recvJsonObject.getLong("sendtime");
				mContent = recvJsonObject.getString("msgcontent");
				mMsgID = recvJsonObject.getLong("msgid");
				
				// An unknown type code stores null here, since fromInt returns null for it.
				mUserMsgType = UserMsgType.fromInt(recvJsonObject.getInt("msgtype"));
				
				uid = recvJsonObject.getLong("touid");
				if (uid == 0) {
					DTLog.e("uid == 0");
					return;
				}
				
				// Customer-service accounts are tried first, then ordinary users; an empty result
				// from both stops parsing before the sender is read.
				mToCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(uid);
				if (mToCustomUserID.length() == 0)
				{
					mToCustomUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
					
				}
				if (mToCustomUserID.length() == 0) {
					DTLog.e("mToCustomUserID.length() == 0");
					return;
				}
				
				uid = recvJsonObject.getLong("fromuid");
				if (uid == 0) {
					DTLog.e("uid == 0");
					return;
				}
				mFromCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(uid);
				if (mFromCustomUserID.length() == 0)
				{
					mFromCustomUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("recvJsonObject.get error! recvJsonObject=" + recvJsonObject);
				return;
			}
			mStatus = 0;
		}
	}
	
	public int mStatus = 0;
	public static IMUserMsg sCreatingUserMsg;
	
	
	private boolean showMsgTime;
	
	public boolean isShowMsgTime() {
		return showMsgTime;
	}

	public void setShowMsgTime(boolean showMsgTime) {
		this.showMsgTime = showMsgTime;
	}
	
	private IMChatMessage mUserChatMessage;
	/**
	 * Caches the wrapper; the first call builds it and later calls return the same instance, only
	 * logging when the type is not normal, audio or photo.
	 */
	public IMChatMessage getUserChatMessage()
	{
	    if(mUserChatMessage != null)
	    {
	    	if (mUserMsgType != UserMsgType.Normal && mUserMsgType != UserMsgType.Audio && mUserMsgType != UserMsgType.Photo) {
				DTLog.e("mUserMsgType != UserMsgType.Normal && mUserMsgType != UserMsgType.Audio && mUserMsgType != UserMsgType.Photo");
			}
	        return mUserChatMessage;
	    }
	    
	    // the new IMChatMessage reads its data from sCreatingUserMsg while being built
	    IMUserMsg.sCreatingUserMsg = this;
	    mUserChatMessage = new IMChatMessage();
	    // Cleared right after construction so a later IMChatMessage built elsewhere does not pick
	    // up this message.
	    IMUserMsg.sCreatingUserMsg = null;
	    return mUserChatMessage;
	}
	
	/**
	 * For a received message the opposite party is the sender, otherwise the recipient; with no
	 * signed-in user it returns 0.
	 */
	public long getOppositeUID()
	{
		if (IMPrivateMyself.getInstance().getUID() == 0) 
		{
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return 0;
		}
		
	    if (this.mIsRecv) 
	    {
	        return this.getFromUID();
	    }else
	    {
	        return this.getToUID();	
	    }
	}
	
	public String getOppositeCustomUserID()
	{
		if (IMPrivateMyself.getInstance().getUID() == 0) 
		{
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return "";
		}
		


	    if (this.mIsRecv)
		{
			return this.mFromCustomUserID;
		}

		return this.mToCustomUserID;
	}
	
	@Override
	public long getFromUID() {
		//only for user msg
		if (this.mFromCustomUserID.length() == 0) {
			DTLog.e("mFromCustomUserID.length() == 0");
			return 0;
		}
		
		long fromUID = IMUsersMgr.getInstance().getUID(this.mFromCustomUserID);
		
		if (fromUID != 0) {
			return fromUID;
		}
		
		return IMCustomerServiceMgr.getInstance().getUID(this.mFromCustomUserID);
	}
	
	public long getToUID()
	{
		//only for user msg
		if (this.mToCustomUserID.length() == 0) {
			DTLog.e("mToCustomUserID.length() == 0");
			return 0;
		}
		long toUID = IMUsersMgr.getInstance().getUID(this.mToCustomUserID);
		
		if (toUID != 0) {
			return toUID;
		}
		
		// As in getFromUID, recipients unknown to the user manager may be customer-service accounts.
		return IMCustomerServiceMgr.getInstance().getUID(this.mToCustomUserID);
	}

	
	@Override
	public boolean generateLocalFullPath() {
		if (IMPrivateMyself.getInstance().getUID() == 0) 
		{
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return false;
		}
		
		// Unit messages get no local path, so they are never stored as files by this method.
		if (mUserMsgType == UserMsgType.Unit) {
			DTLog.e("mUserMsgType == UserMsgType.Unit");
			return false;
		}
		
		this.setDirectory("IUM", 0);//IUM (imsdk=>im)
		this.setDecryptedDirectory("IMUserMsg", 0);
		
		String firstSecretDir = DTTool.getSecretString(IMPrivateMyself.getInstance().getUID());
		this.setDirectory(firstSecretDir, 1);
		this.setDecryptedDirectory(String.valueOf(IMPrivateMyself.getInstance().getUID()), 1);;
		
		String oppositeCustomUserID = getOppositeCustomUserID();
		if (oppositeCustomUserID.length() == 0) {
			return false;
		}
		
		this.setDirectory(DTTool.getMD5String(oppositeCustomUserID), 2);
		this.setDecryptedDirectory(oppositeCustomUserID, 2);
		
		// Received messages need a server ID; e.g. ID 42 gives the decrypted name "R_42". Sent
		// messages use "S_" plus the ID once assigned, and before that the bare client send time,
		// e.g. "1000".
		if (mIsRecv)
		{
		    if (mMsgID == 0) 
		    {
				DTLog.e("mMsgID == 0");
				return false;
			}
		
			this.mLocalFileName = "R_" +  DTTool.getSecretString(mMsgID);
			this.mDecryptedLocalFileName = "R_" + mMsgID;
		}
		else
		{
		    if (mMsgID != 0) 
		    {
		        this.mLocalFileName = "S_" +  DTTool.getSecretString(mMsgID);
		        this.mDecryptedLocalFileName = "S_" + mMsgID;
		        
			}else
			{
				this.mLocalFileName = DTTool.getSecretString(mClientSendTime);
		        this.mDecryptedLocalFileName = "" + mClientSendTime;
		        
			}
		}
		return true;
	}

	
	@Override
	public String getSendStatusChangedNotificationKey() {
		if (mIsRecv) {
			DTLog.e("mIsRecv is true");
			return "";
		}
		
		return this.mToCustomUserID + this.mClientSendTime;
	}

	
	@Override
	public boolean readFromFile() {
		// Reading is refused until the recipient is set.
		if(mToCustomUserID == null || mToCustomUserID.length() ==0){
			return false;
		}
		
		boolean fileRead = super.readFromFile();
		
		if (fileRead) {
			if (mMsgID != 0)
			{
				//should be normal msg or fetched msg or media msg has been uploaded and received ack	
			    this.mStatus = 0;
			}
			else
			{
			    // Status -1 marks a stored message that still has no server ID; messages with an
			    // ID load with status 0.
			    this.mStatus = -1;
			}
		}
		
		return fileRead;
	}
}
