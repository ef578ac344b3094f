package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTNotificationCenter;

/**
 * Progress callback for a group image download; the progress value is not passed on, only the
 * message.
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
        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", msg);
    }
}
