/*
 * Manages custom user info, both the local user's own string and other users' strings. The own
 * string is read from IMSDKCustomUserInfo and written with a SetUserInfoRequest. Other users' info
 * is read from the IMUsersMgr cache and refreshed with a UserExInfoAction. Two static initializers
 * run in order when the class is first initialized and subscribe to the notification center: one
 * forwards CustomUserInfoInitialized to a single initialized listener, the other fans
 * CustomUserInfoUpdated out to weak listeners registered per user ID. Errors from own-info methods
 * go to myselfLastError and errors about other users go to lastError, each with its own getter.
 */
package am.imsdk.facade;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.action.UserExInfoAction;
import am.imsdk.c.request.SetUserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class CustomUserInfoFacade {
	private static String myselfLastError = "";
	/**
	 * Single slot: setOnInitializedListener replaces any previous listener, and null mutes the
	 * notification.
	 */
	private static IMMyself.OnInitializedListener initializedListener;
	static {
		DTNotificationCenter.getInstance().addObserver(
				"CustomUserInfoInitialized", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
			}
		});
	}
	
	public static boolean isCustomUserInfoInitialized() {
		return IMPrivateMyself.getInstance()
				.getCustomUserInfoInitedInFact();
	}
	
	public static void setOnInitializedListener(
			IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}
	
	public static String getCustomUserInfo() {
		// While getCustomUserInfoInitedInFact is false this returns "" and records the reason in
		// myselfLastError.
		if (!IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact()) {
			myselfLastError = "CustomUserInfo Module Not Initialized Yet.";
			return "";
		}
		String customUserID = IMMyself.getCustomUserID();
		return IMSDKCustomUserInfo.get(customUserID);
	}
	
	public static long setCustomUserInfo(
			String exInfo, final IMMyself.OnActionListener listener) {
		// Seconds, not milliseconds: 12,345 ms becomes 12, so two calls within the same second
		// return the same ID.
		final long operationID = System.currentTimeMillis() / 1000;
		
		if (!IMParamJudge.isCustomUserInfoLegal(exInfo)) {
			// Invalid info fails synchronously through the listener with no request sent, and the
			// ID is still returned.
			if (listener != null) {
				listener.onFailure(IMParamJudge.getLastError());
			}
			return operationID;
		}
		
		SetUserInfoRequest setReq = new SetUserInfoRequest();
		setReq.exInfo = exInfo;
		setReq.failureListener = new FailureListener() {
			@Override
			public final void onCommonFailed(
					SendError errCode, long rspCode, JSONObject rspContent) {
				if (listener != null) {
					// With no response body the message falls back to the numeric code, e.g.
					// "errorCode:500" for an rspCode of 500.
					listener.onFailure(rspContent == null ?
							("errorCode:" + rspCode) : rspContent.toString());
				}
			}
		};
		setReq.recvEndListener = new ReceiveListener() {
			@Override
			public final void onRecvEnd(JSONObject rspContent) {
				if (listener != null) {
					listener.onSuccess();
				}
			}
		};
		setReq.checkTimeout();
		return operationID;
	}
	
	public static String getMyselfLastError() {
		return myselfLastError;
	}
	
	// 其他用户的自定义用户信息相关方法
	
	/** 监听器列表 */
	private static HashMap listenersByUser = new HashMap();
	
	/** 最近发生的错误 */
	private static String lastError = "";
	
	/** 静态初始化 */
	static
	{
		// 自定义用户信息更新通知，通知中存储的是用户号
		DTNotificationCenter.getInstance().addObserver("CustomUserInfoUpdated",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// The notification payload must be the user ID string; anything else is
						// logged and dropped.
						if (!(data instanceof String))
						{
							DTLog.e("!(data instanceof String)");
							return;
						}
						
						// listenersByUser maps each user ID to an ArrayList of WeakReferences, so
						// registering does not keep a listener alive; a user with no registrations
						// has no list and is skipped.
						ArrayList listeners = (ArrayList)(listenersByUser.get(data));
						
						if (listeners == null)
							return;
						
						Iterator iterator = listeners.iterator();
						
						while (iterator.hasNext())
						{
							WeakReference ref = (WeakReference)(iterator.next());
							// Cleared references are skipped here but not removed from the list.
							if (ref.get() != null)
								((IMSDK.OnDataChangedListener)(ref.get())).onDataChanged();
						}
					}
				}
		);
	}
	
	/**
	 * 添加数据变更监听器
	 * @param customUserID 目标用户号
	 * @param listener 监听器
	 */
	public static void addUserInfoListener(String customUserID, IMSDK.OnDataChangedListener listener)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return;
		}
		
		// A user's list is created lazily on the first registration for that ID.
		ArrayList listeners = (ArrayList)(listenersByUser.get(customUserID));
		
		if (listeners == null)
		{
			listeners = new ArrayList();
			listenersByUser.put(customUserID, listeners);
		}
		
		Iterator iterator = listeners.iterator();
		
		while (iterator.hasNext())
		{
			WeakReference ref = (WeakReference)(iterator.next());
			// Registration is idempotent per user: the same listener object already present is not
			// added twice.
			if (ref.get() == listener)
				return;
		}
		
		listeners.add(new WeakReference(listener));
	}
	
	/**
	 * 删除数据变更监听器（所有用户下的）
	 * @param listener 监听器
	 */
	public static void removeUserInfoListener(IMSDK.OnDataChangedListener listener)
	{
		// Every user's list is scanned, since one listener may be registered under several IDs.
		Iterator iterator1 = listenersByUser.entrySet().iterator();
		
		while (iterator1.hasNext())
		{
			Map.Entry entry = (Map.Entry)(iterator1.next());
			ArrayList listeners = (ArrayList)(entry.getValue());
			Iterator iterator2 = listeners.iterator();
			
			while (iterator2.hasNext())
			{
				WeakReference ref = (WeakReference)(iterator2.next());
				if (ref.get() == listener)
				{
					// Removing through the list instead of iterator2 invalidates further
					// iteration, so the loop breaks; the duplicate check in addUserInfoListener
					// means one match per list is enough.
					listeners.remove(ref);
					break;
				}
			}
		}
	}
	
	/**
	 * 取出本地已缓存的自定义用户信息（不发起查询）
	 * @param customUserID 目标用户号
	 * @return String 自定义用户信息，未知时返回""
	 */
	public static String getCustomUserInfo(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return "";
		}
		
		// 自己的用户号得到的是IMPrivateMyself
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(customUserID);
		
		if (userInfo == null)
		{
			// A missing cache entry yields "" and this fixed message in lastError.
			lastError = "uid is 0";
			DTLog.e("uid is 0");
			return "";
		}
		
		return userInfo.getCustomUserInfo();
	}
	
	/**
	 * 向服务器请求目标用户的自定义用户信息，成功后本地缓存被更新并发出CustomUserInfoUpdated通知
	 * @param customUserID 目标用户号
	 * @param listener 成功失败回调方法
	 * @return long 发起请求时的时间（秒）
	 */
	public static long updateCustomUserInfo(String customUserID, final IMMyself.OnActionListener listener)
	{
		// Seconds since the epoch, returned on both the validation-failure and started paths; the
		// action receives the same value.
		final long startTime = System.currentTimeMillis() / 1000;
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			// Invalid IDs fail synchronously through the listener after recording lastError.
			if (listener != null)
			{
				listener.onFailure(lastError);
			}
			return startTime;
		}
		
		UserExInfoAction action = new UserExInfoAction();
		action.userId = customUserID;
		action.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String reason)
			{
				// lastError is set before the listener is told, so getLastError already reflects
				// the failure inside onFailure.
				lastError = reason;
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
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		action.startTime = startTime;
		action.start();
		
		return startTime;
	}
	
	public static String getLastError()
	{
		return lastError;
	}
}
