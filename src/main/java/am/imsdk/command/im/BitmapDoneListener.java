/*
 * Handles the end of a download for a received picture. If the photo record still matches the
 * message's file ID, the downloaded buffer is put into the photo and saved. Once a bitmap can be
 * produced from it, an "IMReceiveBitmap" notification carrying the message is posted.
 */
package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileDownloadTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

final class BitmapDoneListener implements ActionBase.DoneEndListener
{
	private UserMsgReceiver receiver;
	private final IMImagePhoto photo;
	private final IMUserMsg msg;
	private final FileDownloadTask task;
	
	BitmapDoneListener(final UserMsgReceiver receiver, final IMImagePhoto photo, final IMUserMsg msg, final FileDownloadTask task)
	{
		this.photo = photo;
		this.msg = msg;
		this.task = task;
	}
	
	@Override
	public final void onActionDoneEnd()
	{
		if(photo.mFileID.equals(msg.getFileID()) == false)
		{
			DTLog.e("!photo.mFileID.equals(userMsg.getFileID()),userMsg.getFileID()="
					+msg.getFileID());
			return ;
		}

		// The buffer is set before saveFile so that the saved file holds the downloaded data.
		photo.setBuffer(task.buffer);

		photo.saveFile();

		// No notification is posted when the data yields no bitmap, even though the file has
		// already been saved.
		if(photo.getBitmap() == null)
		{
			DTLog.e("photo.getBitmap() == null");
			return ;
		}
		
		//通知收到大图
        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmap", msg);
	}
}
