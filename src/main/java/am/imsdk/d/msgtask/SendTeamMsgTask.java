/*
 * Sends one team message to the server in a single step. check() rejects messages with no type, an
 * illegal team or sender ID, a sender other than the current user, content over 400 chars, or no
 * client send time; null content becomes empty. The step builds a SendTeamMsg command and chooses
 * push notification by message type. On the server reply it stores msgid and sendtime on teamMsg
 * before done(), and request failures go to onRequestError.
 */
package am.imsdk.d.msgtask;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.command.im.SendTeamMsg;
import am.imsdk.action.ActionBase;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendTeamMsgTask extends ActionBase {
    public IMTeamMsg teamMsg;
    
    public SendTeamMsgTask() {
        this.stepCount = 1;
    }
    
    @Override
    public final void check() {
        if (teamMsg == null) {
            doneWithIMSDKError();
            return;
        }
        
        if (teamMsg.mTeamMsgType == null) {
            doneWithIMSDKError();
            return;
        }
        
        if (! IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
            doneWithIMSDKError();
            return;
        }
        
        if (! IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
            doneWithIMSDKError();
            return;
        }
        
        // Only messages whose sender equals the current custom user ID from IMPrivateMyself are
        // accepted.
        if (! teamMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
            doneWithIMSDKError();
            return;
        }
        
        if (teamMsg.mContent == null) {
            teamMsg.mContent = "";
        }
        
        // Longer text has to go through SendTeamFileMsgTask, which uploads it as a file using the
        // same 400-char limit.
        if (teamMsg.mContent.length() > 400) {
            doneWithIMSDKError();
            return;
        }
        
        if (teamMsg.mClientSendTime == 0) {
            doneWithIMSDKError();
            return;
        }
    }

    @Override
    public final void onStep(int step) {
        switch (step) {
        case 1:
            // A team ID of 0 is rejected again here, before any command is built.
            if (teamMsg.mTeamID == 0) {
                doneWithIMSDKError();
                return;
            }
            
            SendTeamMsg sendTeamMsg = new SendTeamMsg();
            sendTeamMsg.toTeamId = teamMsg.mTeamID;
            sendTeamMsg.msgContent = teamMsg.mContent;
            sendTeamMsg.msgType = teamMsg.mTeamMsgType;
            
            // SDK group-event messages and Custom messages go out without push notification. Every
            // other type, for example Normal or Photo, requests it.
            if (teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupInfoUpdate || 
                teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupNewUser || 
                teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupUserRemoved || 
                teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted ||
                teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupQuit ||
                teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted ||
                teamMsg.mTeamMsgType == TeamMsgType.Custom) {
                
                sendTeamMsg.pushNotify = false;
            } else {
                sendTeamMsg.pushNotify = true;
            }
            
            sendTeamMsg.failureListener = new FailureListener() {
                @Override
                public void onCommonFailed(SendError failureType,
                        long errorCode, JSONObject data) {
                    
                    onRequestError(failureType);
                }
            };
            
            sendTeamMsg.recvEndListener = new ReceiveListener() {
                @Override
                public void onRecvEnd(JSONObject data) throws JSONException {
                    // getLong throws JSONException if msgid or sendtime is missing, in which case
                    // done() is not reached.
                    long msgId = data.getLong("msgid");
                    long serverSendTime = data.getLong("sendtime");
                    
                    teamMsg.mMsgID = msgId;
                    teamMsg.mServerSendTime = serverSendTime;
                    
                    done();
                }
            };
            
            // The command is triggered through checkTimeout() only after both listeners are
            // attached.
            sendTeamMsg.checkTimeout();
            break;
        }
    }
}
