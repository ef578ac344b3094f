/*
 * Wraps one chat message between users, held in an IMUserMsg, and exposes its sender, recipient,
 * text, times, status and direction read-only. The wrapper is bound at construction to
 * IMUserMsg.sCreatingUserMsg. Every getter first checks that binding, and when it is absent it
 * logs through DTLog and returns an empty string, 0 or false.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

/**********************************************************************************************************************
 * 一条用户之间的聊天消息
 **********************************************************************************************************************/
public final class IMChatMessage
{
    /**
     * Status codes to compare with getStatus: a definite failure, a definite success, or a
     * transfer still under way that may yet fail.
     */
    public static final int FAILURE           = -1;    // 一定失败
    public static final int SUCCESS           = 0;     // 一定成功
    public static final int SENDING_OR_RECVING = 1;    // 发送中或接收中，可能失败

    /**
     * The message that every getter reads. It is set only in the constructor and stays null when
     * nothing was staged.
     */
    private IMUserMsg       mUserMsg;

    /**
     * Takes the message staged in IMUserMsg.sCreatingUserMsg, so that field must be set before
     * this constructor runs; without it mUserMsg stays null and each getter logs and returns an
     * empty default.
     */
    public IMChatMessage()
    {
        if (IMUserMsg.sCreatingUserMsg == null) {
            DTLog.e("IMUserMsg.sCreatingUserMsg == null");
            return;
        }

        // Keeps a reference to the staged object rather than copying its fields, so later changes
        // to that object show through the getters.
        mUserMsg = IMUserMsg.sCreatingUserMsg;
    }

    /**
     * 获取发送这条消息的用户ID
     * 
     * @return
     */
    public final String getFromCustomUserID()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return "";
        }
        return mUserMsg.mFromCustomUserID;
    }

    /**
     * 获取接收这条消息的用户ID
     * 
     * @return
     */
    public final String getToCustomUserID()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return "";
        }
        return mUserMsg.mToCustomUserID;
    }

    /**
     * 获取消息内容
     * 
     * @return
     */
    public final String getText()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return "";
        }
        return mUserMsg.mContent;
    }

    /**
     * 获取消息发送时间
     * 
     * @return
     */
    public final long getClientSendTime()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return 0;
        }
        return mUserMsg.mClientSendTime;
    }

    /**
     * 获取消息被接收到服务器的时间
     * 
     * @return
     */
    public final long getServerSendTime()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return 0;
        }
        return mUserMsg.mServerSendTime;
    }

    /**
     * 获取消息状态
     * 
     * @return
     */
    public final int getStatus()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return 0;
        }
        return mUserMsg.mStatus;
    }

    /**
     * 这条消息是否是接收到的
     * 
     * @return
     */
    public final boolean isReceivedMessage()
    {
        if (mUserMsg == null) {
            DTLog.e("mUserMsg == null");
            return false;
        }
        return mUserMsg.mIsRecv;
    }
}
