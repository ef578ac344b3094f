/*
 * Looks up a known group by its string ID. It checks that the ID is legal, decodes it to a numeric
 * team ID and asks IMTeamsMgr for the matching IMGroupInfo. It records why a lookup returned null
 * in one shared static error string.
 */
package imsdk.data.group;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

/**
 * 该类用于获取已知的群组信息
 */
public final class IMSDKGroup
{
    /**
     * Shared by all calls and written only on failure, so after a successful lookup it still holds
     * the previous error.
     */
    private static String sLastError = "";

    /**
     * 根据群ID返回群基本信息{@link IMGroupInfo}
     *
     * @param groupID 群ID
     * @return 返回群基本信息{@link IMGroupInfo}
     */
    public static IMGroupInfo getGroupInfo(String groupID)
    {
        if(!IMParamJudge.isGroupIDLegal(groupID))
        {
            sLastError = IMParamJudge.getLastError();
            return null;
        }

        long teamID = DTTool.getUnsecretLongValue(groupID);

        // An ID that passes the legality check but decodes to 0 is reported as "IMSDK Error"
        // instead of being looked up.
        if(teamID == 0)
        {
            sLastError = "IMSDK Error";
            DTLog.e("teamID == 0");
            return null;
        }

        IMGroupInfo result = IMTeamsMgr.getInstance().getGroupInfo(teamID);

        // A null from IMTeamsMgr is passed back to the caller, with the error text set.
        if(result == null)
        {
            sLastError = "IMSDK Error";
        }

        return result;
    }

    /**
     * 返回上次IMSDKGroup类产生的错误信息
     * <p/>
     * <br><font color="red"><b>*当函数返回错误相关参数时，可以用此接口获取最后一次出现的错误信息</b></font>
     *
     * @return 最后一次操作的错误信息，没有错误信息返回空串
     */
    public static String getLastError()
    {
        return sLastError;
    }
}
