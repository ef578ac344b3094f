/*
 * Reports download progress for a received picture. It writes a "progress" value into the
 * message's extra data and posts "IMReceiveBitmapProgress" with the message, so observers read the
 * fraction from the message itself.
 */
package am.imsdk.command.im;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;

final class BitmapProgressListener implements	ActionBase.ProgressListener
{
	private UserMsgReceiver receiver;
	private final IMUserMsg msg;
	
	BitmapProgressListener(final UserMsgReceiver receiver, final IMUserMsg msg) 
	{
		this.msg = msg;
	}

	@Override
	public final void onProgress(double percent)
	{
		// Without extra data there is nowhere to store the progress, so no notification is posted.
		if(msg.getExtraData() == null)
		{
			DTLog.e("userMsg.getExtraData() == null");
			return ;
		}
		
		try
		{
			// The incoming percent is scaled to a fraction, so 45.0 becomes 0.45. The put replaces
			// any earlier progress value.
			msg.getExtraData().put("progress", Double.valueOf(percent/100));
		}catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("userMsg.getExtraData().put error!"
					+ " userMsg.getExtraData()=" + msg.getExtraData()
					+ "progress=" + Double.valueOf(percent/100));
			return ;
		}
		
        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", msg);
	}	

}
