package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amimteam.IMTeamMsg;

/**
 * Failure callback for a text-file download.
 */
final class TeamMsgReceiver$9 implements ActionBase.FailedEndListener
{
    private TeamMsgReceiver owner;
    private final IMTeamMsg msg;

    TeamMsgReceiver$9(TeamMsgReceiver owner, IMTeamMsg msg)
    {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public final void onActionFailedEnd(String errorKey)
    {
        // The message is still stored, without content, dispatch or notification.
        owner.storeRecvMsg(msg);
    }
}
