/*
 * Moves customUserID onto the current user's blacklist in four steps. Step 1 verifies the ID, and
 * step 2 resolves its UID and removes it from the Friends list if it is a friend. Step 3 sends an
 * IMSDKBlacklist user message, and step 4 sends an AddFriendOrBlacklistCmd on the BlackList. Each
 * step advances through nextStep() from its request's success callback, so the requests run one
 * after another and the uid stored in step 2 is read in step 4. Command failures go to
 * onRequestError and a message failure goes to fail().
 */
package am.imsdk.relation;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.command2.AddFriendOrBlacklistCmd;
import am.imsdk.command2.DelFriendOrBlacklistCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;

import org.json.JSONObject;

public final class BlacklistTask extends ActionBase {
	/** 加入黑名单的customUserID */
	public String customUserID = "";

	/**
	 * Resolved in step 2 and used by both the friend delete there and the blacklist command in
	 * step 4; it stays 0 until step 2 sets it.
	 */
	private long uid;

	public BlacklistTask() {
		stepCount = 4;
	}

	/**
	 * These three hooks are overridden with empty bodies, so the task adds no work of its own at
	 * prepare, done or failure.
	 */
	@Override
	public final void onPrepare() {}

	@Override
	public final void onDone() {}
	
	@Override
	public final void onFailed(String errorInfo) {}
	
	@Override
	public final void check() {
		// 输入参数
		if(IMCustomerServiceMgr.getInstance().getUID(customUserID) != 0){
			fail("Can't move customer service to blacklist");
		}
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {	
			doneWithIMSDKError();
			return;
		}
		
		// An ID that is already on the blacklist ends the task with an SDK error instead of being
		// added a second time.
		if(IMMyselfRelations.isMyBlacklistUser(customUserID)){
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int step) {
		switch (step) {
		case 1:
			// 校验customUserID
			verifyUserId(customUserID);
			break;
		case 2:
			// 获取uid
			uid = IMUsersMgr.getInstance().getUID(customUserID);
			if(uid == 0){
				doneWithIMSDKError();
				return;
			}

			// 检查对方是否已经是好友
			if (IMMyselfRelations.isMyFriend(customUserID) == false) {
				// The user is not a friend, so there is nothing to delete and step 3 starts
				// without a server request.
				nextStep();
				return;
			}

			// 删除好友
			DelFriendOrBlacklistCmd cmd1 = new DelFriendOrBlacklistCmd();
			cmd1.listType = AddFriendOrBlacklistCmd.ListType.Friends;
			cmd1.uid = uid;
			cmd1.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
				}
			};
			cmd1.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) {
					nextStep();
				}
			};
			cmd1.checkTimeout();
			break;
		case 3:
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
					// The blacklist command in step 4 is sent only after this message action has
					// succeeded.
					nextStep();
				}
			};
			final IMUserMsg msg = new IMUserMsg();
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKBlacklist;
			msg.mToCustomUserID = customUserID;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
			msg.mClientSendTime = startTime;
			
			send.userMsg = msg;
			send.timeoutSeconds = timeoutSeconds;
			send.start();

			break;
		case 4:
			// 添加黑名单
			AddFriendOrBlacklistCmd cmd2 = new AddFriendOrBlacklistCmd();
			cmd2.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
				}
			};
			cmd2.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) {
					nextStep();
				}
			};
			cmd2.listType = AddFriendOrBlacklistCmd.ListType.BlackList;
			// The same uid that step 2 resolved and used for the friend delete.
			cmd2.uid = uid;
			cmd2.checkTimeout();
			break;
		}
	}
}
