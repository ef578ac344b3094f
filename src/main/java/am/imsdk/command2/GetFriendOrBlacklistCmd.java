/*
 * Request for every user in the friend list or the blacklist, chosen by listType and sent as
 * "type". The reply, a timeout and a cancel are ignored and a server error is only logged, so no
 * local list is changed by this command.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 获取好友列表或者黑名单列表里的所有用户
public final class GetFriendOrBlacklistCmd extends Packet
{
    public AddFriendOrBlacklistCmd.ListType listType = AddFriendOrBlacklistCmd.ListType.Friends;

    public GetFriendOrBlacklistCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_GET_MEMBER_FROM_WB.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        // Both ListType constants map to 1 or 2, so this check passes for every constant of the
        // current enum.
        if (listType.getValue() != 1 && listType.getValue() != 2)
        {
            DTLog.e("mType.getValue() != 1 && mType.getValue() != 2"
                    + " , mType.getValue()=" + listType.getValue());
            return;
        }

        sendJson.put("type", listType.getValue());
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
        DTLog.e("onRecvError errorCode=" + errCode + " errorJsonObject="
                + msg);
    }

    @Override
    public final void onCancel()
    {
    }
}
