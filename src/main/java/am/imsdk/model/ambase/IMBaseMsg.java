/*
 * Base for chat messages that extend JsonFileModel and carry their payload in mContent. For audio,
 * photo, file-text and group-membership types, mContent holds JSON text; getExtraData parses it
 * once into the mExtraData cache, and the duration, format, photo size, file ID, operation-user
 * and group getters read keys from that cache. Several of those getters fall back to mContent
 * itself when a key is missing. Every type test branches on IMUserMsg or IMTeamMsg, and any other
 * subclass is logged and treated as matching no media type.
 */
package am.imsdk.model.ambase;

import am.store.json.JsonFileModel;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMBaseMsg extends JsonFileModel{
	/**
	 * True for received messages; the IMUserMsg receive constructor sets it, and it decides which
	 * side counts as the opposite party.
	 */
	public boolean mIsRecv;
	public String mFromCustomUserID = "";
	
	/**
	 * Used by IMUserMsg to name the stored file of an unsent message and to build the send-status
	 * notification key.
	 */
	public long mClientSendTime;
	public long mServerSendTime;	//服务器接收该消息的时间
	public String mContent = "";
	
	/**
	 * Server-assigned ID; zero means none yet, which IMUserMsg uses to pick the file name and the
	 * loaded status.
	 */
	public long mMsgID;
	
	public IMBaseMsg() {
		mLevel = 2;
	}
	
	/**
	 * Looks up the sender's UID by custom user ID in IMUsersMgr, returning 0 when the ID fails the
	 * legality check; IMUserMsg replaces this with a lookup that also tries customer-service
	 * accounts.
	 */
	public long getFromUID() {
		if (!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID) , mFromCustomUserID=" + mFromCustomUserID);
			return 0;
		}
		
		return IMUsersMgr.getInstance().getUID(mFromCustomUserID);
	}
	
	/**
	 * Only audio messages of the two known subclasses get past the type checks; every other
	 * message logs and returns 0.
	 */
	public long getAudioDuration() {
		if (this instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg)this;
			if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio , userMsg.mUserMsgType=" + userMsg.mUserMsgType);
				return 0;
			}
		}else if (this instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Audio) {
				DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio , teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
				return 0;
			}
		}else {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return 0;
		}
		
		if (mExtraData == null) {
			 createExtraData();
		}
		
		if (mExtraData == null) {
			DTLog.e("mExtraData == null");
			return 0;
		}
		
		long durationInMilliSeconds = 0;
		try {
			// A missing key leaves 0 here, which the clamp below turns into one second.
			durationInMilliSeconds = mExtraData.getLong("durationInMilliSeconds");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Rounds half up to whole seconds, e.g. 1499 ms gives (1499+500)/1000 = 1 and 1500 ms
		// gives 2; anything under 500 ms rounds to 0 and is raised to 1.
		long durationInSeconds = (durationInMilliSeconds + 500) / 1000;
		if (durationInSeconds == 0) {
			durationInSeconds = 1;
		}
		
		return durationInSeconds;
	}
	
	/**
	 * Builds the mExtraData cache; after it runs, mExtraData is never null, either parsed from
	 * mContent or left as an empty object.
	 */
	private void createExtraData()
	{
		if (mExtraData != null) {
			return;
		}
		
		// Assigned before the type checks so that types without structured content keep an empty
		// object, and later calls stop at the null check above instead of repeating the work.
		mExtraData = new JSONObject();
		{
			if (this instanceof IMTeamMsg) {
				IMTeamMsg teamMsg = (IMTeamMsg)this;
				if (!isAudioMsg() 
						&& !isPhotoMsg() 
						&& !isFileTextMsg()
						&& teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser
						&& teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved
						) {
					return;
				}
			}
			if (this instanceof IMUserMsg) {
				IMUserMsg userMsg = (IMUserMsg)this;
				if (!isAudioMsg() 
						&& !isPhotoMsg() 
						&& !isFileTextMsg()
						&& userMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded
						&& userMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved) {
					return;
				}
			}
				
		}
		
		// Empty content keeps the empty object rather than failing the parse.
		if (mContent == null || mContent.length() == 0) {
			DTLog.e("mContent == null");
			return;
		}
		
		try {
			// On a parse error the assignment does not happen, so the empty object from above
			// stays in place.
			mExtraData = new JSONObject(mContent);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("new JSONObject JSONException ! mContent=" + mContent);
		}
	}
	
	public String getAudioFormat() {
		if (!isAudioMsg()) {
			DTLog.e("!isAudioMsg()");
			return "";
		}
		
		JSONObject extraData = getExtraData();
		
		// Default used when the extra data has no "format" key.
		String format = "iLBC";
		
		try {
			format = extraData.getString("format");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return format;
	}
	
	/**
	 * Lazily parses once; the cached object is returned on every later call, including any keys
	 * put into it by setFileID.
	 */
	public JSONObject getExtraData() {
		
		if (mExtraData != null) {
			return mExtraData;
		}
		
		createExtraData();
		
		return mExtraData;
	}
	
	public JSONObject mExtraData;
	
	/**
	 * Photo dimensions come from the "height" and "width" keys; a missing key logs the exception
	 * and gives 0.
	 */
	public double getPhotoHeight()
	{
		try {
			return getExtraData().getDouble("height");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public double getPhotoWidth()
	{
		try {
			return getExtraData().getDouble("width");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public boolean shouldHasFileID()
	{
		if (isAudioMsg() || isPhotoMsg() || isFileTextMsg()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only audio, photo and file-text messages carry a file ID; others log and return "".
	 */
	public String getFileID()
	{
		if (!shouldHasFileID()) {
			DTLog.e("!shouldHasFileID()");
			return "";
		}
		
		// Starting from mContent means a payload without a "fileID" key falls back to the raw
		// content, which must still pass the legality check.
		String fileID = mContent;
		

		try {
			fileID = getExtraData().getString("fileID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (!IMParamJudge.isFileIDLegal(fileID)) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID) , fileID=" + fileID);
			return "";
		}
		

		
		return fileID;
	}
	
	public void setFileID(String fileID)
	{
		if (!IMParamJudge.isFileIDLegal(fileID)) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID), fileID=" + fileID);
			return;
		}
		
		try {
			// Written into the cached extra data, so later getFileID calls see the new ID even
			// though mContent is rebuilt separately below.
			getExtraData().put("fileID", fileID);
			//remove progress
			JSONObject fixedExtraData = new JSONObject(getExtraData().toString());
			fixedExtraData.put("progress", null);
			mContent = fixedExtraData.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("JSONException ! fileID=" + fileID + " getExtraData().toString()=" + getExtraData().toString());
		}
	}
	
	/**
	 * True only for team messages announcing a member joining or being removed.
	 */
	public boolean shouldHasOperationUser()
	{
		if (!(this instanceof IMTeamMsg)) {
			return false;
		}
		IMTeamMsg teamMsg = (IMTeamMsg)this;
		
		if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser && teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Prefers a numeric "uid" key; when it is missing or 0, resolves the operation user's custom
	 * ID through IMUsersMgr.
	 */
	public long getOperationUID()
	{
		if (!shouldHasOperationUser()) 
		{
			DTLog.e("!shouldHasOperationUser()");
			return 0;
		}
		
		long uid = 0;
		try {
			uid = getExtraData().getLong("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (uid != 0) 
		{
			return uid;
		}
		
		String customUserID = getOperationCustomUserID();
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return 0;
		}
		
		return IMUsersMgr.getInstance().getUID(customUserID);
	}
	
	public String getOperationCustomUserID()
	{
		if (!shouldHasOperationUser()) 
		{
			DTLog.e("!shouldHasOperationUser()");
			return "";
		}
		

		String customUserID = "";
		
		// Exception ignored: a missing key leaves the empty string and falls through to the
		// mContent fallback.
		try {
			customUserID = getExtraData().getString("customUserID");
		} catch (JSONException e) {
		}
		
		if (IMParamJudge.isCustomUserIDLegal(customUserID)) {
			return customUserID;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(mContent)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return "";
		}
		
		return mContent;
	}
	
	
	
	/**
	 * User messages must be group-membership notices and read "groupID", falling back to mContent;
	 * team messages derive the group ID from mTeamID; anything else returns "".
	 */
	public String getGroupID()
	{
		if (this instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg)this;
			if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded || userMsg.mUserMsgType == IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved) 
			{
				String groupID = ""; 
				try {
					groupID = getExtraData().getString("groupID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (IMParamJudge.isGroupIDLegal(groupID)) 
				{
					return groupID;
				}
				
				if (!IMParamJudge.isGroupIDLegal(mContent)) {
					DTLog.e("!IMParamJudge.isGroupIDLegal(mContent)");
					return "";
				}
				return mContent;
			}else {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded && userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved ,userMsg.mUserMsgType=" + userMsg.mUserMsgType);
				return "";
			}
		}else if (this instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			return DTTool.getGroupIDFromTeamID(teamMsg.mTeamID);
			
		}
		
		DTLog.e("!(this instanceof IMTeamMsg)");
		return "";
	}
	
	public boolean isAudioMsg()
	{
		if (this instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg)this;
			if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.Audio) {
				return true;
			}
			return false;
		}else if (this instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if (teamMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.Audio) {
				return true;
			}
			return false;
		}else {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}
	}
	
	public boolean isPhotoMsg() 
	{
		if (this instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg)this;
			if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.Photo) {
				return true;
			}
			return false;
		}else if (this instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if (teamMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.Photo) {
				return true;
			}
			return false;
		}else {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}
	}
	
	/**
	 * Both the normal and the custom file-text variants count as file-text messages.
	 */
	public boolean isFileTextMsg() 
	{
		if (this instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg)this;
			if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.NormalFileText || userMsg.mUserMsgType == IMUserMsg.UserMsgType.CustomFileText) {
				return true;
			}
			return false;
		}else if (this instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if (teamMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.NormalFileText || teamMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.CustomFileText) {
				return true;
			}
			return false;
		}else {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}
	}
	
	public abstract String getSendStatusChangedNotificationKey();
}
