package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTNotificationCenter;

/**
 * Failure callback for a group image download.
 */
final class TeamMsgReceiver$7 implements ActionBase.FailedEndListener
{
    private TeamMsgReceiver owner;
    private final IMTeamMsg msg;

    TeamMsgReceiver$7(TeamMsgReceiver owner, IMTeamMsg msg)
    {
        this.msg = msg;
    }

    @Override
    public final void onActionFailedEnd(String errorKey)
    {
        // -1 marks the failed state; the message is posted so listeners can tell which one failed.
        msg.mStatus = -1;
        DTNotificationCenter.getInstance().postNotification(msg.getSendStatusChangedNotificationKey(), msg);
    }
}
