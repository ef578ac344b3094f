/*
 * Request for all the discussion groups and groups of the user whose uid is set; buildJson sends
 * only that uid. The reply, a timeout and a cancel are all ignored, and a server error is only
 * logged.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 获取一个用户所有的讨论组列表和群列表
public final class GetAllTeamsCmd extends Packet
{
    public long uid;

    public GetAllTeamsCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_GET_ALL.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        // A zero uid is logged and leaves sendJson without "uid".
        if (uid == 0)
        {
            DTLog.e("mUID == 0");
            return;
        }

        sendJson.put("uid", uid);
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
        DTLog.e("onRecvError errorCode=" + errCode + " errorJsonObject=" + msg);
    }

    @Override
    public final void onCancel()
    {
    }
}
