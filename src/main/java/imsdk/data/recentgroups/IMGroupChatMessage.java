/*
 * Read-only view of one group chat message, wrapping the IMTeamMsg found in the static
 * IMTeamMsg.sCreatingTeamMsg at construction. Code that creates one must set that static first. If
 * it is null, the constructor logs an error and leaves the wrapper empty, and every getter then
 * logs and returns a default: an empty string, 0 or false. Otherwise each getter reads one field
 * of the wrapped message.
 */
package imsdk.data.recentgroups;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

/**********************************************************************************************************************
 * 一条群组聊天消息
 **********************************************************************************************************************/
public final class IMGroupChatMessage
{
    /**
     * Status codes that getStatus passes through from the wrapped message's mStatus.
     */
    public static final int FAILURE           = -1;    // 一定失败
    public static final int SUCCESS           = 0;     // 一定成功
    public static final int SENDING_OR_RECVING = 1;    // 发送中或接收中，可能失败

    /**
     * Stays null when sCreatingTeamMsg was null at construction; each getter checks it first.
     */
    private IMTeamMsg       mTeamMsg;

    public IMGroupChatMessage()
    {
        if (IMTeamMsg.sCreatingTeamMsg == null) {
            DTLog.e("IMTeamMsg.sCreatingTeamMsg == null");
            return;
        }

        // Stores a reference to that same object, not a copy, so later changes to its fields show
        // through the getters.
        mTeamMsg = IMTeamMsg.sCreatingTeamMsg;
    }

    /**
     * 获取发送这条消息的用户ID
     * 
     * @return
     */
    public final String getFromCustomUserID()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return "";
        }
        return mTeamMsg.mFromCustomUserID;
    }

    /**
     * 获取群组ID
     * 
     * @return
     */
    public final String getGroupID()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return "";
        }
        // Unlike the other getters, the team ID is passed through DTTool.getSecretString rather
        // than returned as stored.
        return DTTool.getSecretString(mTeamMsg.mTeamID);
    }

    /**
     * 获取消息内容
     * 
     * @return
     */
    public final String getText()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return "";
        }
        return mTeamMsg.mContent;
    }

    /**
     * 获取消息发送时间
     * 
     * @return
     */
    public final long getClientSendTime()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return 0;
        }
        return mTeamMsg.mClientSendTime;
    }

    /**
     * 获取消息被接收到服务器的时间
     * 
     * @return
     */
    public final long getServerSendTime()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return 0;
        }
        return mTeamMsg.mServerSendTime;
    }

    /**
     * 获取消息状态
     * 
     * @return
     */
    public final int getStatus()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return 0;
        }
        // Compare the result against FAILURE, SUCCESS and SENDING_OR_RECVING.
        return mTeamMsg.mStatus;
    }

    /**
     * 这条消息是否是接收到的
     * 
     * @return
     */
    public final boolean isReceivedMessage()
    {
        if (mTeamMsg == null) {
            DTLog.e("mTeamMsg == null");
            return false;
        }
        return mTeamMsg.mIsRecv;
    }
}
