/*
 * Static API for the current user's recent groups, forwarding each call to RecentSessions. It
 * covers the list of group IDs, removal, a change listener, the per-group message count, indexed
 * IMGroupChatMessage lookup, and unread counts in total or per group. The class extends
 * JsonFileModel, but no method here touches instance state.
 */
package imsdk.data.recentgroups;

import am.store.json.JsonFileModel;
import am.imsdk.facade.RecentSessions;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**********************************************************************************************************************
 * 自己的最近群
 **********************************************************************************************************************/
public final class IMMyselfRecentGroups extends JsonFileModel
{
    /**
     * Kept public and empty; every other member is static, so an instance holds only what
     * JsonFileModel provides.
     */
    public IMMyselfRecentGroups()
    {
    }

    /**
     * 获取最近群列表
     * 
     * @return
     */
    public static ArrayList getGroupsList()
    {
        return RecentSessions.getRecentGroupIDs();
    }

    /**
     * 移除指定的最近群
     * 
     * @param groupID
     * @return
     */
    public static boolean removeGroup(String groupID)
    {
        return RecentSessions.removeRecentGroup(groupID);
    }

    /**
     * 设置最近群更新监听器
     * 
     * @param listener
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        RecentSessions.setDataChangedListener(listener);
    }

    /**
     * 获取一个群的消息记录的数量
     * 
     * @param groupID
     * @return
     */
    public static int getChatMessageCount(String groupID)
    {
        // Returns int, unlike the long unread counts; pair it with getGroupChatMessage, whose idx
        // is not range-checked here.
        return RecentSessions.getChatMsgCount(groupID);
    }

    /**
     * 根据索引获取一条群消息
     * 
     * @param groupID
     * @param idx
     * @return
     */
    public static IMGroupChatMessage getGroupChatMessage(String groupID, int idx)
    {
        return RecentSessions.getChatMessage(groupID, idx);
    }

    /**
     * 获取未读消息总数
     * 
     * @return
     */
    public static long getUnreadChatMessageCount()
    {
        return RecentSessions.getTotalUnreadCount();
    }

    /**
     * 清除所有最近群的未读消息数
     * 
     * @return
     */
    public static boolean clearUnreadChatMessage()
    {
        return RecentSessions.clearAllUnread();
    }

    /**
     * 清除指定最近群的未读消息数
     * 
     * @param groupID
     * @return
     */
    public static boolean clearUnreadChatMessage(String groupID)
    {
        // Per-group counterpart of clearUnreadChatMessage(); the boolean comes from
        // RecentSessions.clearUnread.
        return RecentSessions.clearUnread(groupID);
    }

    /**
     * 获取最新一次操作的错误信息
     * 
     * @return
     */
    public static String getLastError()
    {
        // Error text from RecentSessions, the same class behind every call here.
        return RecentSessions.getLastError();
    }
}
