/*
 * Uploads an avatar in three steps. Step 1 compresses the bitmap to JPEG through
 * AvatarCompressTask, unless a non-empty buffer was supplied. Step 2 sends the buffer with
 * FileUploader and keeps the returned fileId, and step 3 writes that fileId under key "p" into the
 * current user's base info with SetUserInfoRequest. The compress task and the uploader both move
 * on through nextStep(), so buffer and fileId are filled before the step that reads them. On
 * completion the bitmap and buffer are stored in the image cache under fileId.
 */
package am.imsdk.d.avatar;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileUploader;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.c.request.SetUserInfoRequest;
import am.imsdk.t.DTLog;
import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像：压缩、上传文件，再把fileID写入个人资料
 */
public final class AvatarUploadTask extends ActionBase
{
	/**
	 * 头像：未经压缩
	 */
	public Bitmap bitmap;
	/**
	 * 上传成功，得到fileID
	 */
	public String fileId;
	/**
	 * buffer压缩后
	 */
	public byte[] buffer;
	
	public AvatarUploadTask()
	{
		stepCount = 3;
		timeoutSeconds = 30;
	}

	@Override
	public final void onDone()
	{
		// When only a buffer was supplied there is no bitmap to cache, so nothing is saved; a
		// missing or empty buffer also skips caching.
		if (bitmap == null)
		{
			DTLog.e("mBitmap == null");
			return;
		}
		
		if (buffer == null)
		{
			DTLog.e("mBuffer == null");
			return;
		}
		
		if (buffer.length == 0)
		{
			DTLog.e("mBuffer.length == 0");
			return;
		}
		
        IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileId);
        photo.setBitmap(bitmap);
        photo.setBuffer(buffer);
        photo.saveFile();
	}

	@Override
	public final void check()
	{
		// The task needs at least one input; a null bitmap is accepted as long as a buffer was
		// given.
		if (bitmap == null) {
			if(buffer == null) {
				doneWithIMSDKError();
			}
		}

	}

	@Override
	public final void onStep(int stepNum)
	{
		switch (stepNum)
		{
		case 1:
			if (buffer == null || buffer.length == 0)
			{
				AvatarCompressTask zipAvatarTask = new AvatarCompressTask(this);
				zipAvatarTask.execute(bitmap);
			}
			else
			{
				nextStep();
				return;
			}
			
			
			break;
			
			
		case 2:
			final FileUploader uploader = new FileUploader();
			uploader.mBuffer = buffer;
			uploader.failedListener = new FailedListener() {
				
				@Override
				public void onActionFailed(String errMessage) {
					fail(errMessage);
				}
			};
			uploader.progressListener = new ProgressListener() {
				
				@Override
				public void onProgress(double progress) {
					// progress is in percent and is weighted by total/(total+150), leaving the rest to
					// step 3; e.g. 850 bytes at 100 gives 100*850/1000 = 85.
					double percentage = progress * uploader.getTotalLength() / (uploader.getTotalLength() + 150); 
					reportProgress(percentage);
					DTLog.d("percentage:" + progress);
				}
			};
			uploader.doneEndListener = new DoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					fileId = uploader.fileId;
					nextStep();
				}
			};
			uploader.start();
			break;
			
			
		case 3:
			// The profile is changed only when the owner is the logged-in user; otherwise the
			// upload alone counts as done.
			if (IMPrivateMyself.getInstance().getUID() != getOwnerUid())
			{
				done();
				return;
			}
			
			if (fileId == null)
			{
				doneWithIMSDKError();
				return;
			}
			if (fileId.length() == 0)
			{
				doneWithIMSDKError();
				return;
			}
			final SetUserInfoRequest request = new SetUserInfoRequest();
			String info = IMPrivateMyself.getInstance().getBaseInfo();
			JSONObject obj;
			try
			{
				// Base info that does not parse is replaced by an empty object, so only the "p"
				// key is then sent; base info that parses keeps its other keys.
				obj = new JSONObject(info);
			}
			catch (JSONException e2)
			{
				obj = new JSONObject();
			}
			
			try
			{
				obj.put("p", fileId);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				doneWithIMSDKError();
				return;
			}
			DTLog.d("upload mFileID: " + fileId);
			request.baseInfo = obj.toString();
			request.failureListener = new FailureListener() {
				
				@Override
				public void onCommonFailed(SendError error, long errorCode, JSONObject failedRespJSON) {
					doneWithIMSDKError();
				}
			};
			request.recvEndListener = new ReceiveListener() {
				
				@Override
				public void onRecvEnd(JSONObject rootObj) {
					reportProgress(100);
					done();
				}
			};
			request.checkTimeout();
			break;

		default:
			break;
		}
	}
	
}
