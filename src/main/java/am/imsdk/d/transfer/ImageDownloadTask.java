/*
 * Image variant of the two-step download: it picks the lookup endpoint from thumbnailWidth, and in
 * onDone decodes the bytes into a Bitmap and hands the bitmap and bytes to the image manager as a
 * thumbnail or a full photo.
 */
package am.imsdk.d.transfer;

import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageDownloadTask extends FileDownloadTask {
    public int thumbnailWidth;
    public int thumbnailHeight;
    public Bitmap bitmap;

    @Override
    protected final String getDownloadUrl() {
        // Width 0 keeps the parent endpoint; a positive width selects the image path, and a
        // negative width selects the download path again.
        if (this.thumbnailWidth == 0) {
            return super.getDownloadUrl();
        }
        String url = "http://file.server.example" + ":8889/file/";
        if (this.thumbnailWidth > 0) {
            url = url + "image";
        } else {
            url = url + "download";
        }
        return url;
    }

    @Override
    public final void onDone() {
        if (this.buffer == null) {
            DTLog.e("mBuffer == null");
            return;
        }
        if (this.buffer.length == 0) {
            DTLog.e("mBuffer.length == 0");
            return;
        }
        DTLog.d("mBuffer.length:" + this.buffer.length);
        // decodeByteArray returns null for bytes it cannot decode; in that case, as with an empty
        // buffer, onDone logs and returns without saving anything.
        this.bitmap = BitmapFactory.decodeByteArray(this.buffer, 0, this.buffer.length);
        if (this.bitmap == null) {
            DTLog.e("mBitmap == null");
            return;
        }
        // Any nonzero width, negative included, stores a thumbnail keyed by file ID, width and
        // height; only width 0 saves the full photo.
        if (this.thumbnailWidth != 0) {
            IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(this.fileId, this.thumbnailWidth, this.thumbnailHeight);
            thumbnail.setBitmap(this.bitmap);
            thumbnail.setBuffer(this.buffer);
            thumbnail.saveFile();
        } else {
            IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(this.fileId);
            photo.setBitmap(this.bitmap);
            photo.setBuffer(this.buffer);
            photo.saveFile();
        }
    }
}
