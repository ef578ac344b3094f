/*
 * Holds one team's properties as a file-backed record and fills them from a server JSON object.
 * parseServerData accepts only data whose "teamid" matches the mTeamID already set. It decodes the
 * Base64 core and custom info and copies the founder UID into the owner UID. TeamType maps the
 * server's integer type code to an enum through a lookup table built once when the enum loads.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群信息类
 */
public final class IMPrivateTeamInfo extends IMBaseUsersMgr {

    public long mTeamID;        // 群ID
    public TeamType mTeamType = TeamType.Default;       // 群类型
    public String mTeamName = "";       // 群名字
    public long mFounderUID;        // 创建者UID
    public long mOwnerUID;          // 群主UID
    public String mCoreInfo = "";       // 核心信息
    public String mExInfo = "";         // 自定义信息

    public long mMaxCount;          // 最大成员数量

    public IMPrivateTeamInfo() {
        addDirectory("IPTI");
        addDecryptedDirectory("IMPrivateTeamInfo");
    }

    @Override
    public final boolean generateLocalFullPath() {
        // No file name can be derived until the ID is set. For ID 42 the readable name is "42",
        // and the stored name comes from DTTool.getSecretString.
        if (mTeamID == 0) {
            return false;
        }

        mDecryptedLocalFileName = String.valueOf(mTeamID);
        mLocalFileName = DTTool.getSecretString(mTeamID);
        return true;
    }

    /**
     * 解析服务器返回数据
     * @param dataJSON 服务器返回数据
     */
    public final void parseServerData(JSONObject dataJSON) throws JSONException {
        // mTeamID must be set first, as IMTeamsMgr.getTeamInfo does, because it is the key the
        // payload is checked against. A payload for another team leaves every field unchanged.
        if (mTeamID == 0) {
            DTLog.e("mTeamID == 0");
            return;
        }

        long dataTeamID = dataJSON.getLong("teamid");
        if (dataTeamID == 0) {
            DTLog.e("teamID == 0");
            return;
        }
        if (dataTeamID != mTeamID) {
            DTLog.e("teamID != mTeamID");
            return;
        }

        // Type and name are written before the founder check. A payload with uid 0 therefore
        // updates them while owner, infos and max count keep their old values.
        mTeamType = TeamType.fromInt(dataJSON.getInt("teamtype"));
        mTeamName = dataJSON.getString("teamname");

        mFounderUID = dataJSON.getLong("uid");
        if (mFounderUID == 0) {
            DTLog.e("mFounderUID == 0");
            return;
        }

        // 群主UID取创建者UID
        mOwnerUID = mFounderUID;

        // A key that is present but empty clears the stored core info. An absent key keeps the
        // previous value.
        if (dataJSON.has("coreinfo")) {
            String coreInfo = dataJSON.getString("coreinfo");
            if (coreInfo.length() > 0) {
                mCoreInfo = DTTool.getBase64DecodedString(coreInfo);
            } else {
                mCoreInfo = "";
            }
        }

        // Unlike core info, an empty exinfo string leaves the previous mExInfo in place.
        if (dataJSON.has("exinfo")) {
            String exInfo = dataJSON.getString("exinfo");
            if (exInfo.length() > 0) {
                mExInfo = DTTool.getBase64DecodedString(exInfo);
            }
        }

        mMaxCount = dataJSON.getLong("maxcount");
        if (mMaxCount == 0) {
            DTLog.e("mMaxCount == 0");
            return;
        }
    }

    public enum TeamType {
        Default(0),         // 预设值，无意义
        Group(1);           // 群类型

        /**
         * The static block below fills this table from each constant's code. fromInt(1) finds
         * Group, while an unknown code such as 5 is logged and yields null.
         */
        private static final SparseArray sValuesArray = new SparseArray();

        private final int value;

        private TeamType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static TeamType fromInt(int value) {
            TeamType type = (TeamType) sValuesArray.get(value);
            if (type == null) {
                DTLog.e("type == null");
                return null;
            }

            return type;
        }

        static {
            for (TeamType value : values()) {
                sValuesArray.put(value.value, value);
            }
        }
    }
}
