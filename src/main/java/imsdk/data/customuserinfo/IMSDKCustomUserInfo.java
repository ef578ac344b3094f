package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserInfoFacade;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * Static facade over CustomUserInfoFacade for other users' custom info, keyed by custom user ID;
 * it holds no state of its own.
 */
public final class IMSDKCustomUserInfo
{
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        CustomUserInfoFacade.addUserInfoListener(customUserID, listener);
    }

    /**
     * Removal takes only the listener, not a user ID, so one listener added for several IDs is
     * removed by a single call.
     */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        CustomUserInfoFacade.removeUserInfoListener(listener);
    }

    public static String get(String customUserID)
    {
        return CustomUserInfoFacade.getCustomUserInfo(customUserID);
    }

    /**
     * The returned long is whatever the facade returns for this request; the cached value from get
     * is not refreshed here.
     */
    public static long request(String customUserID, IMMyself.OnActionListener listener)
    {
        return CustomUserInfoFacade.updateCustomUserInfo(customUserID, listener);
    }

    public static String getLastError()
    {
        return CustomUserInfoFacade.getLastError();
    }
}
