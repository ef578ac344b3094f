/*
 * Keeps the two-way mapping between numeric UIDs and custom user IDs in one JSON-backed file, read
 * when the singleton is constructed. It also keeps an in-memory list of IMPrivateUserInfo objects
 * that is not persisted. getUserInfo resolves a UID to the IMPrivateMyself singleton, a cached
 * object, or a new object read from its own file. New objects learn their UID from sCreatingUID,
 * which is set only while the constructor runs. "#CustomerService" maps to the IMAppSettings
 * customer-service UID instead of the maps.
 */
package am.imsdk.model.userinfo;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.store.json.JsonFileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class IMUsersMgr extends JsonFileModel {

    /**
     * UID keys are decimal strings, so lookups use String.valueOf(uid). Both maps are written
     * together by setCustomUserIDForUID.
     */
    private HashMap<String, String> mMapCustomUserIDs = new HashMap<String, String>();      // <String(UID), CustomUserID>
    private HashMap<String, Long> mMapUIDs = new HashMap<String, Long>();              // <CustomUserID, UID>

    public long mVersionNumber;

    private ArrayList mAryPrivateUserInfos = new ArrayList();

    private IMUsersMgr() {
        super();

        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");

        mLocalFileName = "IUM";

        // mAryPrivateUserInfos不存到本地文件
        addIgnoreField("mAryPrivateUserInfos");
        // Reading here means the maps are restored from disk before getInstance first returns.
        readFromFile();
    }

    private static volatile IMUsersMgr sSingleton;

    /**
     * 获取IMUsersMgr类的单例
     * @return IMUsersMgr类的单例
     */
    public static IMUsersMgr getInstance() {
        if (sSingleton == null) {
            synchronized (IMUsersMgr.class) {
                if (sSingleton == null) {
                    sSingleton = new IMUsersMgr();
                }
            }
        }

        return sSingleton;
    }

    /**
     * 重新创建一个类的新实例
     */
    public static void newInstance() {
        synchronized (IMUsersMgr.class) {
            // Replaces the shared instance and rereads the file. References obtained earlier still
            // point at the old object and its cached user list.
            sSingleton = new IMUsersMgr();
        }
    }

    public final IMPrivateUserInfo getUserInfo(long uid) {
        if (uid == 0) {
            DTLog.e("uid == 0");
            return null;
        }

        // 自己的信息直接返回IMPrivateMyself
        if (IMPrivateMyself.getInstance().getUID() == uid) {
            return IMPrivateMyself.getInstance();
        }

        // 从已经存在的用户获取返回。（exiting用户）
        Iterator iterator = mAryPrivateUserInfos.iterator();
        while (iterator.hasNext()) {
            IMPrivateUserInfo userInfo = (IMPrivateUserInfo) iterator.next();
            if (userInfo.getUID() == uid) {
                return userInfo;
            }
        }

        // 不存在sCreatingUID就新建一个UserInfo，并返回。（new用户）
        // 需要临时记录sCreatingUID。因为UserInfo.mUID需要在其构造函数中使用getCreatingUID，取回创建UserInfo的uid。
        sCreatingUID = uid;
        // The constructor copies sCreatingUID into mUID, so the value is set just before and
        // cleared just after. readFromFile runs only once the UID is in place.
        IMPrivateUserInfo userInfo = new IMPrivateUserInfo();
        sCreatingUID = 0;
        userInfo.readFromFile();
        mAryPrivateUserInfos.add(userInfo);
        return userInfo;
    }

    public final IMPrivateUserInfo getUserInfo(String customUserID) {
        long uid = getUID(customUserID);
        if (uid == 0) {
            DTLog.e("uid == 0");
            return null;
        }

        return getUserInfo(uid);
    }

    public final long getUID(String customUserID) {
        // The reserved ID is checked first, so it resolves without a map entry. An unknown ID
        // returns 0, which getUserInfo(String) turns into null.
        if (customUserID.equals("#CustomerService")) {
            return IMAppSettings.getInstance().mCustomerServiceUID;
        } else {
            if (mMapUIDs.get(customUserID) == null) {
                return 0;
            }
            DTLog.d("getUID=" + mMapUIDs.get(customUserID) + ", customUserID=" + customUserID);
            // The stored Long passes through its string form, e.g. 1001L becomes "1001" and then
            // 1001.
            return Long.parseLong(String.valueOf(mMapUIDs.get(customUserID)));
        }
    }

    public final String getCustomUserID(long uid) {
        if (uid == 0) {
            DTLog.e("uid == 0");
            return "";
        }

        if (uid == IMAppSettings.getInstance().mCustomerServiceUID) {
            return "#CustomerService";
        } else {
            String customUserID = mMapCustomUserIDs.get(String.valueOf(uid));
            if (customUserID == null) {
                return "";
            }

            return customUserID;
        }
    }

    public final void setCustomUserIDForUID(String customUserID, long uid) {
        if (customUserID == null) {
            DTLog.e("customUserID == null");
            return;
        }

        if (customUserID.length() == 0) {
            DTLog.e("customUserID.length() == 0");
            return;
        }

        if (uid == 0) {
            DTLog.e("uid == 0");
            return;
        }

        String value = mMapCustomUserIDs.get(String.valueOf(uid));
        // A UID already bound to a different custom ID keeps its old binding. Repeating the same
        // pair is accepted and rewrites the same values.
        if (value != null && !value.equals(customUserID)) {
            DTLog.e("!value.equals(customUserID),value=" + value + " customUserID=" + customUserID);
            return;
        }

        mMapCustomUserIDs.put(String.valueOf(uid), customUserID);
        mMapUIDs.put(customUserID, uid);
    }

    private static long sCreatingUID;

    /**
     * 获取正在创建的用户UID，不在创建过程中时为0
     * @return 正在创建的用户UID
     */
    public static long getCreatingUID() {
        return sCreatingUID;
    }
}
