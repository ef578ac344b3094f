/*
 * Static nickname API that forwards to NicknameHelper for both the current user and other users.
 * The overloads of get and request without a user ID fetch the current user's ID from
 * IMMyself.getCustomUserID and then take the same helper path as the ID-taking overloads, so they
 * depend on that ID being set. commit takes no user ID, so it cannot change another user's
 * nickname, and it passes a version number with the new value.
 */
package imsdk.data.nickname;

import am.imsdk.facade.NicknameHelper;

import imsdk.data.IMMyself;

/**********************************************************************************************************************
 * 其它用户的昵称
 **********************************************************************************************************************/
public final class IMSDKNickname
{
    /**
     * 昵称是否成功初始化
     * 
     * @return
     */
    public static boolean isInitialized()
    {
        return NicknameHelper.isNicknameInited();
    }

    /**
     * 设置初始化监听器
     * 
     * @param listener
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        NicknameHelper.setInitializedListener(listener);
    }

    /**
     * 获取自己的昵称
     * 
     * @return
     */
    public static String get()
    {
        // Same lookup as get(String), with the ID taken from IMMyself at call time.
        return NicknameHelper.getNickname(IMMyself.getCustomUserID());
    }

    /**
     * 获取其它用户的昵称
     * 
     * @param customUserID
     * @return
     */
    public static String get(String customUserID)
    {
        return NicknameHelper.getNickname(customUserID);
    }

    /**
     * 请求某个用户的昵称，操作结果通过回调告知
     * 
     * @param customUserID
     * @param nicknameVersion
     * @param listener
     */
    public static void request(String customUserID, long nicknameVersion, IMMyself.OnActionResultListener listener)
    {
        // nicknameVersion goes to the helper with the request; the outcome is reported only
        // through the listener.
        NicknameHelper.requestNickname(customUserID, nicknameVersion, listener);
    }

    /**
     * 请求自己的昵称，操作结果通过回调告知
     * 
     * @param nicknameVersion
     * @param listener
     */
    public static void request(long nicknameVersion, IMMyself.OnActionResultListener listener)
    {
        NicknameHelper.requestNickname(IMMyself.getCustomUserID(), nicknameVersion, listener);
    }

    /**
     * 提交自己的昵称
     * 
     * @param nickname
     * @param nicknameVersion
     * @param listener
     */
    public static void commit(String nickname, long nicknameVersion, IMMyself.OnActionListener listener)
    {
        // Routes to the helper's resetNickname with the nickname, its version and the listener, in
        // the same order.
        NicknameHelper.resetNickname(nickname, nicknameVersion, listener);
    }

    /**
     * 获取最后一次操作的错误信息
     * 
     * @return
     */
    public static String getLastError()
    {
        return NicknameHelper.getLastError();
    }
}
