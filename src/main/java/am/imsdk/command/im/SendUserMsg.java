/*
 * Builds the body of a message to one user: msgtype, touid and msgcontent, plus an "apnstext" push
 * text when pushNotify is set. The push text starts with the sender's custom user ID from
 * IMPrivateMyself. Its wording depends on the type: normal text, friend request, accepting or
 * rejecting one, photo or audio.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendUserMsg extends Packet {

	public long toUid;

	public UserMsgType msgType;

	public String msgContent;

	public boolean pushNotify;

	@Override
	public final void onResponse(JSONObject recvJsonObject) {

	}

	@Override
	public final void buildJson() throws JSONException {

		// A target uid of 0 is logged and nothing is put into the body.
		if (toUid == 0) {
			DTLog.e("mToUID == 0");
			return;
		}

		// Null content becomes "" so the msgcontent key is always present.
		if (msgContent == null) {
			msgContent = "";
		}

		sendJson.put("msgtype", msgType.getValue());
		sendJson.put("touid", toUid);
		sendJson.put("msgcontent", msgContent);

		if (pushNotify) {

			// E.g. type Photo with pushNotify true gives the custom user ID followed by the
			// picture-message wording. With pushNotify false no apnstext is put at all.
			if (msgType == UserMsgType.Normal) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 给您发送了一条消息");
			} else if (msgType == UserMsgType.IMSDKAgreeToFriendRequest) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 同意加您为好友");
			} else if (msgType == UserMsgType.IMSDKRejectToFriendRequest) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 拒绝加您为好友");
			} else if (msgType == UserMsgType.IMSDKFriendRequest) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 请求加您为好友");
			} else if (msgType == UserMsgType.Photo) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 发来一条图片消息");
			} else if (msgType == UserMsgType.Audio) {

				sendJson.put("apnstext", IMPrivateMyself.getInstance().getCustomUserID() + " 发来一条语音消息");
			} else {

				DTLog.e("mUserMsgType=" + msgType);
			}
		}
	}

	/**
	 * Defaults are Normal type, empty content and no push; toUid stays 0 until set, and buildJson
	 * refuses 0.
	 */
	public SendUserMsg() {
		super();

		toUid = 0;
		msgType = UserMsgType.Normal;
		msgContent = "";
		pushNotify = false;

		commandType = CmdType.IM_CMD_IM_SEND_USER_MSG.getValue();
	}
}
