/*
 * Checks that a team ID is a group the current user belongs to, reading team data from IMTeamsMgr
 * and membership from IMPrivateMyself. It stops at the first failed check and records why in a
 * static last-error string that callers read through getLastError.
 */
package am.imsdk.model;

import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.group.IMGroupInfo;

public final class IMDataJudge {

    /**
     * Shared by every caller. Each failure overwrites it, and a success leaves the previous
     * message in place.
     */
    private static String sLastError;
    public static String getLastError() {
        return sLastError;
    }
    public static void setLastError(String lastError) {
        sLastError = lastError;
    }

    /**
     * Checks, in order: a non-zero ID, the Group team type, available group info, a legal owner
     * custom ID, a non-empty member list with every member ID legal, presence in my team list, a
     * legal derived group ID, and presence in my group ID list.
     */
    public static boolean isMyGroupLegal(long teamID) {
        if (teamID == 0) {
            sLastError = "teamID不能为0";
            return false;
        }

        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);

        if (teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
            sLastError = "不是Group类型";
            return false;
        }

        IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
        if (groupInfo == null) {
            sLastError = "IMSDK Error";
            DTLog.e("groupInfo == null");
            return false;
        }

        String ownerCustomUserID = groupInfo.getOwnerCustomUserID();
        if (!IMParamJudge.isCustomUserIDLegal(ownerCustomUserID)) {
            sLastError = "ownerCustomUserID不合法";
            return false;
        }

        if (groupInfo.getMemberList().size() == 0) {
            sLastError = "成员列表为空";
            return false;
        }

        for (int i = 0; i < groupInfo.getMemberList().size(); i++ ) {
            String customUserID = String.valueOf(groupInfo.getMemberList().get(i));
            if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
                sLastError = "成员CustomUserID不合法";
                return false;
            }
        }

        if (!IMPrivateMyself.getInstance().getTeamIDList().contains(teamID)) {
            sLastError = "不是我的群";
            return false;
        }

        String groupID = DTTool.getGroupIDFromTeamID(teamID);
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            // Passes on the message IMParamJudge recorded for the derived group ID.
            sLastError = IMParamJudge.getLastError();
            return false;
        }

        if (!IMPrivateMyself.getInstance().getGroupIDList().contains(teamID)) {
            sLastError = "IMSDK Error";
            DTLog.e("!IMPrivateMyself.getInstance().getGroupIDList().contains(teamID), teamID=" + teamID);
            return false;
        }

        return true;
    }


}
