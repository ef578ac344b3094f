package am.imsdk.model.serverfile.image;

import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Image manager (singleton), caches photos and thumbnails in memory.
 */
public final class IMImagesMgr {
	
	private static volatile IMImagesMgr sSingleton;
	
	// private constructor
	private IMImagesMgr() {}
	
	/////////////////////////////////////////////////////////////////////////
	// Instance
	//
	//
	public static IMImagesMgr getInstance() {
		// Double-checked locking; volatile makes sure other threads see the finished instance.
		if (null == sSingleton) {
			synchronized (IMImagesMgr.class) {
				if (null == sSingleton) {
					sSingleton = new IMImagesMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	/**
	 * Photos are keyed by file ID and thumbnails by "fileID_width_height", both in one map, so the
	 * instanceof checks catch clashing keys. The map is not synchronized.
	 */
	private HashMap mMapImages = new HashMap();

	public IMImagePhoto getPhoto(String fileID) {
		if (IMParamJudge.isFileIDLegal(fileID) == false) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID)," 
					+ "fileID=" + fileID);
			return null;
		}
		
		Object object = mMapImages.get(fileID);
		if (object != null) {
			if (object instanceof IMImagePhoto == false){
				DTLog.e("!(photo instanceof IMImagePhoto)");
				return null;
			}
			return (IMImagePhoto)object;
		}
		
		IMImagePhoto photo = new IMImagePhoto();
		photo.mFileID = fileID;
		// The photo is cached even if reading fails, and is then loaded from disk on demand.
		photo.readFromFile();
		
		mMapImages.put(fileID, photo);
		return photo;
	}
	
	public IMImagePhoto getPhoto(Bitmap bitmap) {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(
				Bitmap.CompressFormat.JPEG, 50, outputStream);
		byte[] bufferData = outputStream.toByteArray();
		
		// pick the first numeric temporary file ID that has no local file yet and no cached photo
		// waiting to be saved
		IMImagePhoto photo = new IMImagePhoto();
		// Numeric IDs serve as temporary names. If all 100000 are taken, the loop ends with the
		// last ID, "99999", which is already in use.
		for (int index = 0; index < 100000; index++) {
			photo.mFileID = index + "";
			if (photo.isLocalFileExist() == false && mMapImages.get(photo.mFileID) == null) {
				break;
			}
		}
		// The bitmap and JPEG bytes are only cached; nothing is written until saveFile is called.
		photo.setBitmap(bitmap);
		photo.setBuffer(bufferData);
		mMapImages.put(photo.mFileID, photo);
		return photo;
	}
	
	public IMImageThumbnail getThumbnail(String fileID,
			int width, int height) {
		// fileID must not be null. Unlike getPhoto, file ID legality is not checked here.
		if (fileID.length() == 0) {
			DTLog.e("fileID.length() == 0");
			return null;
		}
		if (width == 0) {
			DTLog.e("width == 0");
			return null;
		}
		if (height == 0) {
			DTLog.e("height == 0");
			return null;
		}
		
		String key = fileID + "_" + width + "_" + height;
		Object object = mMapImages.get(key);
		if (object != null) {
			if (object instanceof IMImageThumbnail == false){
				DTLog.e("!(thumbnail instanceof IMImageThumbnail)");
				return null;
			}
			return (IMImageThumbnail)object;
		}
		
		IMImageThumbnail thumbnail = new IMImageThumbnail();
		thumbnail.mFileID = fileID;
		thumbnail.mWidth = width;
		thumbnail.mHeight = height;
		
		// A failed read still caches the thumbnail, and getBitmap tries again later.
		thumbnail.readFromFile();
		
		mMapImages.put(key, thumbnail);
		return thumbnail;
	}
	
	/**
	 * @Title: replacePhotoFileID 
	 * @Description: moves the photo cached under oldFileID to newFileID
	 * @param oldFileID
	 * @param newFileID void
	 */
	public void replacePhotoFileID(String oldFileID, String newFileID) {
		if (oldFileID == null || oldFileID.length() == 0) {
			DTLog.e("oldFileID == null || oldFileID.length() == 0");
			return;
		}
		if (IMParamJudge.isFileIDLegal(newFileID) == false) {
			DTLog.e("!IMParamJudge.isFileIDLegal(newFileID)," 
					+ "newFileID=" + newFileID);
			return;
		}
		// getPhoto creates and caches a new photo if none exists, so this null check fires only
		// for an illegal ID or a key clash.
		IMImagePhoto photo = getPhoto(oldFileID);
		if (photo == null) {
			DTLog.e("photo == null");
			return;
		}
		// The old key is mapped to null rather than removed; getPhoto treats null as missing and
		// builds a new photo.
		mMapImages.put(oldFileID, null);
		
		// Thumbnails cached under the old ID are not moved.
		photo.mFileID = newFileID;
		
		mMapImages.put(newFileID, photo);
	}
}
