/*
 * Request that creates a discussion group or group with the given type and name. The reply is used
 * only if it was sent by this user. The new team's ID and member limit are read from it, and a
 * local team record is filled in with this user as founder, owner and first member. The team ID is
 * then added to the user's own team list, and both records are saved.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 创建讨论组或者群
public final class CreateTeamCmd extends Packet
{
    public IMPrivateTeamInfo.TeamType teamType = IMPrivateTeamInfo.TeamType.Default;
    public String teamName = "";

    public CreateTeamCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_CREATE.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        sendJson.put("teamtype", teamType.getValue());
        sendJson.put("teamname", teamName);
    }

    @Override
    public final void onResponse(JSONObject recvJsonObject) throws JSONException
    {
        // 验证身份，确保这是自己的命令的返回值，而并不是其它人的
        if (IMPrivateMyself.getInstance().getUID() != getSenderUid())
        {
            return;
        }
        // 得到要创建出来的聊天组的ID
        final long teamID = recvJsonObject.getLong("teamid");
        // A zero ID means there is no team to record, so nothing local changes.
        if (0 == teamID)
        {
            DTLog.e("teamID == 0");
            return;
        }
        // 得到最大的人数限制
        final long maxCount = recvJsonObject.getLong("maxcount");

        // getTeamInfo supplies the record for the new ID; its fields are overwritten below rather
        // than read.
        IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamID);
        info.mTeamType = teamType;
        info.mTeamName = teamName;
        info.mFounderUID = getSenderUid();
        info.mOwnerUID = getSenderUid();
        info.mMaxCount = maxCount;

        info.setUID(getSenderUid());
        info.add(getSenderUid());

        info.saveFile();

        // 保存属于自己的聊天组ID
        IMPrivateMyself.getInstance().addTeamID(teamID);
        IMPrivateMyself.getInstance().saveFile();
    }
}
