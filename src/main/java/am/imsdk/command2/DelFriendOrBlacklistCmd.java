/*
 * Request that removes one user from the friend list or the blacklist, chosen by listType.
 * buildJson sends the type and uid. onResponse removes the same uid from the matching local list
 * and saves that list's file only when the removal changed it. Unlike the add command, the other
 * list is left alone.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 从黑名单或者好友列表中删除一个成员
public final class DelFriendOrBlacklistCmd extends Packet
{
    public AddFriendOrBlacklistCmd.ListType listType = AddFriendOrBlacklistCmd.ListType.Friends;
    public long uid;

    public DelFriendOrBlacklistCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        // A zero uid is only logged; the request is still built, with "uid" set to 0.
        if (uid == 0)
        {
            DTLog.e("mUID == 0");
        }

        sendJson.put("type", listType.getValue());
        sendJson.put("uid", uid);
    }

    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {
        // ListType has only Friends and BlackList, so no current value reaches the default branch.
        switch (listType)
        {
            case BlackList:
            {
                //  IMPrivateBlacklistMgr移除UID成功，则保存文件
                if (IMPrivateBlacklistMgr.getInstance().remove(uid))
                {
                    IMPrivateBlacklistMgr.getInstance().saveFile();
                }
                break;
            }

            case Friends:
            {
                //  IMPrivateFriendsMgr移除UID成功，则保存文件
                if (IMPrivateFriendsMgr.getInstance().remove(uid))
                {
                    IMPrivateFriendsMgr.getInstance().saveFile();
                }
                break;
            }

            default:
                break;
        }
    }
}
