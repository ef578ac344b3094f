/*
 * Request for all members of a discussion group or group. buildJson sends the team ID and a uid,
 * and stops early when the team ID is zero or IMPrivateMyself reports a uid of 0. The reply,
 * errors, a timeout and a cancel are all ignored.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.a.a.socket.SocketClient;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 获取讨论组或者群里所有的成员
public final class GetTeamMembersCmd extends Packet
{
    public long teamId;

    public GetTeamMembersCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_GET_MEMBERS.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        if (teamId == 0)
        {
            DTLog.e("mTeamID == 0");
            return;
        }

        // The zero check uses IMPrivateMyself's uid, but the "uid" actually sent is taken from
        // SocketClient's getSelfUid.
        if (IMPrivateMyself.getInstance().getUID() == 0)
        {
            DTLog
                    .e("IMPrivateMyself.getInstance().getUID() == 0");
            return;
        }

        sendJson.put("teamid", teamId);
        sendJson.put("uid", SocketClient.getInstance().getSelfUid());
    }

    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {

    }

    @Override
    public final void onTimeout()
    {
    }

    @Override
    public final void onRecvError(long errCode, JSONObject msg)
    {
    }

    @Override
    public final void onCancel()
    {
    }
}
