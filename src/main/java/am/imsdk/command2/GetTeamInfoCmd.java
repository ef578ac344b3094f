/*
 * Request for the details of one to four discussion groups or groups. Callers add IDs with
 * addTeamID before sending, and buildJson sends them as "teamidlist". onResponse parses each entry
 * of "teaminfolist" into the local team record for its ID and saves it. It then posts a
 * "TeamUpdated:" notification with that team's ID appended.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 以json格式获取1个或者多个讨论组或聊天群的创建者，管理员，自定义信息
public final class GetTeamInfoCmd extends Packet
{
    /**
     * Raw list holding Long team IDs in the order they were added.
     */
    private ArrayList teamIds = new ArrayList();
    
    // 添加要查询的群ID，重复的ID忽略
    public final void addTeamID(long teamID)
    {
        // contains receives the autoboxed long, so a repeated ID such as 42 is matched through
        // Long.equals and not added twice.
        if (false == teamIds.contains(teamID))
        {
            teamIds.add(Long.valueOf(teamID));
        }
    }
    
    
    public GetTeamInfoCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_GET_INFO.getValue();
    }
    
    @Override
    public final void buildJson() throws JSONException
    {
        // An empty list, or more than four IDs, stops the build with no "teamidlist" in sendJson;
        // for example, five added IDs means nothing is requested.
        if (teamIds.size() == 0)
        {
            DTLog.e("mAryTeamIDs.size() == 0");
            return ;
        }
        
        if (teamIds.size() > 4)
        {
            DTLog.e("mAryTeamIDs.size() > 4");
            return ;
        }
        
        sendJson.put("teamidlist", new JSONArray(teamIds));
    }
    
    @Override
    public final void onResponse(JSONObject recvJsonObject) throws JSONException
    {
        // 更新本地缓存的群信息，并通知观察者；服务器不再列出的群不在列表中
        JSONArray teamInfoList = recvJsonObject.getJSONArray("teaminfolist");
        // Each entry needs a "teamid". A missing key makes getJSONObject or getLong throw
        // JSONException, which ends the loop with the earlier entries already saved and notified.
        for (int i = 0; i < teamInfoList.length(); i++)
        {
            JSONObject teamInfoJson = teamInfoList.getJSONObject(i);
            IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamInfoJson.getLong("teamid"));
            info.parseServerData(teamInfoJson);
            info.saveFile();
            // The name is built from info.mTeamID, e.g. "TeamUpdated:42", so observers subscribe
            // per team.
            DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + info.mTeamID);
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
