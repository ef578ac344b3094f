/*
 * Request that adds one user to a discussion group or group. buildJson sends teamId and uid and
 * refuses zero values. onResponse adds the uid to the local team record and saves it. When the
 * team is of type Group, it also posts "GroupMemberAdded:" plus the team ID, with the user's
 * custom ID as the payload. Errors are logged; a timeout or cancel does nothing.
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

// 添加一个成员到讨论组或者群里
public final class TeamAddMemberCmd extends Packet
{
    public long uid, teamId;
    
    public TeamAddMemberCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_ADD_MEMBER.getValue();
    }
    
    @Override
    public final void buildJson() throws JSONException
    {
        if (0 == teamId)
        {
            DTLog.e("mTeamID == 0");
            return ;
        }
        
        if (0 == uid)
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
        // The reply body is not read; teamId and uid come from this command.
        IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamId);
        info.add(uid);
        info.saveFile();
        
        if (info.mTeamType == IMPrivateTeamInfo.TeamType.Group)
        {
            String custUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
            // With an empty custom ID the notification is skipped, yet the member stays added and
            // saved locally.
            if (0 == custUserID.length())
            {
                DTLog.e("customUserID.length() == 0");
                return ;
            }
            else
            {
                // The name carries the team ID, so team 7 posts "GroupMemberAdded:7".
                DTNotificationCenter.getInstance().postNotification(
                        "GroupMemberAdded:" +  info.mTeamID, custUserID);        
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
