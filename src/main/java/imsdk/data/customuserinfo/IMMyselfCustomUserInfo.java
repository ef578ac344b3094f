/*
 * Gives the current user static access to their own custom user info. Each method forwards to
 * CustomUserInfoFacade and returns its result unchanged, so the state, the listeners and the last
 * error are all kept in that facade.
 */
package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserInfoFacade;

import imsdk.data.IMMyself;

public final class IMMyselfCustomUserInfo
{
    public static boolean isInitialized()
    {
        return CustomUserInfoFacade.isCustomUserInfoInitialized();
    }

    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        CustomUserInfoFacade.setOnInitializedListener(listener);
    }

    public static String get()
    {
        return CustomUserInfoFacade.getCustomUserInfo();
    }

    /**
     * The returned long and any listener callbacks come straight from the facade's
     * setCustomUserInfo call.
     */
    public static long commit(String customUserInfo, IMMyself.OnActionListener listener)
    {
        return CustomUserInfoFacade.setCustomUserInfo(customUserInfo, listener);
    }

    public static String getLastError()
    {
        return CustomUserInfoFacade.getMyselfLastError();
    }

}
