package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;

/**
 * Progress callback for a group image download; the value is kept in the message's extra data.
 */
final class TeamMsgReceiver$5 implements ActionBase.ProgressListener
{
    private TeamMsgReceiver owner;
    private final IMTeamMsg msg;

    /**
     * owner is never assigned here and stays null.
     */
    TeamMsgReceiver$5(TeamMsgReceiver owner, IMTeamMsg msg)
    {
        this.msg = msg;
    }

    @Override
    public final void onProgress(double progress)
    {
        // The progress goes into the message's extra data as a 0-1 fraction, as for user photos.
        if (msg.getExtraData() == null)
        {
            DTLog.e("teamMsg.getExtraData() == null");
            return;
        }
        try
        {
            msg.getExtraData().put("progress", Double.valueOf(progress / 100));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }
        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", msg);
    }
}
