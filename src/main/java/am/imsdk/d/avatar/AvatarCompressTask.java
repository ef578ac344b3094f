/*
 * Compresses a bitmap to JPEG at quality 50 on the AsyncTask background thread. The completion
 * callback then stores the bytes in the owning AvatarUploadTask's buffer. It advances that task,
 * or ends it with an SDK error when no bytes were produced.
 */
package am.imsdk.d.avatar;

import am.imsdk.t.DTLog;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 把头像压缩成JPEG，结果交回上传任务
 */
final class AvatarCompressTask extends AsyncTask<Bitmap, Integer, byte[]>
{
	private AvatarUploadTask owner;
	
	AvatarCompressTask(AvatarUploadTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	protected byte[] doInBackground(Bitmap... bitmaps)
	{
		return compressToJpeg(bitmaps);
	}
	
	
	@Override
	protected void onPostExecute(byte[] result)
	{
		super.onPostExecute(result);
		// The bytes are stored on the owner first, because the owner's next step uploads
		// owner.buffer.
		owner.buffer = result;		
		
		if (owner.buffer != null && owner.buffer.length != 0)
			owner.nextStep();
		else
			owner.doneWithIMSDKError();
	}
	
	private static byte[] compressToJpeg(Bitmap... bitmaps)
	{
		Bitmap bitmap = bitmaps[0];
		
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        byte[] jpegBytes = outputStream.toByteArray();
		try
		{
			outputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			DTLog.e("outputStream.close");
		}
		
		return jpegBytes;
	}
}
