/*
 * Sends one message to a single user in two steps. check() requires legal recipient and sender
 * IDs, the current user as sender, content of at most 400 chars (null becomes empty) and a
 * non-zero client send time. Step 1 calls verifyUserId for the recipient. Step 2 resolves the
 * recipient's uid and sends a SendUserMsg command, storing the server's msgid and sendtime on
 * userMsg before done().
 */
package am.imsdk.d.msgtask;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.command.im.SendUserMsg;
import am.imsdk.action.ActionBase;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendUserMsgTask extends ActionBase {
    public IMUserMsg userMsg;
    
    public SendUserMsgTask() {
        stepCount = 2;
    }
    
    @Override
    public final void check() {
        if (userMsg == null) {
            doneWithIMSDKError();
            return;
        }
        
        if (! IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)) {
            doneWithIMSDKError();
            return;
        }
        
        if (! IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
            doneWithIMSDKError();
            return;
        }
        
        // The sender must be the current custom user ID held by IMPrivateMyself.
        if (! userMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
            doneWithIMSDKError();
            return;
        }
        
        if (userMsg.mContent == null) {
            userMsg.mContent = "";
        }
        
        if (userMsg.mContent.length() > 400) {
            doneWithIMSDKError();
            return;
        }
        
        if (userMsg.mClientSendTime == 0) {
            doneWithIMSDKError();
            return;
        }
    }
    
    @Override
    public final void onStep(int step) {
        switch (step) {
        case 1:
            verifyUserId(userMsg.mToCustomUserID);
            break;
            
        case 2:
            // The uid is looked up in IMCustomerServiceMgr first, then IMUsersMgr; if both return
            // 0, the task fails with an SDK error.
            long toUid = IMCustomerServiceMgr.getInstance().getUID(userMsg.mToCustomUserID);
            if (toUid == 0) {
                toUid = IMUsersMgr.getInstance().getUID(userMsg.mToCustomUserID);
            }
            if (toUid == 0) {
                doneWithIMSDKError();
                return;
            }
            
            SendUserMsg sendUserMsg = new SendUserMsg();
            sendUserMsg.toUid = toUid;
            sendUserMsg.msgContent = userMsg.mContent;
            sendUserMsg.msgType = userMsg.mUserMsgType;
            // Only IMSDKBlacklist messages are sent without push notification; every other type
            // requests it.
            if (userMsg.mUserMsgType == UserMsgType.IMSDKBlacklist) {
                sendUserMsg.pushNotify = false;
            } else {
                sendUserMsg.pushNotify = true;
            }
            
            sendUserMsg.failureListener = new FailureListener() {
                @Override
                public void onCommonFailed(SendError failureType,
                        long errorCode, JSONObject data) {
                    
                    // Request failures are passed to onRequestError with only the failure type;
                    // the error code and data are not used.
                    onRequestError(failureType);
                }
            };
            
            sendUserMsg.recvEndListener = new ReceiveListener() {
                @Override
                public void onRecvEnd(JSONObject data) throws JSONException {
                    // getLong throws if msgid or sendtime is missing, leaving done() uncalled.
                    userMsg.mMsgID = data.getLong("msgid");
                    userMsg.mServerSendTime = data.getLong("sendtime");
                    
                    done();
                }
            };
            
            // The command is triggered only after both listeners are attached.
            sendUserMsg.checkTimeout();
            break;
        }
    }
}
