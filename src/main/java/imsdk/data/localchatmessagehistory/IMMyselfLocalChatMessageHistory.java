/*
 * Static pass-through API over ChatMessageFacade for one user's local chat history, keyed by
 * customUserID. It covers indexed and latest-message lookup, the message count, removal of the
 * whole history, an expression-file download and the last error text. Every method forwards its
 * arguments unchanged and returns the facade's result, so behavior on unknown IDs or bad indexes
 * is decided there.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.facade.ChatMessageFacade;

import imsdk.data.IMMyself;

/**********************************************************************************************************************
 * 本地的聊天历史记录
 **********************************************************************************************************************/
public final class IMMyselfLocalChatMessageHistory
{
    /**
     * 根据游标获取指定聊天记录
     * @param customUserID
     * @param index
     * @return
     */
    public static IMChatMessage getChatMessage(String customUserID, int index)
    {
        // index is not range-checked here; it reaches the facade exactly as given.
        return ChatMessageFacade.getChatMessageAt(customUserID, index);
    }
    
    /**
     * 获取该聊天记录库中最后一条聊天内容
     * @param customUserID
     * @return
     */
    public static IMChatMessage getLastChatMessage(String customUserID)
    {
        return ChatMessageFacade.getLatestChatMessage(customUserID);
    }
    
    /**
     * 获取该聊天记录库中一共有多少条数据
     * @param customUserID
     * @return
     */
    public static long getChatMessageCount(String customUserID)
    {
        return ChatMessageFacade.getChatMessageCount(customUserID);
    }
    
    /**
     * 移除该聊天记录库中的所有数据
     * @param customUserID
     */
    public static void removeAllChatMessage(String customUserID)
    {
        ChatMessageFacade.removeChatHistory(customUserID);
    }
    
    /**
     * 获取最后一次操作的错误原因
     * @return
     */
    public static String getLastError()
    {
        // Returns the error text ChatMessageFacade holds, so read it right after the call whose
        // failure needs explaining.
        return ChatMessageFacade.getLastError();
    }
    
    /**
     * 下载表情
     * @param listener
     */
    public static void downloadExpressionFile(final IMMyself.OnActionDownloadProgressListener listener)
    {
        // Progress and outcome reach the caller only through the listener; nothing is returned.
        ChatMessageFacade.downloadWithProgress(listener);
    }
}
