/*
 * Static API for the current user's own main photo, forwarding every call to MainPhotoFacade. It
 * covers the initialization state and its listener, upload with progress, and reads of the photo
 * as a Bitmap, a local Uri or a byte buffer. Each read has an overload taking width and height
 * that routes to the facade's scaled variant instead of the full-size one.
 */
package imsdk.data.mainphoto;

import am.imsdk.facade.MainPhotoFacade;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**********************************************************************************************************************
 * 自己的主照片
 **********************************************************************************************************************/
public final class IMMyselfMainPhoto
{
    /**
     * 主照片是否成功初始化
     * 
     * @return
     */
    public static boolean isInitialized()
    {
        return MainPhotoFacade.isMainPhotoInitialized();
    }

    /**
     * 设置初始化监听器
     * 
     * @param listener
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        MainPhotoFacade.setOnInitializedListener(listener);
    }

    /**
     * 上传主照片
     * 
     * @param bitmap
     * @param listener
     */
    public static void upload(Bitmap bitmap, IMSDK.OnActionProgressListener listener)
    {
        // Upload progress and result arrive through the listener rather than a return value.
        MainPhotoFacade.uploadMainPhoto(bitmap, listener);
    }

    public static Bitmap get()
    {
        return MainPhotoFacade.getMainPhoto();
    }

    public static Uri getLocalUri()
    {
        return MainPhotoFacade.getMainPhotoUri();
    }

    public static byte[] getLocalBuffer()
    {
        return MainPhotoFacade.getMainPhotoBytes();
    }

    /**
     * Same photo as get(), requested at width by height through the scaled facade method.
     */
    public static Bitmap get(int width, int height)
    {
        return MainPhotoFacade.getMainPhotoScaled(width, height);
    }

    public static Uri getLocalUri(int width, int height)
    {
        return MainPhotoFacade.getMainPhotoUriScaled(width, height);
    }

    public static byte[] getLocalBuffer(int width, int height)
    {
        return MainPhotoFacade.getMainPhotoBytesScaled(width, height);
    }

    /**
     * Returns the error text MainPhotoFacade holds for this photo API.
     */
    public static String getLastError()
    {
        return MainPhotoFacade.getLastError();
    }
}
