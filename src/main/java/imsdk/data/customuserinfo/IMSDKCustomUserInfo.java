package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserInfoFacade2;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * Static facade over CustomUserInfoFacade2 for other users' custom info, keyed by custom user ID;
 * it holds no state of its own.
 */
public final class IMSDKCustomUserInfo
{
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        CustomUserInfoFacade2.addUserInfoListener(customUserID, listener);
    }

    /**
     * Removal takes only the listener, not a user ID, so one listener added for several IDs is
     * removed by a single call.
     */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        CustomUserInfoFacade2.removeUserInfoListener(listener);
    }

    public static String get(String customUserID)
    {
        return CustomUserInfoFacade2.getCustomUserInfo2(customUserID);
    }

    /**
     * The returned long is whatever the facade returns for this request; the cached value from get
     * is not refreshed here.
     */
    public static long request(String customUserID, IMMyself.OnActionListener listener)
    {
        return CustomUserInfoFacade2.updateCustomUserInfo(customUserID, listener);
    }

    public static String getLastError()
    {
        return CustomUserInfoFacade2.getLastError();
    }
}
