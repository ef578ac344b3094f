/*
 * Static facade for nicknames. It reads cached nicknames, refreshes a user through the same avatar
 * download task the main photo uses, and submits a new nickname for the current user. A single
 * stored initialized-listener is called when a NicknameModuleInitialized notification arrives
 * while the user is logged in. Failures of the synchronous read are kept in lastError.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.d.avatar.AvatarDownloadTask;
import am.imsdk.d.nickname.NicknameUpdateTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/** 昵称相关方法类 */
public final class NicknameHelper
{
	/** 最近发生的错误文本 */
	private static String lastError = "";
	
	/** 昵称模块初始化成功回调方法类 */
	private static IMMyself.OnInitializedListener initializedListener;
	
	
	/** 静态初始化 */
	static
	{
		// 添加到指定主题的消息观察者
		DTNotificationCenter.getInstance().addObserver("NicknameModuleInitialized",
				new Observer()
				{
					// The notification payload is ignored, and the call is dropped when not logged
					// in; only the listener most recently passed to setInitializedListener runs.
					@Override
					public void update(Observable observable, Object data)
					{
						// 未登录则不调用回调方法
						if (!(IMPrivateMyself.getInstance().isLogined()))
							return;
						
						// 调用回调方法
						if (initializedListener != null)
							initializedListener.onInitialized();
					}
				}
		);
	}
	
	
	/**
	 * 昵称模块（与主显图片一起）是否已经完成初始化
	 * 
	 * @return boolean 是否已经完成昵称数据初始化
	 */
	public static boolean isNicknameInited()
	{
		return IMPrivateMyself.getInstance().getNicknameInitedInFact();
	}
	
	/**
	 * 设置用户信息数据初始化监听器
	 * @param listener 监听器
	 */
	public static void setInitializedListener(IMMyself.OnInitializedListener listener)
	{
		// Replaces any earlier listener; passing null stops the callback.
		initializedListener = listener;
	}
	
	
	/**
	 * 取出本地已缓存的用户昵称<p>
	 * （本接口不会发起查询）
	 * 
	 * @param customUserID 目标用户号
	 * @return String 成功执行时返回昵称，失败时返回null
	 */
	public static String getNickname(String customUserID)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// 取用户信息
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		// UID 0 is treated as a user not known locally; the cache is only read, and no request is
		// made.
		if (uid == 0)
		{
			lastError = "uid is 0";
			DTLog.e("uid is 0");
			return null;
		}
		
		IMPrivateUserInfo userInfo =
				IMUsersMgr.getInstance().getUserInfo(uid);
		
		// An empty cached nickname counts as unavailable and gives null.
		if (userInfo.getNickname().length() == 0)
		{
			lastError = "userInfo.mNickname is null";
			DTLog.e("userInfo.mNickname is null");
			return null;
		}
		
		return userInfo.getNickname();
	}
	
	
	/**
	 * 请求目标用户信息，完成后回调其昵称并发出主显图片更新通知
	 * 
	 * @param customUserID 目标用户号
	 * @param timeoutSeconds 请求超时秒数
	 * @param listener 成功失败回调方法
	 */
	public static void requestNickname(final String customUserID,
			long timeoutSeconds,
			final IMMyself.OnActionResultListener listener)
	{
		// 检查用户号是否合法
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			if (listener != null)
				listener.onFailure(IMParamJudge.getLastError());
			
			return;
		}
		
		// Reuses the main photo download task; its progress is ignored, and once it ends the
		// nickname is read from the user manager's cache.
		AvatarDownloadTask task = new AvatarDownloadTask();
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
				
			}
		};
		
		task.doneEndListener = new ActionBase.DoneEndListener()
		{
			// On completion the listener gets the cached nickname. MainPhotoUpdated is then posted
			// for this user, and the observer MainPhotoCache registers routes it to that user's
			// data-changed listeners.
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					IMPrivateUserInfo userInfo =
							IMUsersMgr.getInstance().getUserInfo(customUserID);
					// Looked up by custom user ID at completion time, so the value is whatever the
					// cache holds then.
					listener.onSuccess(userInfo.getNickname());
				}
				
				// 发出主显图片更新通知
				DTNotificationCenter.getInstance().postNotification("MainPhotoUpdated", customUserID);
			}
		};
		
		task.timeoutSeconds = timeoutSeconds;
		task.start();
	}
	
	/**
	 * 重置用户自有的昵称
	 * 
	 * @param nickname 新昵称
	 * @param timeoutSeconds 请求超时秒数
	 * @param listener 成功失败回调方法
	 */
	public static void resetNickname(String nickname,
			long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// The nickname goes to the task without local checks, and no progress listener or update
		// notification is set up here.
		NicknameUpdateTask task = new NicknameUpdateTask();
		task.nickname = nickname;
		task.timeoutSeconds = timeoutSeconds;
		
		task.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				if (listener != null)
					listener.onFailure(error);
			}
		};
		
		task.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
					listener.onSuccess();
			}
		};
		
		task.start();
	}
	
	
	/**
	 * 取出最近发生的错误
	 * @return String
	 */
	public static String getLastError()
	{
		// Set only by getNickname failures; requestNickname and resetNickname report errors
		// through their listeners instead.
		return lastError;
	}
}
