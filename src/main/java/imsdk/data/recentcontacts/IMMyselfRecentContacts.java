/*
 * Static API for the recent-contacts list and its unread-message counters, forwarding every call
 * to RecentContactsFacade. Contacts come back as a raw ArrayList of IDs or as one ID at an index.
 * Unread counts and clears exist both in total and per customUserID. Boolean results come straight
 * from the facade, and getLastError returns its error text to explain a failed call.
 */
package imsdk.data.recentcontacts;

import am.imsdk.facade.RecentContactsFacade;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**********************************************************************************************************************
 * 最近联系人
 **********************************************************************************************************************/
public final class IMMyselfRecentContacts
{
    /**
     * 获取最近联系人列表（ID）
     * 
     * @return
     */
    public static ArrayList getUsersList()
    {
        // Raw ArrayList, so element types are unchecked at compile time and callers must cast
        // entries themselves.
        return RecentContactsFacade.getRecentCustomUserIDs();
    }

    /**
     * 在索引处获取最近联系人的ID
     * 
     * @param idx
     * @return
     */
    public static String getUser(int idx)
    {
        // idx is not range-checked here; it goes to the facade as given.
        return RecentContactsFacade.getRecentCustomUserID(idx);
    }

    /**
     * 删除最近联系人
     * 
     * @param customUserID
     * @return
     */
    public static boolean removeUser(String customUserID)
    {
        return RecentContactsFacade.removeRecentContact(customUserID);
    }

    /**
     * 设置最近联系人列表更新监听器
     * 
     * @param listener
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        RecentContactsFacade.setOnDataChangedListener(listener);
    }

    /**
     * 获取未读消息总数
     * 
     * @return
     */
    public static long getUnreadChatMessageCount()
    {
        return RecentContactsFacade.getTotalUnreadCount();
    }

    /**
     * 清除所有最近联系人的未读消息数
     * 
     * @return
     */
    public static boolean clearUnreadChatMessage()
    {
        return RecentContactsFacade.clearAllUnread();
    }

    /**
     * 获取指定未读消息数
     * 
     * @param customUserID
     * @return
     */
    public static long getUnreadChatMessageCount(String customUserID)
    {
        // Differs from the no-argument overload only by the customUserID, which routes to
        // getUnreadCount instead of getTotalUnreadCount.
        return RecentContactsFacade.getUnreadCount(customUserID);
    }

    /**
     * 清除指定最近联系人的消息数
     * 
     * @param customUserID
     * @return
     */
    public static boolean clearUnreadChatMessage(String customUserID)
    {
        // Per-user counterpart of clearUnreadChatMessage(); its boolean comes from clearUnread.
        return RecentContactsFacade.clearUnread(customUserID);
    }

    /**
     * 获取最新一次操作的错误信息
     * 
     * @return
     */
    public static String getLastError()
    {
        return RecentContactsFacade.getLastError();
    }
}
