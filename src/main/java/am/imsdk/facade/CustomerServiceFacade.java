/*
 * Gives the app access to customer-service data. A static observer on "CustomerServiceInited"
 * passes the event to the one registered listener, but only while a user is logged in. The lookups
 * read the locally cached ID list and per-ID info through IMCustomerServiceMgr.
 * fetchCustomerServiceInfo starts a CustomerServiceVersionAction, and when the action ends it
 * builds its result from that same cache, so callers get whatever the cache holds after the sync.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.action.CustomerServiceVersionAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMSDKCustomerService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/** 客服相关方法类 */
public final class CustomerServiceFacade
{
	/** 客服模块初始化成功回调 */
	private static IMMyself.OnInitializedListener initializedListener;
	
	/** 静态初始化 */
	static
	{
		// 登录后客服信息同步完成（IMPrivateMyself.initAppInfo）
		DTNotificationCenter.getInstance().addObserver("CustomerServiceInited",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// A notification that arrives while no user is logged in is dropped, so a
						// sync that finishes after logout never reaches the listener.
						if (!IMPrivateMyself.getInstance().isLogined())
							return;
						
						if (initializedListener != null)
							initializedListener.onInitialized();
					}
				}
		);
	}
	
	/**
	 * 客服信息是否已经同步完成
	 */
	public static boolean isInitialized()
	{
		return IMPrivateMyself.getInstance().getAppInfoInitedInFact();
	}
	
	/**
	 * Only one listener is held: each call replaces the previous one, and null turns the callback
	 * off.
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		initializedListener = listener;
	}
	
	/**
	 * 本地已缓存的客服用户号列表
	 */
	public static ArrayList getCustomerServiceList()
	{
		return IMCustomerServiceMgr.getInstance().getCustomerServiceList();
	}
	
	/**
	 * 本地已缓存的客服信息，未知时返回null
	 */
	public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(String customUserID)
	{
		// An illegal ID returns null before any cache lookup, and the reason goes only to the log.
		if (!IMParamJudge.isCustomerServiceIDLegal(customUserID))
		{
			DTLog.e("!IMParamJudge.isCustomerServiceIDLegal(customUserID)");
			return null;
		}
		
		// Two lookups: the custom user ID is first mapped to a UID, and the info is fetched by
		// that UID.
		IMPrivateCSInfo csInfo = IMCustomerServiceMgr.getInstance().getCSInfo(
				IMCustomerServiceMgr.getInstance().getUID(customUserID));
		
		if (csInfo == null)
		{
			DTLog.e("csInfo == null");
			return null;
		}
		
		return csInfo.getCustomerServiceInfo();
	}
	
	/**
	 * 向服务器同步客服信息，成功时回调IMCustomerServiceInfo列表
	 * 
	 * @param areaFlag 地区标识（服务器请求中没有对应字段）
	 * @param timeoutSeconds 请求超时秒数
	 * @param listener 回调
	 * @return long 发起请求时的时间（秒）
	 */
	public static long fetchCustomerServiceInfo(String areaFlag, long timeoutSeconds,
			final IMMyself.OnActionResultListener listener)
	{
		// Whole seconds since the epoch; the same value is set on the action and returned to the
		// caller.
		final long startTime = System.currentTimeMillis() / 1000;
		
		CustomerServiceVersionAction action = new CustomerServiceVersionAction();
		action.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				// With a null listener, failures are dropped silently.
				if (listener != null)
				{
					listener.onFailure(reason);
				}
			}
		};
		action.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// Only IDs whose cached info is found are added, so the result can be shorter than
				// getCustomerServiceList().
				ArrayList result = new ArrayList();
				ArrayList customUserIDs = getCustomerServiceList();
				
				for (Object customUserID : customUserIDs)
				{
					IMSDKCustomerService.IMCustomerServiceInfo info = getCustomerServiceInfo((String)customUserID);
					if (info != null)
					{
						result.add(info);
					}
				}
				
				if (listener != null)
				{
					listener.onSuccess(result);
				}
			}
		};
		// Timeout and start time are set before start() is called.
		action.timeoutSeconds = timeoutSeconds;
		action.startTime = startTime;
		action.start();
		
		return startTime;
	}
}
