/*
 * Handles the end of a download for a received audio message. If the file is already on the
 * device, the message is only acknowledged. Otherwise the message is acknowledged and saved, and
 * the audio record is checked against the message's file ID. The downloaded data then goes into
 * the audio record under the task's file ID, and the message is stored as received. Last, an
 * "IMReceiveAudio" notification carrying the message is posted.
 */
package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

final class AudioDoneListener implements ActionBase.DoneEndListener
{
	private UserMsgReceiver receiver;
	private final IMUserMsg	msg;
	private final IMAudio audio;
	private final FileDownloadTask task;
	
	AudioDoneListener(final UserMsgReceiver receiver, final IMUserMsg msg, final IMAudio audio, final FileDownloadTask task)
	{
		this.receiver = receiver;
		this.msg = msg;
		this.audio = audio;
		this.task = task;
	}
	
	@Override
	public final void onActionDoneEnd()
	{
		//如果这条消息所需的音频文件在本地已经存在了，则返回。
		if(msg.isLocalFileExist())
		{
			receiver.ackMessage(msg);
			return;
		}
		
		// The acknowledgement comes before the save is tried, so a failed save or an ID mismatch
		// below still leaves the message acknowledged.
		receiver.ackMessage(msg);
		
		if(false == msg.saveFile())
		{
			receiver.ackMessage(msg);
			DTLog.e("!userMsg.saveFile()");
			return ;
		}
		
		// If the message now names a different file than this audio record, the download result is
		// dropped and nothing is stored or posted.
		if(audio.mFileID.equals(msg.getFileID()) == false)
		{
			DTLog.e("!audio.mFileID.equals(userMsg.getFileID())"
					+ ",audio.mFileID=" + audio.mFileID
					+ "userMsg.getFileID()=" + msg.getFileID());
			return ;
		}
		
		// The manager is given the old and new IDs before the record's mFileID is overwritten,
		// because after that the old ID is no longer at hand.
		IMAudiosMgr.getInstance().replaceClientFileID(audio.mFileID, task.fileId);
		
		audio.mFileID = task.fileId;
		audio.mBuffer = task.buffer;
		audio.saveFile();

		// Storing and notifying come last, after the audio buffer has been saved.
		receiver.storeRecvMessage(msg);
        DTNotificationCenter.getInstance().postNotification("IMReceiveAudio", msg);
	}
}
