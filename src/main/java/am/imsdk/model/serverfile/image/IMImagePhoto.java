/*
 * Holds one full-size image for a file ID and keeps its encoded bytes and decoded bitmap behind
 * soft references, so the VM may drop either one when memory runs low. Before any disk work,
 * saveFile and readFromFile call generateLocalFullPath, which names the stored file after the MD5
 * of the ID. saveFile writes the cached bytes as they are, or else encodes the bitmap as JPEG.
 * readFromFile fills both caches from disk. getBitmap, getWidth and getHeight reload lazily when a
 * cache has been cleared or the size is still unknown.
 */
package am.imsdk.model.serverfile.image;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Original (full size) image, identified by its file ID.
 * Bitmap and encoded bytes are held through soft references.
 */
public final class IMImagePhoto extends JsonFileModel {
	/**
	 * @Fields mFileID unique ID of the image
	 */
	public String mFileID = "";
	
	/**
	 * Each accessor calls get() again and treats null as cleared, because the VM can clear these
	 * at any time.
	 */
	private SoftReference mBitmapReference = new SoftReference(null);
	private SoftReference mBufferReference = new SoftReference(null);
	
	/**
	 * Zero means the size is not yet known, and getWidth/getHeight then read the file. The size is
	 * set each time a bitmap is stored or decoded.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	@Override
	public boolean generateLocalFullPath() {
		// An empty ID gives no path, so save and read both stop here.
		if (mFileID.length() == 0) {
			return false;
		}

		// The stored name depends only on the ID, so the same ID always maps to the same file.
		this.mLocalFileName = DTTool.getMD5String(mFileID);
		this.mDecryptedLocalFileName = mFileID + ".jpg";
		return true;
	}
	
	public IMImagePhoto() {
		this.addDirectory("II");
		this.addDecryptedDirectory("IMImage");
		this.mIsStreamData = true;
	}
	
	@Override
	public boolean saveFile() {
		if(generateLocalFullPath() == false) {
			DTLog.e("!generateLocalFullPath()");
			return false;
		}
		
		// Cached bytes take precedence and are written without re-encoding the bitmap.
		byte[] bufferData = (byte [])mBufferReference.get();
		if(bufferData != null){
			writeBytesToFile(bufferData, getLocalFullPath());
			return false;
		}
		
		Bitmap bitmap = (Bitmap)mBitmapReference.get();
		if(bitmap == null){
			DTLog.e("bitmap == null");
			return false;
		}
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(getLocalFullPath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e("FileOutputStream FileNotFoundException " +
					" getLocalFullPath()=" + getLocalFullPath());
			return false;
		}		
		// Only reached when no bytes are cached. It encodes as JPEG at quality 50, so the saved
		// file is lossy whatever format the bitmap came from.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		try {
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("outputSteam.flush");
			return false;
		}
		return true;
	}
	
	@Override
	public boolean readFromFile() {
		if(generateLocalFullPath() == false) {
			DTLog.e("!generateLocalFullPath()");
			return false;
		}
		if(isLocalFileExist() != true){
			return false;
		}
		
		Bitmap bitmap;
		File file = new File(getLocalFullPath());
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
			// The whole file is read into one array whose size comes from available().
			bufferData = new byte[fileInputStream.available()];
			fileInputStream.read(bufferData);
			fileInputStream.close();
		} catch (IOException e) {
			return false;
		}
		
		// Bytes are cached before decoding, so getBuffer still returns the file content if
		// decoding fails.
		mBufferReference = new SoftReference(bufferData);
		
		bitmap = BitmapFactory.decodeByteArray(bufferData, 0, bufferData.length);
		
		if(bitmap != null){
			mBitmapReference = new SoftReference(bitmap);
		}else{
			// After a failed decode, any older bitmap is dropped so getBitmap cannot return a
			// stale image.
			mBitmapReference.clear();
		}
		
		if(bitmap != null){
			mWidth = bitmap.getWidth();
			mHeight = bitmap.getHeight();
		}
		
		
		if(bitmap != null){
			return true;
		}
		return false;
	}
	
	public void setBitmap(Bitmap bitmap){
		// The same instance needs no work. Otherwise the bitmap must be non-null, since its size
		// is read right away.
		if(mBitmapReference.get() == bitmap){
			return;
		}
		mBitmapReference = new SoftReference(bitmap);
		
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
	}
	public Bitmap getBitmap(){
		// Disk is touched only when both caches are empty. If the bytes survived but the bitmap
		// was cleared, the next block decodes from memory instead.
		if(mBitmapReference.get() == null 
				&& mBufferReference.get() == null)
		{
			readFromFile();
		}
		
		// An empty array is skipped because there is nothing to decode.
		if(mBitmapReference.get() == null 
				&& mBufferReference.get() != null
				&& ((byte [])mBufferReference.get()).length != 0)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(
					(byte [])mBufferReference.get(), 0,	
					((byte [])mBufferReference.get()).length);
			mBitmapReference = new SoftReference(bitmap);
			
			if(bitmap != null){
				mWidth = bitmap.getWidth();
				mHeight = bitmap.getHeight();
			}
		}
		
		return (Bitmap)mBitmapReference.get();
	}
	public void setBuffer(byte[] bufferData){
		if(mBufferReference.get() == bufferData){
			return;
		}
		mBufferReference = new SoftReference(bufferData);
	}
	public byte [] getBuffer(){
		// Never returns null. A length of 0 means the bytes were cleared or never set.
		byte[] bufferData = (byte [])mBufferReference.get();
		if(bufferData == null){
			bufferData = new byte[0];
		}
		return bufferData;
	}
	public long getBufferLength(){
		if(mBufferReference.get() == null){
			return 0;
		}
		
		return ((byte [])mBufferReference.get()).length;
	}
	public Uri getUri(){
		// The Uri points at the stored file path, and nothing here checks that the file exists.
		return Uri.fromFile(new File(getLocalFullPath()));
	}
	public int getWidth(){
		// A known size returns at once. Otherwise the file is read, and the result stays 0 if
		// there is no local file or it cannot be decoded.
		if(mWidth > 0){
			return mWidth;
		}
		
		if(mBitmapReference != null && mWidth == 0){
			DTLog.e("mBitmapReference != null && mWidth == 0");
		}
		readFromFile();
		return mWidth;
	}
	public int getHeight(){
		if(mHeight > 0){
			return mHeight;
		}
		if(mBitmapReference != null && mHeight == 0){
			DTLog.e("mBitmapReference != null && mHeight == 0");
		}
		readFromFile();
		return mHeight;
	}
}
