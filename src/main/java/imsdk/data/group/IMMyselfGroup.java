package imsdk.data.group;

import am.imsdk.facade.GroupManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 该类用于对用户自身群列表信息进行管理
 */
public final class IMMyselfGroup
{
    /**
     * 返回用户自身群组模块是否初始化完成
     *
     * @return 群组模块初始化完成则返回true，否则返回false
     */
    public static boolean isInitialized()
    {
        return GroupManager.isGroupModuleReady();
    }

    /**
     * 设置群组模块初始化完成监听器
     *
     * @param listener 相关监听器
     */
    public static void setOnInitializedListener(final IMMyself.OnInitializedListener listener)
    {
        GroupManager.setInitializedListener(listener);
    }

    /**
     * 设置监听器，用于监听群组事件
     *
     * @param groupEventsListener 群组事件监听器
     */
    public static void setOnGroupEventsListener(OnGroupEventsListener groupEventsListener)
    {
        GroupManager.setGroupEventsListener(groupEventsListener);
    }

    /**
     * 设置监听器，用于接收群组工作状态监听器
     *
     * @param listener 监听器
     */
    public static void setOnGroupActionsListener(OnGroupActionsListener listener)
    {
        GroupManager.setGroupActionsListener(listener);
    }

    /**
     * 设置监听器，用于接收群发消息监听器
     *
     * @param listener 监听器
     */
    public static void setOnGroupMessageListener(OnGroupMessageListener listener)
    {
        GroupManager.setGroupMessageListener(listener);
    }

    /**
     * 获取自己所有群组列表引用
     *
     * @return 群列表，
     */
    public static ArrayList getMyGroupsList()
    {
        // Returns the list from GroupManager as is; the docs call it a reference, so it should not
        // be changed.
        return GroupManager.getGroupIDList();
    }

    /**
     * 获取自己所建群组的列表引用
     *
     * @return 群组列表，
     */
    public static ArrayList getMyOwnGroupIDList()
    {
        // Returns GroupManager's list as is, like getMyGroupsList; it is described as a reference,
        // not a copy.
        return GroupManager.getOwnGroupIDList();
    }

    /**
     * 判断某群ID是否在自己的群列表中
     *
     * @param groupID 群ID
     * @return 如果传入的groupID(群ID)在自己的群列表中，返回true，否则返回false
     */
    public static boolean isGroupInMyList(String groupID)
    {
        return GroupManager.isInGroupList(groupID);
    }

    /**
     * 判断目标群组是否自己的群组
     *
     * @param groupID 群ID
     * @return 判断目标群组是否自己的群组，是则返回true，否则返回false
     */
    public static boolean isMyOwnGroup(String groupID)
    {
        return GroupManager.isOwnGroup(groupID);
    }

    /**
     * 请求创建群组
     *
     * @param groupName 群名
     * @param listener  相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long createGroup(String groupName, IMMyself.OnActionResultListener listener)
    {
        return GroupManager.createGroup(groupName, listener);
    }

    /**
     * 请求删除群组
     *
     * @param groupID  群ID
     * @param listener 相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long deleteGroup(String groupID, IMMyself.OnActionListener listener)
    {
        return GroupManager.dismissGroup(groupID, listener);
    }

    /**
     * 请求添加群成员
     *
     * @param groupID          群ID
     * @param member_customUID 群成员的自定义ID
     * @param listener         相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long addMember(String groupID, String member_customUID, IMMyself.OnActionListener listener)
    {
        return GroupManager.addGroupMember(member_customUID, groupID, listener);
    }

    /**
     * 请求移除群成员
     *
     * @param groupID          群ID
     * @param member_customUID 群成员的自定义ID
     * @param listener         相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long removeMember(String groupID, String member_customUID, IMMyself.OnActionListener listener)
    {
        return GroupManager.removeGroupMember(member_customUID, groupID, listener);
    }

    /**
     * 发送文本消息到指定群中
     *
     * @param groupID     群ID
     * @param text        要发送的文本内容
     * @param listener    相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long sendText(String groupID, String text, IMMyself.OnActionListener listener)
    {
        return GroupManager.sendText(text, groupID, listener);
    }

    /**
     * 开始录音，用于发送语音到指定群中
     *
     * @param groupID 群ID
     */
    public static boolean startRecording(String groupID)
    {
        // Recording is bound to the group here; stopRecording takes no group ID and sends to the
        // group given at the last successful start.
        return GroupManager.startRecording(groupID);
    }

    /**
     * 结束录音并发送
     *
     * @param isCancel 是否取消结束录音并发送操作
     */
    public static long stopRecording(boolean isCancel, long timeoutSeconds, IMMyself.OnActionListener listener)
    {
        // isCancel true ends the recording without sending; timeoutSeconds is passed on to GroupManager
        // unchanged.
        return GroupManager.stopRecordingAndSend(isCancel, timeoutSeconds, listener);
    }

    /**
     * 发送图片消息到指定群中
     *
     * @param bitmap           要发送的图片
     * @param groupID          群ID
     * @param progressListener 相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long sendBitmap(Bitmap bitmap, String groupID, long timeoutSeconds, IMMyself.OnActionProgressListener progressListener)
    {
        // timeoutSeconds is passed on to GroupManager unchanged with the bitmap; progress is reported
        // through progressListener.
        return GroupManager.sendBitmap(bitmap, groupID, timeoutSeconds, progressListener);
    }

    /**
     * 请求退出群组
     *
     * @param groupID  群ID
     * @param listener 相关回调监听器
     * @return 标识本次发起的请求行为的时间戳
     */
    public static long quitGroup(String groupID, IMMyself.OnActionListener listener)
    {
        return GroupManager.quitGroup(groupID, listener);
    }

    /**
     * 获取上一次群发文本消息的时间，单位毫秒
     */
    public static long getLastSendTextTimeMillis()
    {
        // Unlike the request methods, which return seconds, this value is in milliseconds.
        return GroupManager.getLastSendTime();
    }

    /**
     * 返回上次IMMyselfGroup类产生的错误信息
     * <p/>
     * <br><font color="red"><b>*当请求行为结果返回失败时，可以从IMMyself.OnActionListener的回调函数的参数中获取出错信息，同时也可以用此接口单独获取</b></font>
     *
     * @return 最后一次操作的错误信息
     */
    public static String getLastError()
    {
        return GroupManager.getLastError();
    }

    /**
     * 群组事件监听器，返回群组行为工作状态监听器，带时间戳
     */
    public interface OnGroupActionsListener
    {
        /**
         * 请求行为成功返回监听器，带时间戳
         *
         * @param Action_timestamp 标识本次的时间戳
         */
        void onActionSuccess(String groupID, long Action_timestamp);

        /**
         * 请求行为失败返回监听器，带时间戳
         *
         * @param errorMsg         错误信息
         * @param Action_timestamp 标识本次的时间戳
         */
        void onActionFailure(String groupID, String errorMsg, long Action_timestamp);
    }

    /**
     * 群组事件监听器，接收群组相关事件
     */
    public interface OnGroupEventsListener
    {
        /**
         * 初始化完成回调
         */
        void onInitialized();

        /**
         * 群显名改变
         *
         * @param groupID   群ID
         * @param groupName 群组显名
         */
        void onGroupNameUpdated(String groupID, String groupName, long Action_timestamp);

        /**
         * 群组自定义信息改变
         *
         * @param groupID          群ID
         * @param customGroupInfo  群自定义信息
         * @param Action_timestamp 标识本次的时间戳
         */
        void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long Action_timestamp);

        /**
         * 群成员改变
         *
         * @param memberList       群成员列表
         * @param groupID          群ID
         * @param Action_timestamp 标识本次的时间戳
         */
        void onGroupMemberUpdated(ArrayList memberList, String groupID, long Action_timestamp);

        /**
         * 群删除通知
         *
         * @param groupID          群ID
         * @param groupName        群名
         * @param Action_timestamp 标识本次的时间戳
         */
        void onGroupDeletedByUser(String groupID, String groupName, long Action_timestamp);

        /**
         * 你已加入该群回调
         *
         * @param groupID          群ID
         * @param Action_timestamp 标识本次的时间戳
         */
        void onAddedToGroup(String groupID, long Action_timestamp);

        /**
         * 你已被踢出出该群回调
         *
         * @param groupID          群ID
         * @param groupName        群名
         * @param Action_timestamp 标识本次的时间戳
         */
        void onRemovedFromGroup(String groupID, String groupName, long Action_timestamp);
    }

    /**
     * 群组消息监听器，接收群成员、群组发出的事件
     */
    public interface OnGroupMessageListener
    {
        /**
         * 文字消息回调
         *
         * @param groupID          消息来源群组ID
         * @param customUserID     消息发送者ID
         * @param messageContent   文字消息内容
         * @param Action_timestamp 标识本次的时间戳
         */
        void onReceiveText(String groupID, String customUserID, String messageContent, long Action_timestamp);

        /**
         * 自定义消息回调
         *
         * @param groupID                  消息来源群组ID
         * @param customUserID             消息来源用户ID
         * @param customMessageBase64Value 自定义类容(base64模式)
         * @param Action_timestamp         标识本次的时间戳
         */
        void onReceiveCustomMessage(String groupID, String customUserID, String customMessageBase64Value, long Action_timestamp);

        /**
         * 图片通知回调
         *
         * @param groupID          消息来源群组ID
         * @param customUserID     消息来源用户ID
         * @param filePath         图片的绝对路径
         * @param Action_timestamp 标识本次的时间戳
         */
        void onReceiveBitmapMessage(String groupID, String customUserID, String filePath, long Action_timestamp);

        /**
         * 图片通知并返回图片回调
         *
         * @param groupID          消息来源群组ID
         * @param customUserID     消息来源用户ID
         * @param bitmap           返回的图片
         * @param Action_timestamp 标识本次的时间戳
         */
        void onReceiveBitmap(Bitmap bitmap, String groupID, String customUserID, long Action_timestamp);

        /**
         * 下载图片进度监听器
         *
         * @param progress         下载进度
         * @param groupID          消息来源群组ID
         * @param customUserID     消息来源用户ID
         * @param Action_timestamp 标识本次的时间戳
         */
        void onReceiveBitmapProgress(double progress, String groupID, String customUserID, long Action_timestamp);
    }
}
