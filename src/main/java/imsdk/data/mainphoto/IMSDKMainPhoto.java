package imsdk.data.mainphoto;

import am.imsdk.facade.MainPhotoCache;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;

/**********************************************************************************************************************
 * 其它用户的主照片
 **********************************************************************************************************************/
public final class IMSDKMainPhoto
{
    /**
     * 照片请求进度监听器
     */
    public static interface OnBitmapRequestProgressListener
    {
        /**
         * 成功回调
         * 
         * @param bitmap
         * @param buffer
         */
        public abstract void onSuccess(Bitmap bitmap, byte[] buffer);

        /**
         * 进度回调
         * 
         * @param percentage
         */
        public abstract void onProgress(double percentage);

        /**
         * 失败回调
         * 
         * @param errorMsg
         */
        public abstract void onFailure(String errorMsg);
    }

    /**
     * 设置主照片更新监听器
     * 
     * @param customUserID
     * @param listener
     */
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        // Listeners are registered per user ID, so one listener can watch several users by adding
        // it once for each ID.
        MainPhotoCache.addListener(customUserID, listener);
    }

    /**
     * 移除主照片更新监听器
     * 
     * @param listener
     */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Removal takes only the listener, with no user ID, so it is dropped from every user it
        // was added for.
        MainPhotoCache.removeListener(listener);
    }

    /**
     * 获取某用户的主照片（原始大小）
     * 
     * @param customUserID
     * @param photoVersion
     * @param listener
     * @return
     */
    public static long request(String customUserID, long photoVersion, OnBitmapRequestProgressListener listener)
    {
        // The returned long comes straight from the cache's download call; the bitmap and bytes
        // arrive later through onSuccess, and progress through onProgress.
        return MainPhotoCache.downloadMainPhoto(customUserID, photoVersion, listener);
    }

    /**
     * 获取某用户的主照片（缩略图）
     * 
     * @param customUserID
     * @param width
     * @param height
     * @param listener
     * @return
     */
    public static long request(String customUserID, int width, int height, OnBitmapRequestProgressListener listener)
    {
        // The thumbnail request uses a width and height in place of a photo version, so it has no
        // version to compare against.
        return MainPhotoCache.downloadMainPhotoThumbnail(customUserID, width, height, listener);
    }

    /**
     * 获取某用户经过本地缓存的主照片（原始大小）的Uri，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @return
     */
    public static Uri getLocalUri(String customUserID)
    {
        // The local getters below are synchronous and read only what is already cached; they may
        // give a stale photo or nothing, so pair them with request when freshness matters.
        return MainPhotoCache.getMainPhotoUri(customUserID);
    }

    /**
     * 获取某用户经过本地缓存的主照片（原始大小）的Buffer，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @return
     */
    public static byte[] getLocalBuffer(String customUserID)
    {
        return MainPhotoCache.getMainPhotoBuffer(customUserID);
    }

    /**
     * 获取某用户经过本地缓存的主照片（缩略图）的Uri，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @param width
     * @param height
     * @return
     */
    public static Uri getLocalUri(String customUserID, int width, int height)
    {
        return MainPhotoCache.getMainPhotoThumbnailUri(customUserID, width, height);
    }

    /**
     * 获取某用户经过本地缓存的主照片（缩略图）的Buffer，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @param width
     * @param height
     * @return
     */
    public static byte[] getLocalBuffer(String customUserID, int width, int height)
    {
        // Each width and height pair names its own cached thumbnail, separate from the full-size
        // photo.
        return MainPhotoCache.getMainPhotoThumbnailBuffer(customUserID, width, height);
    }

    /**
     * 获取某用户经过本地缓存的主照片（原始大小）的Bitmap，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @return
     */
    public static Bitmap get(String customUserID)
    {
        return MainPhotoCache.getMainPhotoBitmap(customUserID);
    }

    /**
     * 获取某用户经过本地缓存的主照片（缩略图）的Bitmap，不是百分百请求成功，也不保证是最新的，同步接口
     * 
     * @param customUserID
     * @param width
     * @param height
     * @return
     */
    public static Bitmap get(String customUserID, int width, int height)
    {
        // The Bitmap form of a cached thumbnail; like the other local getters it makes no network
        // call.
        return MainPhotoCache.getMainPhotoThumbnailBitmap(customUserID, width, height);
    }

    /**
     * 获取上一次操作出错的原因
     * 
     * @return
     */
    public static String getLastError()
    {
        // Describes the most recent cache operation; read it right after the call that failed.
        return MainPhotoCache.getLastError();
    }
}
