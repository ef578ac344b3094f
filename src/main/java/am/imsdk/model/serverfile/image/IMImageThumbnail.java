/*
 * Holds one scaled copy of an image for a file ID and a fixed width and height, and keeps its
 * bytes and bitmap behind soft references. readFromFile loads the local file when one exists.
 * Otherwise it builds the thumbnail by scaling down the original photo from IMImagesMgr, or, if
 * that fails, a larger thumbnail of the same file. The result is then compressed to JPEG at
 * quality 50 and saved. Each save records the size in the nested IMThumbnailInfo for that file ID,
 * which is how later fallbacks find larger sizes to scale from. mFileID, mWidth and mHeight must
 * be set, and the sizes nonzero, before any read or save.
 */
package am.imsdk.model.serverfile.image;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Scaled thumbnail of an image, identified by file ID, width and height.
 */
public final class IMImageThumbnail extends JsonFileModel {
	/**
	 * @Fields mFileID unique ID of the image
	 */
	public String mFileID = "";
	
	/**
	 * @Fields mWidth thumbnail width
	 */
	public int mWidth;
	/**
	 * @Fields mHeight thumbnail height
	 */
	public int mHeight;
	
	public IMImageThumbnail() {
		this.addDirectory("II");
		this.addDecryptedDirectory("IMImage");
	}
	@Override
	public boolean generateLocalFullPath() {
		if (mFileID.length() == 0) {
			return false;
		}
		// Zero sizes give no path. For example, ID "x" at 120x80 gives the stored name MD5("x") +
		// "_120_80" and the decrypted name "x_120_80.jpg".
		if (mWidth == 0) {
			DTLog.e("mWidth == 0");
			return false;
		}
		if (mHeight == 0) {
			DTLog.e("mHeight == 0");
			return false;
		}
		this.mLocalFileName = DTTool.getMD5String(mFileID) + "_" + this.mWidth + "_" + mHeight;
		this.mDecryptedLocalFileName = mFileID + "_" + mWidth + "_" + mHeight +".jpg";
		return true;
	}
	private SoftReference mBitmapReference = new SoftReference(null);
	private SoftReference mBufferReference = new SoftReference(null);
	
	@Override
	public boolean saveFile() {
		if(generateLocalFullPath() == false) {
			DTLog.e("!generateLocalFullPath()");
			return false;
		}
		// Cached bytes are written as they are, and only a bitmap alone is encoded; either way the
		// size is recorded in IMThumbnailInfo below.
		if(mBufferReference.get() != null){
			writeBytesToFile((byte [])mBufferReference.get(), getLocalFullPath());
		} else {
			if(mBitmapReference.get() == null){
				DTLog.e("mBitmapReference.get() == null");
				return false;
			}
			FileOutputStream outputStream;
			try {
				// Append is false, so any existing file of this size is overwritten.
				outputStream = new FileOutputStream(getLocalFullPath(), false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				DTLog.e("FileOutputStream FileNotFoundException " +
						" getLocalFullPath()=" + getLocalFullPath());
				return false;
			}
			((Bitmap)mBitmapReference.get()).compress(
					Bitmap.CompressFormat.JPEG, 50, outputStream);
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("outputSteam.flush");
				return false;
			}
		}
		// record that a thumbnail of this size exists for the file
		IMThumbnailInfo thumbnailInfo = new IMThumbnailInfo();
		// The record is read first so sizes saved earlier stay in the map. Its result is not
		// checked.
		thumbnailInfo.mFileID = this.mFileID;
		thumbnailInfo.readFromFile();
		// The key has the form "width_height", for example "120_80", and readFromFile splits it
		// back on "_".
		String sizeKey = this.mWidth + "_" + this.mHeight;
		thumbnailInfo.mMapThumbExist.put(sizeKey, true);
		// The value returned is the result of saving the size record, not of the image write.
		return thumbnailInfo.saveFile();
	}

	@Override
	public boolean readFromFile() {
		if(generateLocalFullPath() == false) {
			return false;
		}
		if(this.isLocalFileExist() == false){
			// no local file: scale down from the original photo if it is available
			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mFileID);
			if (photo.getBitmap() != null) {
				
				if (photo.getBuffer() == null) {
					DTLog.e("photo.getBuffer() == null");
					return false;
				}
				// With filter false the scaling is unfiltered and ignores aspect ratio, so a
				// 1000x500 photo scaled to 100x100 is squashed.
				Bitmap bitmap = Bitmap.createScaledBitmap(
						photo.getBitmap(), mWidth, mHeight, false);
				
				if (bitmap == null) {
					DTLog.e("bitmap == null");
					return false;
				}
				// The bitmap is cached here so getBitmap can return it without decoding the bytes
				// again.
				mBitmapReference = new SoftReference(bitmap);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
					DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						DTLog.e("outputStream.close IOException");
						return false;
					}
					return false;
				}
				byte[] bufferData = outputStream.toByteArray();
				
				
				mBufferReference = new SoftReference(bufferData);
				
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					DTLog.e("outputStream.close IOException");
					return false;
				}
				// saveFile goes down the bytes branch because the buffer is set, so it writes these
				// bytes and records the size in IMThumbnailInfo.
				this.saveFile();
				return true;
			}
			
			// otherwise scale down from a larger thumbnail that already exists
			IMThumbnailInfo thumbnailInfo = new IMThumbnailInfo();
			thumbnailInfo.mFileID = mFileID;
			// A missing or unreadable size record ends the fallback with false.
			boolean isReadSuccess = thumbnailInfo.readFromFile();
			
			if (isReadSuccess == false) {
				return false;
			}
			
			if (thumbnailInfo.mMapThumbExist.keySet().size() == 0) {
				return false;
			}
			int thumbWidth = 0;
			int thumbHeight = 0;
			// Takes the first recorded size that is at least as large in both dimensions, in
			// HashMap order, which may not be the smallest. For a 100x100 request with "80_300"
			// and "200_200" recorded, "80_300" is skipped and "200_200" is used.
			for (String keyString : thumbnailInfo.mMapThumbExist.keySet()) {
				
				String[] strings = keyString.split("_");
				// One malformed key stops the whole lookup instead of being skipped.
				if (strings.length != 2) {
					DTLog.e("strings.length != 2");
					return false;
				}
				int width = Integer.parseInt(strings[0]);
				int height = Integer.parseInt(strings[1]);
				
				if (width < mWidth || height < mHeight ) {
					continue;
				}
				thumbWidth = width;
				thumbHeight = height;
				break;
				
			}
			if (thumbWidth == 0) {
				return false;
			}
			// A record of its own size means this size is listed but has no file, and fetching it
			// would start this same lookup again.
			if (thumbWidth == mWidth && thumbHeight == mHeight) {
				DTLog.e("thumbWidth == mWidth && thumbHeight == mHeight");
				return false;
			}
			// Fetching the larger thumbnail may itself go through this scaling path.
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(mFileID, thumbWidth, thumbHeight);
			if (thumbnail.getBitmap() == null) {
				DTLog.e("thumbnail.getBitmap() == null");
				return false;
			}
			Bitmap bitmap = Bitmap.createScaledBitmap(
					thumbnail.getBitmap(), mWidth, mHeight, false);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
				DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					DTLog.e("outputStream.close IOException");
					return false;
				}
				return false;
			}
			byte[] bufferData = outputStream.toByteArray();
			
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("outputStream.close IOException");
				return false;
			}
			
			// Unlike the photo branch, only bytes are cached here, and getBitmap decodes them
			// later.
			mBufferReference = new SoftReference(bufferData);
			this.saveFile();
			return true;
		}
		
		Bitmap bitmap;
		File file = new File(this.getLocalFullPath());
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			DTLog.e("FileInputStream FileNotFoundException " 
					+ " file=" + file);
			return false;
		}
		
		byte[] bufferData;
		try {
			bufferData = new byte[fileInputStream.available()];
			fileInputStream.read(bufferData);
			fileInputStream.close();
		} catch (IOException e) {
			DTLog.e("fileInputStream.read IOException");
			return false;
		}
		
		// The bytes stay cached even when decoding then fails and false is returned.
		mBufferReference = new SoftReference(bufferData);
		
		bitmap = BitmapFactory.decodeByteArray(bufferData, 0, bufferData.length);
		
		if(bitmap == null){
			DTLog.e("bitmap == null");
			return false;
		}
		
		mBitmapReference = new SoftReference(bitmap);
		return true;
	}

	/**
	 * Uses the same lazy order as the photo class. No size is tracked, since mWidth and mHeight
	 * are fixed by the caller.
	 */
	public Bitmap getBitmap(){
		if(mBitmapReference.get() == null 
				&& mBufferReference.get() == null)
		{
			readFromFile();
		}
		
		if(mBitmapReference.get() == null 
				&& mBufferReference.get() != null
				&& ((byte [])mBufferReference.get()).length != 0)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(
					(byte [])mBufferReference.get(), 0,	
					((byte [])mBufferReference.get()).length);
			mBitmapReference = new SoftReference(bitmap);
		}
		
		return (Bitmap)mBitmapReference.get();
	}
	/**
	 * Never returns null. A length of 0 means the bytes are unavailable.
	 */
	public byte [] getBuffer(){
		byte[] bufferData = (byte [])mBufferReference.get();
		if(bufferData == null){
			bufferData = new byte[0];
		}
		return bufferData;
	}
	public long getBufferLength(){
		if(mBufferReference.get() != null){
			return ((byte [])mBufferReference.get()).length;
		}
		return 0;
	}
	
	/**
	 * Always replaces the reference, with no identity check.
	 */
	public void setBuffer(byte[] bufferData){
		mBufferReference = new SoftReference(bufferData);
	}
	/**
	 * mWidth and mHeight are left unchanged, so the path still follows those fields and not the
	 * bitmap's size.
	 */
	public void setBitmap(Bitmap bitmap){
		mBitmapReference = new SoftReference(bitmap);
	}
	
	public Uri getUri(){
		return Uri.fromFile(new File(getLocalFullPath()));
	}
	/**
	 * Records which thumbnail sizes ("width_height") exist for a file ID.
	 */
	static class IMThumbnailInfo extends JsonFileModel {
		
		private String mFileID = "";
		/**
		 * The keys are "width_height" strings, and the only value ever put is true.
		 */
		private HashMap<String, Boolean> mMapThumbExist= new HashMap<String, Boolean>();
		@Override
		public boolean generateLocalFullPath() {
			if (mFileID.length() == 0) {
				return false;
			}
			// The "_ti" suffix keeps this record apart from the "_w_h" thumbnail files that share
			// the same MD5 prefix and the "II" directory.
			this.mLocalFileName = DTTool.getMD5String(mFileID) + "_ti";
			this.mDecryptedLocalFileName = mFileID + "thumbinfo.txt";
			return true;
		}
		public IMThumbnailInfo() {
			this.addDirectory("II");
			this.addDecryptedDirectory("IMImage");
		}
	}
}
