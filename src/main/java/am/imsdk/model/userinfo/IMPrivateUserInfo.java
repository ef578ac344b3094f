/*
 * Holds one user's profile as a JSON-file-backed record keyed by UID. The custom user ID and
 * location object are built lazily and kept out of storage. The UID is not passed in: the
 * constructor copies IMUsersMgr.getCreatingUID, which IMUsersMgr.getUserInfo sets around the call.
 * setBaseInfo parses the base-info JSON into the cached photo file ID and nickname that the
 * getters return.
 */
package am.imsdk.model.userinfo;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import am.store.json.JsonFileModel;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class IMPrivateUserInfo extends JsonFileModel {

    protected long mUID;

    // CustomUserID不需要需要本地存储，只在运行时内存用。
    private String mCustomUserID = "";

    public String mAppKeyLogin = "";
    public String mPlatformLogin = "";
    protected String mBaseInfo = "";
    public String mExInfo = "";

    public double mLatitude;
    public double mLongitude;
    public long mLastUpdateTime;

    // 解析mBaseInfo得到的JSONObject
    protected JSONObject mBaseInfoJsonObject = new JSONObject();

    protected String mMainPhotoFileID = "";
    protected String mNickname = "";

    private IMUserLocation mUserLocation;


    /**
     * Holds the owner's UID only while getUserLocation constructs an IMUserLocation, and 0
     * otherwise.
     */
    public static long sCreatingLocationUID;

    public IMPrivateUserInfo() {
        super();
        addIgnoreField("mUserLocation");
        addIgnoreField("mCustomUserID");

        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");

        // Outside a getUserInfo call the creating UID is 0. Only the IMPrivateMyself subclass may
        // start that way; any other case is logged.
        if (IMUsersMgr.getCreatingUID() == 0 && !(this instanceof IMPrivateMyself)) {
            DTLog.e("IMUsersMgr.getCreatingUID() == 0 && !(this instanceof IMPrivateMyself)");
        }
        mUID = IMUsersMgr.getCreatingUID();
    }

    public String getCustomUserID() {
        if (mUID == 0) {
            return "";
        }

        // An empty cache means the ID has not been found yet, so each call asks IMUsersMgr again
        // until a mapping exists.
        if (mCustomUserID.length() == 0) {
            mCustomUserID = IMUsersMgr.getInstance().getCustomUserID(mUID);
        }

        return mCustomUserID;
    }

    public String getCustomUserInfo() {
        return mExInfo;
    }

    public String getBaseInfo() {
        return mBaseInfo;
    }

    /**
     * 设置用户的基础信息（JSON格式），并从中解析出头像文件ID（"p"）和昵称（"n"）
     */
    public void setBaseInfo(String baseInfo) {
        if (null == baseInfo) baseInfo = "";
        DTLog.d(baseInfo);
        // Null is first treated as empty. Identical text means the parsed fields are already
        // current, so parsing is skipped.
        if (mBaseInfo.equals(baseInfo)) {
            return;
        }
        mBaseInfo = baseInfo;

        // 在此直接解析mBaseInfo，初始化nickname等。
        mBaseInfoJsonObject = new JSONObject();
        mMainPhotoFileID = "";
        mNickname = "";
        try {
            mBaseInfoJsonObject = new JSONObject(mBaseInfo);
            if (mBaseInfoJsonObject.has("p")) {
                mMainPhotoFileID = mBaseInfoJsonObject.getString("p");
            }
            if (mBaseInfoJsonObject.has("n")) {
                mNickname = mBaseInfoJsonObject.getString("n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("mBaseInfoJsonObject.get error! mBaseInfoJsonObject=" + mBaseInfoJsonObject);
            return;
        }
        if (null == mMainPhotoFileID) mMainPhotoFileID = "";
        if (null == mNickname) mNickname = "";
    }

    public String getMainPhotoFileID() {
        if (null == mMainPhotoFileID) mMainPhotoFileID = "";
        return mMainPhotoFileID;
    }

    public String getNickname() {
        if (null == mNickname) mNickname = "";
        return mNickname;
    }

    /**
     * 获取用户位置对象，如果对象已经创建则直接返回
     * @return 用户位置对象
     */
    public IMUserLocation getUserLocation() {
        if (mUserLocation == null) {
            sCreatingLocationUID = mUID;
            mUserLocation = new IMUserLocation();
            sCreatingLocationUID = 0;
        }

        return mUserLocation;
    }

    /**
     * 获取用户UID
     * @return 用户UID
     */
    public long getUID() {
        return mUID;
    }

    @Override
    public boolean generateLocalFullPath() {
        // UID 0 has no file. Otherwise the readable name is the decimal UID, and the stored name
        // comes from DTTool.getSecretString.
        if (mUID == 0) {
            return false;
        }

        mLocalFileName = DTTool.getSecretString(mUID);

        mDecryptedLocalFileName = String.valueOf(mUID);
        return true;
    }
}
