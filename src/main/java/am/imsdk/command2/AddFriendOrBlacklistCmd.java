/*
 * Request that puts one user into either the friend list or the blacklist. buildJson writes the
 * target uid and the list's numeric type. onResponse then mirrors the change locally: it adds the
 * uid to the chosen list and removes it from the other one, so afterwards the uid is only in the
 * chosen list. Each list manager saves its file only when its add or remove reported a change.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 添加一个成员到好友列表或者黑名单列表里
public final class AddFriendOrBlacklistCmd extends Packet
{
    public static enum ListType
    {
        /**
         * These numbers are the wire values sent as "type": 1 for friends, 2 for the blacklist.
         */
        Friends(1), BlackList(2);

        private final int value;

        private ListType(int v)
        {
            value = v;
        }

        public final int getValue()
        {
            return value;
        }
    }

    /**
     * Defaults to the friend list when the caller sets nothing.
     */
    public ListType listType = ListType.Friends;
    public long uid;

    public AddFriendOrBlacklistCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_ADD_MEMBER_2_WB.getValue();
    }

    @Override
    public final void buildJson() throws JSONException
    {
        // A zero uid, or the user's own uid, stops the build and leaves sendJson without "uid" and
        // "type".
        if (uid == 0)
        {
            DTLog.e("mUID == 0");
            return;
        }

        if (uid == IMPrivateMyself.getInstance().getUID())
        {
            DTLog.e("mUID == IMPrivateMyself.getInstance().getUID() , mUID="
                    + uid);
            return;
        }

        sendJson.put("uid", uid);
        sendJson.put("type", listType.getValue());
    }

    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {
        // The local update uses the listType and uid of this command object; nothing is read from
        // the response.
        switch (listType)
        {
            case BlackList:
            {
                // IMPrivateBlacklistMgr添加UID成功，则保存文件
                if (IMPrivateBlacklistMgr.getInstance().add(uid))
                {
                    IMPrivateBlacklistMgr.getInstance().saveFile();
                }

                // 将UID从好友列表中除去
                if (IMPrivateFriendsMgr.getInstance().remove(uid))
                {
                    IMPrivateFriendsMgr.getInstance().saveFile();
                }

                break;
            }

            case Friends:
            {
                // IMPrivateFriendsMgr添加UID成功，则保存文件
                if (IMPrivateFriendsMgr.getInstance().add(uid))
                {
                    IMPrivateFriendsMgr.getInstance().saveFile();
                }

                // 将UID从黑名单列表中除去
                if (IMPrivateBlacklistMgr.getInstance().remove(uid))
                {
                    IMPrivateBlacklistMgr.getInstance().saveFile();
                }

                break;
            }
        }
    }
}
