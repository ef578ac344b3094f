/*
 * Request that changes a team's name, its extra info, or both. A null field means leave that value
 * unchanged. buildJson sends only the non-null values, Base64-encoding the extra info. onResponse
 * copies the same non-null values into the local team record and saves it.
 */
package am.imsdk.command2;

import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

// 设置讨论组或者群里的信息：群名称，扩展信息
public final class SetTeamInfoCmd extends Packet
{
    public long teamId;
    /**
     * Null means the name is neither sent nor changed; an empty string is sent and stored.
     */
    public String teamName = null;
    private String coreInfo = null;
    public String exInfo = null;
    
    
    public SetTeamInfoCmd()
    {
        commandType = CmdType.IM_CMD_TEAM_SET_INFO.getValue();
    }
    
    @Override
    public final void buildJson() throws JSONException
    {
        if(0 == teamId)
        {    
            DTLog.e("mTeamID == 0");
            return ;
        }
        
        // At least one of teamName and exInfo must be set. With both null, nothing is put into
        // sendJson, not even "teamid".
        if(null == teamName && null == exInfo)
        {
            DTLog.e("mTeamName == null && mCoreInfo == null && mExInfo == null");
            return ;
        }
        
        sendJson.put("teamid", teamId);
        
        if(null != teamName)
        {
            sendJson.put("teamname", teamName);
        }
        
        if(null != exInfo)
        {
            // Team exinfo is Base64 on the wire, as IMPrivateTeamInfo.parseServerData decodes it.
            sendJson.put("exinfo", DTTool.getBase64EncodedString(exInfo));
        }        
    }   

    @Override
    public final void onResponse(JSONObject recvJsonObject)
    {         
        IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamId);
        if(null != teamName)
        {
            info.mTeamName = teamName;
        }        
        if(null != exInfo)
        {
            // The local record keeps exInfo as plain text; only the copy sent to the server is
            // encoded.
            info.mExInfo = exInfo;
        } 
        info.saveFile();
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
