package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

/**
 * Called after an image download ends; fills the photo only when it still belongs to the message.
 */
final class TeamMsgReceiver$6 implements ActionBase.DoneEndListener
{
    private TeamMsgReceiver owner;
    private final IMImagePhoto photo;
    private final IMTeamMsg msg;
    private final FileDownloadTask downloadTask;

    /**
     * owner is never assigned here and stays null.
     */
    TeamMsgReceiver$6(TeamMsgReceiver owner, IMImagePhoto photo, IMTeamMsg msg, FileDownloadTask downloadTask)
    {
        this.photo = photo;
        this.msg = msg;
        this.downloadTask = downloadTask;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // On an ID mismatch the status stays unchanged and no notification is sent.
        if (!photo.mFileID.equals(msg.getFileID()))
        {
            DTLog.e((new StringBuilder("!photo.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=")).append(msg.getFileID()).append(",photo.mFileID=").append(photo.mFileID).toString());
            return;
        }
        photo.setBuffer(downloadTask.buffer);
        photo.saveFile();
        // Status 0 marks the image as received; the failure path sets -1.
        msg.mStatus = 0;
        DTNotificationCenter.getInstance().postNotification(msg.getSendStatusChangedNotificationKey());
        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", msg);
    }
}
