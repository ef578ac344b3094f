/*
 * Fetches a user's main avatar as a thumbnail of a requested width and height. Step 1 verifies the
 * user name. Step 2 resolves it to a UID and sends a UserInfoRequest for the "baseinfo" property,
 * moving on when the reply arrives. Step 3 reads the main photo file ID from the cached user info.
 * An empty file ID finishes with no thumbnail, a thumbnail already held by IMImagesMgr for that ID
 * and size is returned, and otherwise an ImageDownloadTask with the same size fetches it.
 */
package am.imsdk.d.avatar;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.ImageDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.t.DTLog;
import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

public final class ThumbnailDownloadTask extends ActionBase
{
	public String userName = "";
	/**
	 * 拥有者
	 */
    private long uid;
	/**
	 * 指定的thumbnail的宽度
	 */
	public int thumbWidth;
	/**
	 * 指定的thumbnail的高度
	 */
	public int thumbHeight;
	/**
	 * 返回的小图：指定的宽度、高度
	 */
	public Bitmap thumbnail;
	/**
	 * thumbnail的对应Byte[]
	 */
	public byte[] thumbnailBytes;
	
	public ThumbnailDownloadTask()
	{
		stepCount = 3;
	}
	
	@Override
	public final void check()
	{
		if (!IMParamJudge.isCustomUserIDLegal(userName))
		{
			doneWithIMSDKError();
			return;
		}
		
		// Both dimensions must be positive; for example, a width of 0 ends the task with an SDK
		// error.
		if (thumbWidth <= 0)
		{
			doneWithIMSDKError();
			return;
		}
		if (thumbHeight <= 0)
		{
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int stepNum)
	{
		switch (stepNum)
		{
		case 1:
			verifyUserId(userName);
			break;
	
		case 2:
            // Unlike AvatarDownloadTask, the UID is looked up again each time this step runs; 0
            // means the name is unknown and ends the task.
            uid = IMUsersMgr.getInstance().getUID(userName);
			
			if (uid == 0)
			{
				doneWithIMSDKError();
				return;
			}
			
			final UserInfoRequest request = new UserInfoRequest();
			request.addUID(uid);
			request.addProperty("baseinfo");
			request.failureListener = new FailureListener() {
				
				@Override
				public void onCommonFailed(SendError error, long errorCode,
						JSONObject failedRespJSON) {
					// The message is the failure response JSON when there is one, otherwise "Error
					// code:" followed by errorCode.
					fail(failedRespJSON != null ? failedRespJSON.toString():("Error code:"+errorCode));
				}
			};
			// The reply itself is not read here; after nextStep(), step 3 takes the file ID from
			// IMUsersMgr's user info.
			request.recvEndListener = new ReceiveListener() {
				
				@Override
				public void onRecvEnd(JSONObject rootObj) {
					nextStep();
				}
			};
			request.checkTimeout();
			
			break;
			
			
		case 3:
            IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            String mainPhotoFileID = userInfo.getMainPhotoFileID();
            Log.e("IMSDK", mainPhotoFileID);
            DTLog.d("mainPhotoFileID:" + mainPhotoFileID);
            if (mainPhotoFileID.length() == 0)
            {
            	done();
            	return;
            }

            // This local variable named thumbnail hides the field of the same name for the rest of
            // the case, which is why the field is reached below through this or
            // ThumbnailDownloadTask.this.
            IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(mainPhotoFileID, thumbWidth, thumbHeight);
            if (thumbnail.getBitmap() != null)
            {
            	this.thumbnail = thumbnail.getBitmap();
            	this.thumbnailBytes = thumbnail.getBuffer();
            	done();
            	DTLog.d("mainPhotoFileID3:" + mainPhotoFileID);
            	return;
            }
            
            ImageDownloadTask downloadTask = new ImageDownloadTask();
            downloadTask.fileId = mainPhotoFileID;
            downloadTask.thumbnailWidth = thumbWidth;
            downloadTask.thumbnailHeight = thumbHeight;
            downloadTask.failedListener = new FailedListener() {
				
				@Override
				public void onActionFailed(String errMessage) {
					fail(errMessage);
				}
			};
			downloadTask.progressListener = new ProgressListener() {
				
				@Override
				public void onProgress(double progress) {
					reportProgress(progress);
				}
			};
			downloadTask.doneEndListener = new DoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					ThumbnailDownloadTask.this.thumbnail = downloadTask.bitmap;
					thumbnailBytes = downloadTask.buffer;
					done();
				}
			};
			downloadTask.start();
			
			
			break;


		default:
			break;
		}
	}
}
