/*
 * Fetches a user's main avatar as a Bitmap plus its bytes, in three steps. Step 1 verifies the
 * user name, step 2 resolves the name to a UID and requests the base info, and step 3 reads the
 * main photo file ID from the cached user info. An empty file ID ends the task with no avatar, and
 * a photo already held by IMImagesMgr is returned directly. Otherwise an ImageDownloadTask fetches
 * the photo, and its failure, progress and completion are forwarded to this task.
 */
package am.imsdk.d.avatar;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.ImageDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;

public final class AvatarDownloadTask extends ActionBase
{
	public String userName = "";
	/**
	 * 拥有者
	 */
    private long uid = 0;
	/**
	 * 头像
	 */
	public Bitmap avatar = null;
	/**
	 * avatar的对应Byte[]
	 */
	public byte[] avatarBytes = null;
	
	public AvatarDownloadTask()
	{
		stepCount = 3;
	}
	
	@Override
	public final void onPrepare()
	{
		
	}

	@Override
	public final void onDone()
	{
		
	}

	@Override
	public final void onFailed(String errMsg)
	{
		
	}

	@Override
	public final void check()
	{
		// A user name that IMParamJudge rejects ends the task with an SDK error.
		if (!IMParamJudge.isCustomUserIDLegal(userName))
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
			// The lookup only runs while uid is still 0, so a UID found earlier is kept; a name
			// that still yields 0 ends the task with an error.
			if (uid == 0)
				uid = IMUsersMgr.getInstance().getUID(userName);
			
			if (uid == 0)
			{
				doneWithIMSDKError();
				return;
			}
			requestBaseInfo(uid);
			break;
			
			
		case 3:
            if (uid == 0)
            {
                doneWithIMSDKError();
                return;
            }
            
            
            IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            String mainPhotoFileID = userInfo.getMainPhotoFileID();
            DTLog.d("mainPhotoFileID:" + mainPhotoFileID);
            if (mainPhotoFileID.length() == 0)  // 没有头像
            {
            	done();
            	return;
            }
            // 头像存在的情况
            IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mainPhotoFileID);
            // When the image cache already has a bitmap, both results are taken from it and no
            // download starts.
            if (photo.getBitmap() != null)
            {
            	avatar = photo.getBitmap();
            	avatarBytes = photo.getBuffer();
            	done();
            	return;
            }
            
            final ImageDownloadTask downloadTask = new ImageDownloadTask();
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
					avatar = downloadTask.bitmap;
					avatarBytes = downloadTask.buffer;
					done();
				}
			};
			downloadTask.fileId = mainPhotoFileID;
			downloadTask.start();
			
			break;


		default:
			break;
		}
	}
}
