/*
 * Process-wide cache of team objects keyed by team ID. One map holds IMPrivateTeamInfo records
 * read from local files and the other holds IMGroupInfo objects. Each object is created on the
 * first request for its ID, and the same instance is returned afterwards. While an IMGroupInfo is
 * being constructed, its team ID is exposed through getCreatingGroupInfoTeamID.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class IMTeamsMgr {

    private HashMap mMapTeamInfos = new HashMap();
    private HashMap mMapGroupInfos = new HashMap();

    private long mCreatingGroupInfoTeamID;

    private IMTeamsMgr() {
        super();
    }

    private static volatile IMTeamsMgr sSingleton;

    /**
     * 获取IMTeamsMgr类的单例
     *
     * @return IMTeamsMgr类的单例
     */
    public static IMTeamsMgr getInstance() {
        if (sSingleton == null) {
            synchronized (IMTeamsMgr.class) {
                if (sSingleton == null) {
                    sSingleton = new IMTeamsMgr();
                }
            }
        }

        return sSingleton;
    }

    /**
     * 获取群组对象，如果没有在内存中则会初始化一个新的对象
     *
     * @param teamID 群ID
     * @return IMPrivateTeamInfo群对象
     */
    public final IMPrivateTeamInfo getTeamInfo(long teamID) {
        // The long key is boxed to Long here and in the put below, so repeated calls with the same
        // ID hit the same entry.
        IMPrivateTeamInfo teamInfo = (IMPrivateTeamInfo)mMapTeamInfos.get(teamID);
        if (teamInfo != null) {
            return teamInfo;
        }

        teamInfo = new IMPrivateTeamInfo();
        teamInfo.mTeamID = teamID;
        teamInfo.readFromFile();

        mMapTeamInfos.put(teamID, teamInfo);
        return teamInfo;
    }

    /**
     * 获取群组对象，如果没有在内存中则会初始化一个新的对象
     *
     * @param teamID 群ID
     * @return IMGroupInfo群对象
     */
    public final IMGroupInfo getGroupInfo(long teamID) {
        // 如果teamID为0，返回null
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return null;
        }

        IMGroupInfo groupInfo = (IMGroupInfo)mMapGroupInfos.get(teamID);
        if (groupInfo != null) {
            return groupInfo;
        }

        // 临时记录teamID给groupInfo使用
        mCreatingGroupInfoTeamID = teamID;

        groupInfo = new IMGroupInfo();

        // 创建后，临时记录的teamID清0
        mCreatingGroupInfoTeamID = 0;

        mMapGroupInfos.put(teamID, groupInfo);
        return groupInfo;
    }

    /**
     * 获取在群对象创建时临时记录的teamID
     *
     * @return 在群对象创建时临时记录的teamID
     */
    public final long getCreatingGroupInfoTeamID() {
        return mCreatingGroupInfoTeamID;
    }
}
