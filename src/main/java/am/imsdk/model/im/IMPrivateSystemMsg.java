/*
 * Holds one system message for a recipient UID and stores it as its own file. The JSON constructor
 * fills the recipient, send time, content and message ID from the server keys.
 * generateLocalFullPath then puts the recipient UID in directory slot 1 and uses the message ID as
 * the file name.
 */
package am.imsdk.model.im;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个系统消息，可序列化与反序列化
 */
public final class IMPrivateSystemMsg extends JsonFileModel
{
	public long mToUID;
	
	/**
	 * 消息ID
	 */
	public long mMsgID;
	
	/**
	 * IMSystemMessage实例对象
	 */
	public IMSystemMessage mSystemMessage = new IMSystemMessage();
	
	/**
	 * 构造函数
	 */
	public IMPrivateSystemMsg()
	{
		this.addForceField("mSystemMessage");
		this.addDirectory("ISMR");
		this.addDecryptedDirectory("IMSystemMsgRecord");
	}
	
	/**
	 * Json格式的IMSystemMessage对象，反序列化用
	 * 
	 * @param jsonObject IMSystemMessage实例对象的Json格式
	 */
	public IMPrivateSystemMsg(JSONObject jsonObject) {
		this();
		try {
			// Keys are read in order; a missing or mistyped key throws, so fields read before it
			// keep their values and the rest keep their defaults.
			this.mToUID = jsonObject.getLong("touid");
			this.mSystemMessage.mServerSendTime = jsonObject.getLong("sendtime");
			this.mSystemMessage.mContent = jsonObject.getString("msgcontent");
			this.mMsgID = jsonObject.getLong("systemmsgid");
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject.get error! jsonObject=" + jsonObject);
		}
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		// 该类的存储目录结构
		this.setDirectory(DTTool.getSecretString(this.mToUID), 1);
		this.setDecryptedDirectory(String.valueOf(this.mToUID), 1);
		this.mLocalFileName = DTTool.getSecretString(this.mMsgID);
		this.mDecryptedLocalFileName = String.valueOf(this.mMsgID);
		return true;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
