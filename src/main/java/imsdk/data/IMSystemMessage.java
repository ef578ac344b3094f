/*
 * Holds one system message's text and the server's send time, as public fields with plain getters.
 */
package imsdk.data;

/**
 * 一条系统文本消息
 */
public class IMSystemMessage {
	/**
	 * 消息文本
	 */
	public String mContent = "";
	
	/**
	 * 服务器发送消息的时间
	 */
	public long mServerSendTime;
	
	public IMSystemMessage() {
	}
	
	/**
	 * 功能：获取消息文本
	 */
	public String getContent() {
		return mContent;
	}
	
	/**
	 * 功能：获取服务器发送消息的时间
	 */
	public long getServerSendTime() {
		return mServerSendTime;
	}
}
