/*
 * Static facade for a user's main photo. It checks user IDs, starts download tasks for the full
 * image or a sized thumbnail, and reads already cached bitmaps, URIs and byte buffers through the
 * user and image managers. Each download reports to its own per-call listener and, when it
 * finishes, posts a MainPhotoUpdated notification carrying the user ID. The static observer below
 * receives that notification and calls the still-reachable data-changed listeners added for that
 * user. Synchronous getters return null on failure and put the reason in lastError for
 * getLastError.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.d.avatar.AvatarDownloadTask;
import am.imsdk.d.avatar.ThumbnailDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/** 主显图片相关方法类 */
public final class MainPhotoCache
{
	/** 监听器列表 */
	private static HashMap listenersByUser = new HashMap();
	
	
	/** 最近发生的错误 */
	private static String lastError = "";
	
	
	/** 静态初始化 */
	static
	{
		// 主显图片更新通知
		DTNotificationCenter.getInstance().addObserver("MainPhotoUpdated",
				new Observer()
				{
					// Runs for each MainPhotoUpdated post, such as those from the download methods
					// below and from NicknameHelper.requestNickname; the payload must be the user
					// ID string that keys listenersByUser.
					@Override
					public void update(Observable observable, Object data)
					{
						// 通知中存储的是用户号
						if (!(data instanceof String))
						{
							DTLog.e("!(data instanceof String)");
							return;
						}
						
						// 取出用户号
						String customUserID = (String)data;
						// An illegal ID is logged and dropped; addListener never stores a queue
						// under such an ID.
						if (!IMParamJudge.isCustomUserIDLegal(customUserID))
						{
							DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
							return;
						}
						
						// 从监听器列表中取出指定用户监听器队列
						ArrayList listeners =
								(ArrayList)(listenersByUser.get(customUserID));
						// Null means nobody ever registered for this user; an empty queue can
						// remain after removeListener took out its last entry.
						if (listeners == null)
							return;
						
						if (listeners.size() == 0)
							return;
						
						// 遍历所有目标监听器，对未被回收的执行监听回调方法
						Iterator iterator = listeners.iterator();
						
						while (iterator.hasNext())
						{
							// Listeners are held weakly, so one that has been garbage collected
							// leaves a cleared reference that is skipped here but not removed.
							WeakReference ref = (WeakReference)(iterator.next());
							if (ref.get() != null)
								((IMSDK.OnDataChangedListener)(ref.get())).onDataChanged();
						}
					}
				}
		);
	}
	
	
	/**
	 * 添加数据变更监听器
	 * @param userID 目标用户号
	 * @param listener 监听器
	 */
	public static void addListener(String userID, IMSDK.OnDataChangedListener listener)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(userID))
		{
			// An illegal ID only records the validator's message and registers nothing.
			lastError = IMParamJudge.getLastError();
			return;
		}
		
		// 从监听器列表中取出指定用户监听器队列
		ArrayList listeners =
				(ArrayList)(listenersByUser.get(userID));
		
		// 确认队列非空
		if (listeners == null)
		{
			// The first listener for a user creates the queue, and the map keeps it even after it
			// empties.
			listeners = new ArrayList();
			listenersByUser.put(userID, listeners);
		}
		
		// 遍历所有目标监听器，验证指定监听器是否已存在于队列中
		Iterator iterator = listeners.iterator();
		
		// The check compares the referent by identity, so adding the same object twice for one
		// user keeps one entry, while the same object under two user IDs sits in both queues.
		while (iterator.hasNext())
		{
			WeakReference ref = (WeakReference)(iterator.next());
			if (ref.get() == listener)
				return;
		}
		
		// 添加新监听器
		listeners.add(new WeakReference(listener));
	}
	
	/**
	 * 删除数据变更监听器
	 * @param listener 监听器
	 */
	public static void removeListener(IMSDK.OnDataChangedListener listener)
	{
		// 遍历监听器列表中的所有监听器队列
		Iterator iterator1 = listenersByUser.entrySet().iterator();
		
		// Every user's queue is scanned because listeners are not indexed by object, so a listener
		// registered for several users is removed from each.
		while (iterator1.hasNext())
		{
			Map.Entry entry = (Map.Entry)(iterator1.next());
			
			// 取出当前遍历到的监听器队列
			ArrayList listeners = (ArrayList)(entry.getValue());
			
			// 遍历当前队列
			Iterator iterator2 = listeners.iterator();
			
			while (iterator2.hasNext())
			{
				WeakReference ref = (WeakReference)(iterator2.next());
				
				// 找到队列中指定监听器，删除后继续处理下一个队列
				if (ref.get() == listener)
				{
					// A queue holds at most one match because addListener rejects duplicates.
					// Breaking right after remove also keeps iterator2 from advancing over a list
					// changed behind it, which would throw ConcurrentModificationException.
					listeners.remove(ref);
					break;
				}
			}
		}
	}
	
	
	/**
	 * 下载并缓存用户主显图片
	 * @param customUserID 目标用户号
	 * @param timeoutSeconds 请求超时秒数
	 * @param listener 监听器
	 * @return long 发起请求时的时间（秒）
	 */
	public static long downloadMainPhoto(final String customUserID,
			long timeoutSeconds, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		// The returned value is the current time in whole seconds, so two calls within one second
		// return the same number. It is returned even when validation fails.
		long taskID = (System.currentTimeMillis() / 1000);
		
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			// A validation failure reaches the listener synchronously, before any task exists.
			if (listener != null)
				listener.onFailure(IMParamJudge.getLastError());
			
			return taskID;
		}
		
		// 创建并启动任务
		final AvatarDownloadTask task = new AvatarDownloadTask();
		task.userName = customUserID;
		
		task.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				if (listener != null)
					listener.onFailure(error);
			}
		};
		
		task.progressListener = new ActionBase.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				// Task progress is divided by 100 before it reaches the caller; for example, a
				// task value of 50 arrives as 0.5.
				if (listener != null)
					listener.onProgress(progress / 100.0);
			}
		};
		
		task.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// Success hands over the task's bitmap and raw bytes, then broadcasts
				// MainPhotoUpdated so the listeners added for this user are told too.
				if (listener != null)
					listener.onSuccess(task.avatar, task.avatarBytes);
				
				// 发出主显图片更新通知
				DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserID);
			}
		};
		
		task.timeoutSeconds = timeoutSeconds;
		task.start();
		
		return taskID;
	}
	
	/**
	 * 下载并缓存用户主显图片为指定尺寸的缩略图
	 * @param customUserID 目标用户号
	 * @param thumbWidth 缩略图宽
	 * @param thumbHeight 缩略图高
	 * @param listener 监听器
	 * @return long 发起请求时的时间（秒）
	 */
	public static long downloadMainPhotoThumbnail(final String customUserID,
			int thumbWidth, int thumbHeight,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		// The same whole-second timestamp as downloadMainPhoto, returned whether or not the task
		// starts.
		long taskID = (System.currentTimeMillis() / 1000);
		
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			if (listener != null)
				listener.onFailure(IMParamJudge.getLastError());
			
			return taskID;
		}
		
		// 创建并启动任务
		final ThumbnailDownloadTask task = new ThumbnailDownloadTask();
		task.userName = customUserID;
		task.thumbWidth = thumbWidth;
		task.thumbHeight = thumbHeight;
		
		task.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				if (listener != null)
					listener.onFailure(error);
			}
		};
		
		task.progressListener = new ActionBase.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				if (listener != null)
					listener.onProgress(progress / 100.0);
			}
		};
		
		task.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// The thumbnail download also posts MainPhotoUpdated, so data-changed listeners
				// fire for thumbnails as well as for full photos.
				if (listener != null)
					listener.onSuccess(task.thumbnail, task.thumbnailBytes);
				
				DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserID);
			}
		};
		
		task.start();
		
		return taskID;
	}
	
	
	/**
	 * 取出用户主显图片
	 * @param customUserID 目标用户号
	 * @return Bitmap 主显图片，为null时表示获取失败
	 */
	public static Bitmap getMainPhotoBitmap(String customUserID)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			// Only local caches are read and no download starts. Null means one of four things: an
			// illegal ID, an unknown user (getUID gave 0), no main photo file ID, or no cached
			// photo for that file ID.
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		// An empty file ID means the user info carries no main photo.
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// 取主显图片
		IMImagePhoto photo =
				IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
		
		if(photo == null)
		{
			// A photo missing from the image cache is logged, but lastError keeps its earlier
			// text.
			DTLog.e("photo == null");
			return null;
		}
		
		return photo.getBitmap();
	}
	
	/**
	 * 取出用户主显图片缩略图
	 * @param customUserID 目标用户号
	 * @param thumbWidth 缩略图宽
	 * @param thumbHeight 缩略图高
	 * @return Bitmap 主显图片缩略图，为null时表示获取失败
	 */
	public static Bitmap getMainPhotoThumbnailBitmap(String customUserID,
			int thumbWidth, int thumbHeight)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		// The lookup chain matches getMainPhotoBitmap; the final step asks for the thumbnail of
		// that file ID at the given width and height.
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// 取主显图片缩略图
		IMImageThumbnail thumbnail =
				IMImagesMgr.getInstance().getThumbnail(
						userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);
		
		if(thumbnail == null)
		{
			// Unlike the earlier failures, a missing thumbnail leaves lastError unchanged.
			DTLog.e("thumbnail == null");
			return null;
		}
		
		return thumbnail.getBitmap();
	}
	
	
	/**
	 * 取出用户主显图片uri
	 * @param customUserID 目标用户号
	 * @return Uri 主显图片uri，为null时表示获取失败
	 */
	public static Uri getMainPhotoUri(String customUserID)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			// An unknown user is reported here as the text IMSDK Error rather than the uid is 0
			// message that the sibling getters use.
			lastError = "IMSDK Error";
			return null;
		}
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		// An empty file ID and a missing photo both return null here without touching lastError,
		// so getLastError may then show an older, unrelated failure.
		if (userInfo.getMainPhotoFileID().length() == 0)
			return null;
		
		// 取主显图片
		IMImagePhoto photo =
				IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
		
		if (photo == null)
			return null;
		
		return photo.getUri();
	}
	
	/**
	 * 取出用户主显图片字节缓冲区
	 * @param customUserID 目标用户号
	 * @return byte[] 主显图片字节缓冲区，为null时表示获取失败
	 */
	public static byte[] getMainPhotoBuffer(String customUserID)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// 取主显图片
		IMImagePhoto photo =
				IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
		
		// A missing photo returns null without setting lastError.
		if (photo == null)
			return null;
		
		return photo.getBuffer();
	}
	
	/**
	 * 取出用户主显图片缩略图uri
	 * @param customUserID 目标用户号
	 * @param thumbWidth 缩略图宽
	 * @param thumbHeight 缩略图高
	 * @return Uri 主显图片缩略图uri，为null时表示获取失败
	 */
	public static Uri getMainPhotoThumbnailUri(String customUserID,
			int thumbWidth, int thumbHeight)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// 取主显图片缩略图
		IMImageThumbnail thumbnail =
				IMImagesMgr.getInstance().getThumbnail(
						userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);
		
		// A missing thumbnail returns null without setting lastError.
		if (thumbnail == null)
			return null;
		
		return thumbnail.getUri();
	}
	
	/**
	 * 取出用户主显图片缩略图字节缓冲区
	 * @param customUserID 目标用户号
	 * @param thumbWidth 缩略图宽
	 * @param thumbHeight 缩略图高
	 * @return byte[] 主显图片缩略图字节缓冲区，为null时表示获取失败
	 */
	public static byte[] getMainPhotoThumbnailBuffer(String customUserID,
			int thumbWidth, int thumbHeight)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// 取主显图片缩略图
		IMImageThumbnail thumbnail =
				IMImagesMgr.getInstance().getThumbnail(
						userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);
		
		// As in the other thumbnail getters, a missing thumbnail leaves lastError as it was.
		if (thumbnail == null)
			return null;
		
		return thumbnail.getBuffer();
	}
	
	
	/** 取最近发生的错误 */
	public static String getLastError()
	{
		// Holds the message of the most recent failure recorded by any method here; successful
		// calls do not clear it.
		return lastError;
	}
}
