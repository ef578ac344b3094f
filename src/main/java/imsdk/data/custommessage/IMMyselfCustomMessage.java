/*
 * Sends custom messages to one user at a time and delivers incoming ones to a single static
 * listener. send validates its input, applies a one-second rate limit, builds and saves an unsent
 * IMUserMsg, and records it in the recipient's custom history. It then starts a FileMsgSendAction
 * whose callbacks complete the history and report to the caller. Receiving works through an
 * observer on DTNotificationCenter, registered once during class initialization, which filters
 * messages before handing them on. Results are reported with commonActionSuccess and
 * commonActionFailure, inherited from IMMyselfFacade.
 */
package imsdk.data.custommessage;

import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.facade.IMMyselfFacade;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * <p>发送和接收自定义消息</p>
 */
public final class IMMyselfCustomMessage extends IMMyselfFacade {

    /**
     * Wall-clock millis of the last send that passed validation. 0 means there has been none yet
     * and skips the rate check. It is shared by every send.
     */
    private static long sLastSendCustomMessageTime = 0;
    private static OnReceiveCustomMessageListener sReceiveCustomMessageListener;


    /**
     * 功能：发送自定义消息
     * 数据验证
     * 1）customUserID必须合法
     * 2）消息内容必须合法
     * @param text 自定义消息文本
     * @param customUserID 消息接收人ID
     * @return 本次发送的key
     */
    public static long send(String text, String customUserID) {
        // Passes 0 as the timeout and null as the listener, so the caller gets only the returned
        // key.
        return send(text, customUserID, 0, null);
    }

    /**
     * 功能：发送自定义消息
     * 数据验证
     * 1）customUserID必须合法
     * 2）消息内容必须合法
     * 3）距上次发送不足1秒时失败
     * @param text 自定义消息文本
     * @param customUserID 消息接收人ID
     * @param timeoutSeconds 网络超时时长，单位为秒
     * @param listener 发送是否成功回调
     * @return 本次发送的key
     */
    public static long send(String text, final String customUserID, final long timeoutSeconds, final IMMyself.OnActionListener listener) {

        // The key is the current time in whole seconds; for example, 12,345 ms gives 12. It is
        // returned on every path, including failures, and also serves as the message lookup key
        // and the action's start time.
        final long msgKey = System.currentTimeMillis() / 1000;

        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            commonActionFailure(listener, "sendCustomMessage", msgKey);
            return msgKey;
        }

        if (!IMParamJudge.isIMTextLegal(text)) {
            commonActionFailure(listener, "sendCustomMessage", msgKey);
            return msgKey;
        }


        // Rejects a send less than one second after the previous accepted one. With the last send
        // at 5,000 ms, a send at 5,700 ms gives 700 < 1000 and fails, while one at 6,000 ms goes
        // through. The input-check failures above leave the timestamp untouched.
        if (sLastSendCustomMessageTime != 0
                && System.currentTimeMillis() - sLastSendCustomMessageTime < 1000) {
            commonActionFailure(listener, "sendCustomMessage", msgKey, "发送频率太快");
            return msgKey;
        }

        // Set before the message is built, so a later failure in this method still counts toward
        // the one-second limit.
        sLastSendCustomMessageTime = System.currentTimeMillis();

        // Gets a message object keyed by recipient and msgKey. Its fields are filled and saved to
        // file before the history records its send time.
        final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(customUserID, msgKey);

        if (userMsg == null) {
            DTLog.e("userMsg == null");
            commonActionFailure(listener, "sendCustomMessage", msgKey, "IMSDK Error");
            return msgKey;
        }

        userMsg.mToCustomUserID = customUserID;
        userMsg.mContent = text;
        userMsg.mUserMsgType = IMUserMsg.UserMsgType.Custom;
        userMsg.saveFile();

        // Stored as unsent in the custom history and marked as sent once the action is done,
        // as sendText does for texts.
        final IMUserCustomMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(customUserID);

        // Once the message is saved, a missing history ends the send with a generic error.
        if (history == null) {
            DTLog.e("history == null");
            commonActionFailure(listener, "sendCustomMessage", msgKey, "IMSDK Error");
            return msgKey;
        }

        history.insertUnsentUserMsg(userMsg.mClientSendTime);
        history.saveFile();

        // Posted before the action starts, so observers learn of the unsent entry before any send
        // result.
        DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

        FileMsgSendAction action = new FileMsgSendAction();
        // On success the history entry is switched from unsent to sent and saved before the caller
        // is told. On failure the entry stays unsent and only the caller is notified.
        action.doneEndListener = new ActionBase.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                history.replaceUnsentUserMsgToSent(userMsg);
                history.saveFile();

                commonActionSuccess(listener, "sendCustomMessage", msgKey);
            }
        };
        action.failedEndListener = new ActionBase.FailedEndListener() {
            @Override
            public void onActionFailedEnd(String errorText) {
                commonActionFailure(listener, "sendCustomMessage", msgKey, errorText);
            }
        };
        action.userMsg = userMsg;
        action.timeoutSeconds = timeoutSeconds;
        action.startTime = msgKey;
        action.start();

        return msgKey;
    }


    public interface OnReceiveCustomMessageListener {
        /**
         * 功能：收到自定义消息
         * @param text 接收到的自定义消息文本
         * @param fromCustomUserID 发送对象
         * @param serverSendTime 发送消息的服务器时间
         */
        void onReceiveCustomMessage(final String text, final String fromCustomUserID,
                                    final long serverSendTime);
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null stops delivery.
     */
    public static void setOnReceiveCustomMessageListener(final OnReceiveCustomMessageListener onReceiveCustomMessageListener) {
        sReceiveCustomMessageListener = onReceiveCustomMessageListener;
    }

    static {
        // Runs once, when the class is first initialized. Incoming custom messages therefore reach
        // the listener only after some static member of this class has been used.
        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveCustomMessage",
                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        if (!(arg instanceof IMUserMsg)) {
                            DTLog.e("!(data instanceof IMUserMsg)");
                            return;
                        }

                        IMUserMsg userMsg = (IMUserMsg)arg;

                        // Drops outgoing messages and messages that are not of type Custom. It
                        // also drops messages that arrive while not logged in and messages not
                        // addressed to this account's nonzero uid. Only a message that passes
                        // every check reaches the listener.
                        if(!userMsg.mIsRecv){
                            DTLog.e("!userMsg.mIsRecv");
                            return;
                        }

                        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Custom) {
                            DTLog.e("userMsg.mUserMsgType != UserMsgType.Custom"
                                    + ",userMsg.mUserMsgType=" + userMsg.mUserMsgType);
                            return;
                        }

                        // Compares against Logined only, so a message arriving while Reconnecting
                        // or in any other state is dropped without a log entry.
                        if (IMMyselfFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
                            return;
                        }

                        if (IMPrivateMyself.getInstance().getUID() == 0) {
                            DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
                            return;
                        }

                        if(userMsg.getToUID()==0) {
                            DTLog.e("userMsg.getToUID() == 0");
                            return;
                        }

                        if(userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
                            DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()"
                                            + ",userMsg.getToUID()=" + userMsg.getToUID()
                            );
                            return;
                        }

                        if (sReceiveCustomMessageListener != null) {
                            sReceiveCustomMessageListener.onReceiveCustomMessage(
                                    userMsg.mContent
                                    , userMsg.mFromCustomUserID
                                    , userMsg.mServerSendTime
                            );
                        }

                    }
                }
        );
    }

}
