/*
 * Wraps one group's basic info, keeping a local name and custom-info copy. The wrapper reads the
 * team from IMTeamsMgr at construction and re-reads that copy whenever the TeamUpdated
 * notification for its team fires. Setters change only the local copy, and commitGroupInfo sends
 * it to the server through GroupInfoUpdate. The two request methods ask the server to refresh info
 * or members through GetTeamInfoCmd and TeamMemberSync. Each request method returns a seconds
 * timestamp at once and reports its result later through the listener.
 */
package imsdk.data.group;

import app.context.AppContext;
import am.a.a.socket.Packet;
import am.imsdk.command2.GetTeamInfoCmd;
import am.imsdk.action.ActionBase;
import am.imsdk.group.TeamMemberSync;
import am.imsdk.group.GroupInfoUpdate;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 该类用于对群组基本信息进行管理，通过TeamUpdated通知观察群组相关信息的变化
 */
public final class IMGroupInfo
{
    /**
     * A value of 0 means the constructor found no team to bind to; every request method then fails
     * with "IMSDK Error".
     */
    private long mTeamID;
    /**
     * Assigned only in the constructor and stays null when mTeamID is 0. update() reads a fresh
     * team object into a local variable and never replaces this reference.
     */
    private IMPrivateTeamInfo mTeamInfo;
    /**
     * Starts empty, so getGroupName returns "" for an unbound instance.
     */
    private String mGroupName = "";
    private String mCustomGroupInfo = "";

    /**
     * Takes no arguments: which group this object describes depends on IMTeamsMgr's state at the
     * moment it is created.
     */
    public IMGroupInfo()
    {
        mTeamID = IMTeamsMgr.getInstance().getCreatingGroupInfoTeamID();

        // When unbound, the fields keep their defaults and no observer is registered, so the
        // getters return "", 0 or an empty list.
        if(mTeamID == 0)
        {
            return;
        }

        mTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
        mGroupName = mTeamInfo.mTeamName;
        mCustomGroupInfo = mTeamInfo.mExInfo;

        update();

        // The key carries the team ID, so team 42 listens on "TeamUpdated:42". Each notification
        // runs update(), which replaces any values from setGroupName or setCustomGroupInfo that
        // have not been committed.
        DTNotificationCenter.getInstance().addObserver("TeamUpdated:" + mTeamID, new Observer()
        {
            @Override
            public void update(Observable observable, Object o)
            {
                IMGroupInfo.this.update();
            }
        });
    }

    private void update()
    {
        DTLog.d("GroupInfo update");
        DTLog.d("mTeamID:" + mTeamID);

        // Guards against an unbound instance, so it never queries IMTeamsMgr with team 0.
        if(mTeamID == 0)
        {
            DTLog.e("mTeamID == 0");
            return;
        }

        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
        mGroupName = teamInfo.mTeamName;
        mCustomGroupInfo = teamInfo.mExInfo;

        // The UID list is only logged; the member list that getMemberList returns comes from
        // mTeamInfo.
        DTLog.d("teamInfo.getUIDList():" + teamInfo.getUIDList());
    }

    public final String getGroupID()
    {
        if(mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return "";
        }

        // The public group ID is the encoded form of the numeric team ID. IMSDKGroup.getGroupInfo
        // decodes it back with DTTool.getUnsecretLongValue.
        return DTTool.getSecretString(mTeamInfo.mTeamID);
    }

    public final int getMaxUserCount()
    {
        if(mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return 0;
        }

        // The (int) cast keeps only the low 32 bits of mMaxCount.
        return (int)mTeamInfo.mMaxCount;
    }

    public final String getOwnerCustomUserID()
    {
        if(mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return "";
        }

        // Maps the owner's internal UID to a custom user ID. If that ID fails IMParamJudge's
        // check, "" is returned instead of the raw value.
        String result = IMUsersMgr.getInstance().getCustomUserID(mTeamInfo.mOwnerUID);
        if(!IMParamJudge.isCustomUserIDLegal(result))
        {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(result) , result=" + result);
            return "";
        }

        return result;
    }

    public final String getGroupName()
    {
        return mGroupName;
    }

    public final void setGroupName(String groupName)
    {
        // Local only: nothing reaches the server until commitGroupInfo, and a TeamUpdated
        // notification before then overwrites it.
        mGroupName = groupName;
    }

    public final String getCustomGroupInfo()
    {
        return mCustomGroupInfo;
    }

    public final void setCustomGroupInfo(String customGroupInfo)
    {
        // Same rule as setGroupName: the value is local until committed and is replaced by the
        // next update().
        mCustomGroupInfo = customGroupInfo;
    }

    /**
     * 获取本地缓存的成员列表
     */
    public final ArrayList getMemberList()
    {
        if(mTeamInfo == null)
        {
            DTLog.e("mTeamInfo == null");
            return new ArrayList();
        }

        // The list comes from the team info captured at construction.
        ArrayList result = mTeamInfo.getCustomUserIDsList();

        // An empty list after the group module is ready is only logged; the caller still gets the
        // empty list.
        if(IMMyselfGroup.isInitialized() && result.size() == 0)
        {
            DTLog.e("IMMyselfGroup.isInitialized() && result.size() == 0");
        }

        return result;
    }

    /**
     * 请求更新群组参数信息（比如群名、自定义信息等）
     * @param listener OnActionListener请求更新群组参数结果回调
     * @return 标识本次发起的请求行为的时间戳（秒）
     */
    public final long requestUpdateGroupInfo(final IMMyself.OnActionListener listener)
    {
        // Computed before any check, so callers get the same kind of value on success and failure;
        // for example, 12,345 ms becomes 12.
        long result = System.currentTimeMillis() / 1000;

        // The group module must be initialized first, otherwise the request fails without
        // contacting the server.
        if(!IMPrivateMyself.getInstance().getGroupInfoInited())
        {
            if(listener != null)
            {
                // Posting means onFailure runs after this method has already returned its
                // timestamp, not during the call.
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }

            return result;
        }

        if(mTeamID == 0)
        {
            if(listener != null)
            {
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                });
            }

            DTLog.e("mTeamID == 0");
            return result;
        }

        GetTeamInfoCmd getTeamInfoCmd = new GetTeamInfoCmd();
        // The command asks only for this instance's team.
        getTeamInfoCmd.addTeamID(mTeamID);

        getTeamInfoCmd.failureListener = new Packet.FailureListener()
        {
            @Override
            public void onCommonFailed(Packet.SendError type, long errorCode, JSONObject dict)
            {
                if(listener != null)
                {
                    // SendFailed and NoRecv report the enum name. RecvError reports the reply as
                    // JSON, or for example "Error code:5" when the dict is null and errorCode is
                    // 5. Any other type is only logged, and the listener is not called.
                    switch(type)
                    {
                        case SendFailed:
                        case NoRecv:
                        {
                            listener.onFailure(type.toString());
                        }
                        break;

                        case RecvError:
                        {
                            listener.onFailure(dict != null ? dict.toString() : "Error code:" + errorCode);
                        }
                        break;
                        default:
                        {
                            DTLog.e("onCommonFailed type=" + type);
                        }
                        break;
                    }
                }
            }
        };

        getTeamInfoCmd.recvEndListener = new Packet.ReceiveListener()
        {
            @Override
            public void onRecvEnd(JSONObject dict)
            {
                // Success does not touch mGroupName or mCustomGroupInfo here; inside this class
                // they change only through update() or the setters.
                if(listener != null)
                {
                    listener.onSuccess();
                }
            }
        };

        getTeamInfoCmd.checkTimeout();

        return result;
    }

    /**
     * 请求更新群组成员列表
     * @param listener OnActionListener请求更新群成员列表结果回调
     * @return 标识本次发起的请求行为的时间戳（秒）
     */
    public final long requestUpdateMemberList(final IMMyself.OnActionListener listener)
    {
        long result = System.currentTimeMillis() / 1000;

        if(!IMPrivateMyself.getInstance().getGroupInfoInited())
        {
            if(listener != null)
            {
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }

            return result;
        }

        if(mTeamID == 0)
        {
            if(listener != null)
            {
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                });
            }

            DTLog.e("mTeamID=0");
            return result;
        }

        TeamMemberSync teamMemberSync = new TeamMemberSync();

        // The sync is addressed by the encoded group ID from getGroupID(), not by the raw mTeamID.
        teamMemberSync.groupID = getGroupID();

        teamMemberSync.failedListener = new ActionBase.FailedListener()
        {
            @Override
            public void onActionFailed(String errorMsg)
            {
                // The action's error message is passed through unchanged.
                if(listener != null)
                {
                    listener.onFailure(errorMsg);
                }
            }
        };

        teamMemberSync.doneEndListener = new ActionBase.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if(listener != null)
                {
                    listener.onSuccess();
                }
            }
        };

        teamMemberSync.start();

        return result;
    }

    /**
     * 提交群组信息
     * <p/>
     * 若修改了群组基本信息，请调用此接口提交修改的参数到服务器
     * @param listener OnActionListener请求提交群组信息结果回调
     * @return 标识本次发起的请求行为的时间戳（秒）
     */
    public final long commitGroupInfo(final IMMyself.OnActionListener listener)
    {
        long result = System.currentTimeMillis() / 1000;

        if(!IMPrivateMyself.getInstance().getGroupInfoInited())
        {
            if(listener != null)
            {
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("group module not initialized yet.");
                    }
                });
            }

            return result;
        }

        if(mTeamID == 0)
        {
            if(listener != null)
            {
                AppContext.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure("IMSDK Error");
                    }
                });
            }

            DTLog.e("mTeamID == 0");
            return result;
        }

        GroupInfoUpdate groupInfoUpdate = new GroupInfoUpdate();

        // The values sent are whatever the fields hold now: either set locally or last read by
        // update(). A field that was never edited is sent as it is.
        groupInfoUpdate.groupID = getGroupID();
        groupInfoUpdate.teamName = mGroupName;
        groupInfoUpdate.extraInfo = mCustomGroupInfo;

        groupInfoUpdate.failedListener = new ActionBase.FailedListener()
        {
            @Override
            public void onActionFailed(String errorMsg)
            {
                if(listener != null)
                {
                    listener.onFailure(errorMsg);
                }
            }
        };

        groupInfoUpdate.doneEndListener = new ActionBase.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if(listener != null)
                {
                    listener.onSuccess();
                }
            }
        };

        // Both listeners are assigned before start(), so the result reaches the caller's listener.
        groupInfoUpdate.start();

        return result;
    }
}
