/*
 * Request that deletes a discussion group or group by ID. Once the server replies, the team ID is
 * dropped from this user's own team list and that record is saved.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 删除讨论组或者群
public final class DeleteTeamCmd extends Packet
{
    public long teamId;

    public DeleteTeamCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_DELETE.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        // A zero teamId leaves "teamid" out of sendJson.
        if (0 == teamId)
        {
            DTLog.e("mTeamID == 0");
            return;
        }

        sendJson.put("teamid", teamId);
    }

    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {
        // IMPrivateMyself保存有本用户的群的ID
        // 现在服务器已经删除了这个群，自然也要把IMPrivateMyself中的teamID删除
        IMPrivateMyself.getInstance().removeTeam(teamId);
        IMPrivateMyself.getInstance().saveFile();
    }
}
