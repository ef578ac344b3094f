/*
 * Makes customUserID a friend of the current user in one step that sends two requests at once: an
 * IMSDKAgreeToFriendRequest user message through a FileMsgSendAction, and an
 * AddFriendOrBlacklistCmd on the Friends list for the target's UID. check() ends the task for
 * customer-service IDs, malformed IDs and IDs with no known UID. done() is called only after both
 * the message action and the command have succeeded, in either order. A message failure fails the
 * task, and the command's reply also posts a BuildFriendshipWithUser notification carrying the
 * message.
 */
package am.imsdk.relation;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.command2.AddFriendOrBlacklistCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class AddFriendTask extends ActionBase {
	/** 好友的customUserID */
	public String customUserID;

	/**
	 * Completion flags for the two parallel requests; whichever callback fires second sees the
	 * other flag set and calls done().
	 */
	private boolean friendDone = false;
	private boolean messageDone = false;

	public AddFriendTask() {
		stepCount = 1;
	}

	@Override
	public final void check() {
		// 输入参数
		if (IMCustomerServiceMgr.getInstance().getUID(customUserID) != 0) {
			// A nonzero UID from the customer-service manager marks the ID as a customer-service
			// account, which is refused.
			fail("You can't build friendship with customer service");
		}
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			doneWithIMSDKError();
			return;
		}
		// A UID of 0 means the users manager does not know this ID, so the task ends with an SDK
		// error.
		if(IMUsersMgr.getInstance().getUID(customUserID) == 0){
			doneWithIMSDKError();
		}
	}

	@Override
	public final void onStep(int step) {
		switch (step) {
		case 1:
			// 发送消息
			FileMsgSendAction send = new FileMsgSendAction();
			send.failedListener = new FailedListener() {
				@Override
				public final void onActionFailed(String error) {
					fail(error);
				}
			};
			send.doneEndListener = new DoneEndListener() {
				@Override
				public final void onActionDoneEnd() {
					if(friendDone){
						done();
					}else{
						messageDone = true;
					}
				}
			};
			// Declared final so the command's reply handler can post this same message object with
			// its notification.
			final IMUserMsg msg = new IMUserMsg();
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest;
			msg.mToCustomUserID = customUserID;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
			msg.mClientSendTime = startTime;
			
			send.userMsg = msg;
			send.timeoutSeconds = timeoutSeconds;
			send.start();

			AddFriendOrBlacklistCmd cmd = new AddFriendOrBlacklistCmd();
			cmd.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error, long commonErrorCode, JSONObject jsonObject) {
					// 失败时不处理
				}
			};
			cmd.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) {
					DTNotificationCenter.getInstance().postNotification(
							"BuildFriendshipWithUser",
							msg);
					if(messageDone){
						done();
					}else{
						friendDone = true;
					}
				}
			};
			cmd.listType = AddFriendOrBlacklistCmd.ListType.Friends;
			// The target UID is read from the message, so msg must already have mToCustomUserID
			// set when this line runs.
			cmd.uid = msg.getToUID();
			cmd.checkTimeout();
			break;
		}
	}
}
