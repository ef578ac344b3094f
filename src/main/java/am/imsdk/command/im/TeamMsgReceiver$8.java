package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import java.io.UnsupportedEncodingException;

/**
 * Called after a text-file download ends; the buffer holds Base64 text.
 */
final class TeamMsgReceiver$8 implements ActionBase.DoneEndListener
{
    private TeamMsgReceiver owner;
    private final IMTeamMsg msg;
    private final FileDownloadTask downloadTask;

    TeamMsgReceiver$8(TeamMsgReceiver owner, IMTeamMsg msg, FileDownloadTask downloadTask)
    {
        this.owner = owner;
        this.msg = msg;
        this.downloadTask = downloadTask;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // Content is already on disk, so only the store step runs.
        if (msg.isLocalFileExist())
        {
            owner.storeRecvMsg(msg);
            return;
        }
        String content = null;
        try {
            // UTF-8 is always supported by Java, so this catch branch is not reached in practice.
            content = new String(downloadTask.buffer, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DTLog.e((new StringBuilder("action.mBuffer UnsupportedEncodingException error!")).toString());
            return;
        }
        // The payload is Base64, e.g. "aGk=" decodes to "hi".
        content = DTTool.getBase64DecodedString(content);
        msg.mContent = content;
        // Once the content is inline, the file-backed text type becomes Normal and any other type
        // becomes Custom.
        if (msg.mTeamMsgType == IMTeamMsg.TeamMsgType.NormalFileText)
            msg.mTeamMsgType = IMTeamMsg.TeamMsgType.Normal;
        else
            msg.mTeamMsgType = IMTeamMsg.TeamMsgType.Custom;
        // Saved before storing and dispatching so the converted type and content are persisted.
        msg.saveFile();
        owner.storeRecvMsg(msg);
        owner.dispatchRecvMsg(msg);
        DTNotificationCenter.getInstance().postNotification(msg.mTeamMsgType == IMTeamMsg.TeamMsgType.Normal
                ? "IMReceiveTextFromGroup" : "IMReceiveCustomMessageFromGroup", msg);
    }
}
