package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

/**
 * Done callback for a team audio download. The message is stored before anything else, so it is
 * kept even when the file IDs below differ.
 */
final class TeamMsgReceiver$4 implements ActionBase.DoneListener
{
    private TeamMsgReceiver owner;
    private final IMTeamMsg msg;
    private final IMAudio audio;
    private final FileDownloadTask downloadTask;

    TeamMsgReceiver$4(TeamMsgReceiver owner, IMTeamMsg msg, IMAudio audio, FileDownloadTask downloadTask)
    {
        this.owner = owner;
        this.msg = msg;
        this.audio = audio;
        this.downloadTask = downloadTask;
    }

    @Override
    public final void onActionDone()
    {
        // A local file already exists, so the download result is not used; the message is only
        // stored.
        if (this.msg.isLocalFileExist())
        {
            owner.storeRecvMsg(this.msg);
            return;
        }
        owner.storeRecvMsg(this.msg);
//      将完整语音保存到文件
        msg.saveFile();
        // The audio must still match the message's file; on a mismatch nothing is rebound or
        // dispatched.
        if (!audio.mFileID.equals(msg.getFileID()))
        {
            DTLog.e((new StringBuilder("!audio.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=")).append(msg.getFileID()).append(" audio.mFileID=").append(audio.mFileID).toString());
            return;
        }
        // Rebinds the audio from its client-side file ID to the downloaded task's ID before the
        // field itself is overwritten.
        IMAudiosMgr.getInstance().replaceClientFileID(audio.mFileID, downloadTask.fileId);
        audio.mFileID = downloadTask.fileId;
        audio.mBuffer = downloadTask.buffer;
        audio.saveFile();
        owner.dispatchRecvMsg(msg);
        DTNotificationCenter.getInstance().postNotification("IMReceiveTeamAudioData");
    }
}
