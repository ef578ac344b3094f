/*
 * Static API for the current user's friend list and blacklist, forwarding every call to
 * FriendRelations. Listeners cover initialization, changes to each list separately or both
 * together, and the friend-request events of OnRelationsEventListener. Queries return raw
 * ArrayLists of IDs or booleans. Each changing call takes a target user, a caller-supplied
 * timestamp and an OnActionListener and returns the facade's long. The send and reject wrappers
 * reorder their arguments before forwarding, so the facade's parameter order differs from this
 * class's.
 */
package imsdk.data.relations;

import am.imsdk.facade.FriendRelations;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**********************************************************************************************************************
 * 自己与其它用户的关系
 **********************************************************************************************************************/
public final class IMMyselfRelations
{
    /**
     * 特殊事件监听器
     */
    public static interface OnRelationsEventListener
    {
        /**
         * Unlike the other callbacks, this one carries no user ID or timestamp.
         */
        public abstract void onInitialized();

        /**
         * Only this callback and the reject callback carry text; the agree and friendship
         * callbacks pass just the user ID and timestamp.
         */
        public abstract void onReceiveFriendRequest(String customUserID, String extraMsg, long timestamp);

        public abstract void onReceiveAgreeToFriendRequest(String customUserID, long timestamp);

        public abstract void onReceiveRejectToFriendRequest(String customUserID, String reason, long timestamp);

        public abstract void onBuildFriendshipWithUser(String customUserID, long timestamp);
    }

    /**
     * 是否初始化成功
     * 
     * @return
     */
    public static boolean isInitialized()
    {
        return FriendRelations.isRelationsInited();
    }

    /**
     * 设置初始化成功的回调
     * 
     * @param listener
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        FriendRelations.setInitializedListener(listener);
    }

    /**
     * 设置好友列表更新监听器
     * 
     * @param listener
     */
    public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        FriendRelations.setFriendsDataChangedListener(listener);
    }

    /**
     * 设置黑名单更新监听器
     * 
     * @param listener
     */
    public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        FriendRelations.setBlacklistDataChangedListener(listener);
    }

    /**
     * 设置好友列表和黑名单更新监听器
     * 
     * @param listener
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Uses its own facade call, separate from the two list-specific setters above.
        FriendRelations.setDataChangedListener(listener);
    }

    /**
     * 设置特殊事件监听器
     * 
     * @param listener
     */
    public static void setOnRelationsEventListener(OnRelationsEventListener listener)
    {
        // The one hook for the callbacks declared in OnRelationsEventListener.
        FriendRelations.setRelationsEventListener(listener);
    }

    /**
     * 获取好友列表（ID）
     * 
     * @return
     */
    public static ArrayList getFriendsList()
    {
        // Raw ArrayList, so entries are untyped at compile time and callers must cast them.
        return FriendRelations.getFriendsList();
    }

    /**
     * 获取黑名单列表（ID）
     * 
     * @return
     */
    public static ArrayList getBlacklist()
    {
        return FriendRelations.getBlacklist();
    }

    /**
     * 某用户是否是好友
     * 
     * @param customUserID
     * @return
     */
    public static boolean isMyFriend(String customUserID)
    {
        return FriendRelations.isFriend(customUserID);
    }

    /**
     * 某用户是否在黑名单中
     * 
     * @param customUserID
     * @return
     */
    public static boolean isMyBlacklistUser(String customUserID)
    {
        // Checks the blacklist only; the friends list is queried separately by isMyFriend.
        return FriendRelations.isBlacklisted(customUserID);
    }

    /**
     * 向某用户发送好友请求
     * 
     * @param toCustomUserID
     * @param requestMessage
     * @param timestamp
     * @param listener
     * @return
     */
    public static long sendFriendRequest(String toCustomUserID, String requestMessage, long timestamp, IMMyself.OnActionListener listener)
    {
        // Argument order changes here: the facade takes requestMessage first and toCustomUserID
        // second. Both are Strings, so swapping them would still compile and send the wrong
        // values.
        return FriendRelations.sendFriendRequest(requestMessage, toCustomUserID, timestamp, listener);
    }

    /**
     * 同意与某用户的好友请求
     * 
     * @param fromCustomUserID
     * @param timestamp
     * @param listener
     * @return
     */
    public static long agreeToFriendRequest(String fromCustomUserID, long timestamp, IMMyself.OnActionListener listener)
    {
        // Arguments keep their order here, unlike the send and reject wrappers.
        return FriendRelations.agreeToFriendRequest(fromCustomUserID, timestamp, listener);
    }

    /**
     * 拒绝和理由是requestMessage的用户交朋友
     * 
     * @param fromCustomUserID
     * @param requestMessage
     * @param timestamp
     * @param listener
     * @return
     */
    public static long rejectToFriendRequest(String fromCustomUserID, String requestMessage, long timestamp, IMMyself.OnActionListener listener)
    {
        // As in sendFriendRequest, the message moves ahead of the user ID for the facade. Keep
        // this order when editing, since both parameters are Strings.
        return FriendRelations.rejectFriendRequest(requestMessage, fromCustomUserID, timestamp, listener);
    }

    /**
     * 将某用户从好友列表移除
     * 
     * @param customUserID
     * @param timestamp
     * @param listener
     * @return
     */
    public static long removeUserFromFriendsList(String customUserID, long timestamp, IMMyself.OnActionListener listener)
    {
        // timestamp is supplied by the caller and forwarded unchanged; nothing here reads a clock.
        return FriendRelations.removeFriend(customUserID, timestamp, listener);
    }

    /**
     * 将某用户移动到黑名单
     * 
     * @param customUserID
     * @param timestamp
     * @param listener
     * @return
     */
    public static long moveUserToBlacklist(String customUserID, long timestamp, IMMyself.OnActionListener listener)
    {
        // Same shape as the other changing calls: target ID, timestamp, listener, and the facade's
        // long returned.
        return FriendRelations.addToBlacklist(customUserID, timestamp, listener);
    }

    /**
     * 从黑名单移除某用户
     * 
     * @param customUserID
     * @param timestamp
     * @param listener
     * @return
     */
    public static long removeUserFromBlacklist(String customUserID, long timestamp, IMMyself.OnActionListener listener)
    {
        // Reverse of moveUserToBlacklist, with the same argument order.
        return FriendRelations.removeFromBlacklist(customUserID, timestamp, listener);
    }

    /**
     * 获取最新一次操作的错误信息
     * 
     * @return
     */
    public static String getLastError()
    {
        // Error text from FriendRelations, the class behind every call here.
        return FriendRelations.getLastError();
    }
}
