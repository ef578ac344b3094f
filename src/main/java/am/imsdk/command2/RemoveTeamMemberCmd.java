/*
 * Request that removes one user from a discussion group or group. buildJson sends teamId and uid
 * and refuses zero values. onResponse removes the uid from the local team record and saves it. For
 * Group teams it also posts "GroupMemberRemoved:" plus the team ID, with the user's custom ID as
 * the payload. Errors are logged; a timeout or cancel does nothing.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

// 从讨论组或者群中删除一个成员
public final class RemoveTeamMemberCmd extends Packet
{
    public long teamId, uid;
    
    
    public RemoveTeamMemberCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_REMOVE_MEMBER.getValue();
    }
    
    @Override
    public final void buildJson() throws JSONException
    {
        if(0 == teamId)
        {
            DTLog.e("mTeamID == 0");
            return ;
        }
        
        if(0 == uid)
        {
            DTLog.e("mUID == 0");
            return ;
        }
        
        sendJson.put("teamid", teamId);
        sendJson.put("uid", uid);
    }   
     
    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {
        // The local update uses this command's teamId and uid; the reply body is not read.
        IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamId);
        info.remove(uid);
        info.saveFile();
        
        // Only Group teams post a notification; other types update the record silently.
        if (info.mTeamType == IMPrivateTeamInfo.TeamType.Group)
        {
            String custUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
            // When IMUsersMgr returns an empty custom ID, the notification is skipped, but the
            // member has already been removed and saved.
            if (0 == custUserID.length())
            {
                DTLog.e("customUserID.length() == 0");
                return ;
            }
            else
            {
                DTNotificationCenter.getInstance().postNotification(
                        "GroupMemberRemoved:" + info.mTeamID, custUserID);         
            }
        }       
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
