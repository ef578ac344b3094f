package imsdk.data;

import am.imsdk.facade.IMMyselfFacade;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * <p>im登录、登出、注册等功能相关类</p>
 *
 */
public class IMMyself {

	/**
	 * 调用IMMyself.init回调
	 *
	 */
	public interface OnAutoLoginListener {
		/**
		 * 功能：通知自动登录开始
		 */
		public void onAutoLoginBegan();
		
		/**
		 * 功能：自动登录成功时通知
		 */
		public void onAutoLoginSuccess();
		
		/**
		 * 功能：自动登录失败时通知
		 * @param isUserNotExist 是否自动登录的用户不存在；true表示不存在，false表示存在
		 */
		public void onAutoLoginFailure(boolean isUserNotExist);
	}
	
	/**
	 * 功能：im初始化，需要在登录、注册等操作之前调用此函数
	 * @param context 上下文
	 * @param imsdkAppKey IMSDK的AppKey
	 * @param onAutoLoginListener 自动登录回调
	 * @return 返回是否成功
	 */
	public static boolean init(Context context, String imsdkAppKey, OnAutoLoginListener onAutoLoginListener) {
		// Every call in this class forwards to IMMyselfFacade; init must come first because
		// registration and login read the app key and listener set here.
		return IMMyselfFacade.init(context, imsdkAppKey, onAutoLoginListener);
	}
	
	/**
	 * 功能：设置用户自定义唯一标识ID。在调用注册和登录之前必须先调用此函数设置唯一标识ID与密码
	 * @param customUserID 自定义用户ID
	 * @return 返回是否成功
	 */
	public static boolean setCustomUserID(String customUserID) {
		// Together with setPassword this must precede register and login, which take no ID or
		// password parameters and use the values stored by these setters.
		return IMMyselfFacade.setCustomUserID(customUserID);
	}
	
	/**
	 * 功能：设置密码。在调用注册，登录之前设置密码
	 * @param password 密码
	 * @return 返回密码是否设置成功。
	 */
	public static boolean setPassword(String password) {
		return IMMyselfFacade.setPassword(password);
	}
	
	/**
	 * 功能：修改用户密码
	 * @param oldPassword 旧密码
	 * @param newPassword 新密码
	 * @param onActionListener 修改密码是否成功回调
	 */
	public static void modifyPassword(String oldPassword, String newPassword, OnActionListener onActionListener) {
		// Same as the overload below, but the network timeout is left to the facade.
		IMMyselfFacade.modifyPassword(oldPassword, newPassword, onActionListener);
	}
	
	/**
	 * 功能：修改用户密码
	 * @param oldPassword 旧密码
	 * @param newPassword 新密码
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionListener 修改密码是否成功回调
	 */
	public static void modifyPassword(String oldPassword, String newPassword, long timeoutSeconds, OnActionListener onActionListener) {
		IMMyselfFacade.modifyPassword(oldPassword, newPassword, timeoutSeconds, onActionListener);
	}
	
	/**
	 * 功能：获取用户密码
	 * @return 返回用户密码
	 */
	public static String getPassword() {
		return IMMyselfFacade.getPassword();
	}

	/**
	 * 功能：判断是否已登录
	 * @return 已登录返回true
	 */
	public static boolean isLogined() {
		// Reports only whether a session exists; getLoginStatus tells apart the logging-in,
		// reconnecting and auto-login stages.
		return IMMyselfFacade.isLogined();
	}
	
	/**
	 * 功能：用户注册
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionListener 注册是否成功回调
	 */
	public static long register(long timeoutSeconds, final OnActionListener onActionListener) {
		// Returns a key for this request; the outcome arrives later through onActionListener, not
		// through the return value.
		return IMMyselfFacade.register(timeoutSeconds, onActionListener);
	}
	
	/**
	 * 功能：用户登录IM
	 * @return 返回本次登录动作的凭证Key
	 */
	public static long login() {
		// This overload has no timeout or callback, so the returned key is the only handle on the
		// attempt.
		return IMMyselfFacade.login();
	}
	
	/**
	 * 功能：用户登录IM
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionListener 登录是否成功回调
	 */
	public static long login(boolean isHidden, long timeoutSeconds,
			final OnActionListener onActionListener) {
		// isHidden is passed through unchanged; what it changes is decided by the facade.
		return IMMyselfFacade.login(isHidden, timeoutSeconds, onActionListener);
	}
	
	/**
	 * 功能：登出IM
	 */
	public static void logout() {
		IMMyselfFacade.logout();
	}
	
	/**
	 * 功能：发送文本消息（发送给一个用户）
	 * @param customUserID 消息接收人ID
	 * @param text 消息文本
	 * @return 返回本次发送动作的凭证Key
	 */
	public static long sendText(String customUserID, String text) {
		// No callback here, so success or failure can only be tracked by the returned key.
		return IMMyselfFacade.sendText(customUserID, text);
	}
	
	/**
	 * 功能：发送文本消息（发送给一个用户）
	 * @param customUserID 消息接收人ID
	 * @param text 消息文本
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionListener 回调
	 * @return 返回本次发送动作的凭证Key
	 */
	public static long sendText(String customUserID, String text, long timeoutSeconds, final OnActionListener onActionListener) {
		return IMMyselfFacade.sendText(customUserID, text, timeoutSeconds, onActionListener);
	}

	/**
	 * 功能：开始录音（发送给一个用户）
	 */
	public static boolean startRecording(String userID) {
		// The recipient is fixed when recording starts; stopRecording does not take a user ID.
		return IMMyselfFacade.startRecording(userID);
	}

	/**
	 * 功能：停止录音
	 */
	public static long stopRecording(boolean needSend, long timeoutSeconds, final OnActionListener onActionListener) {
		// needSend chooses whether the recording started by startRecording is sent or dropped;
		// timeout and listener apply to the send.
		return IMMyselfFacade.stopRecording(needSend, timeoutSeconds, onActionListener);
	}

	/**
	 * 发送位图
	 *
	 * @param bitmap 要发送的位图
	 * @param customUserID 消息接收人ID
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionListener 回调
	 * @return 返回本次发送动作的凭证Key
	 */
	public static long sendBitmap(Bitmap bitmap, String customUserID, long timeoutSeconds, final OnActionProgressListener onActionListener) {
		// Takes OnActionProgressListener rather than OnActionListener so upload progress can be
		// reported through onProgress.
		return IMMyselfFacade.sendBitmap(bitmap, customUserID, timeoutSeconds, onActionListener);
	}

	/**
	 * im登录、连接相关监听接口
	 *
	 */
	public interface IMMyselfListener {

		/**
		 * 功能：已经断开TCP连接
		 * @param isOnHoldMode true表示进入了HOLD模式；false代表未进入HOLD模式
		 */
		public void onDisconnected(boolean isOnHoldMode);
		
		/**
		 * 功能：已经重新连接到TCP
		 */
		public void onReconnected();
		
		/**
		 * 功能：收到系统文本消息
		 * @param text 接收到的文本消息文本
		 * @param sendTime 发送消息的服务器时间
		 */
		public void onReceiveSystemText(String text, final long sendTime);
		
		/**
		 * 功能：收到文本消息
		 * @param sender 发送对象
		 * @param text 消息文本
		 * @param sendTime 发送消息的服务器时间
		 * */
		public void onReceiveText(String sender, String text, final long sendTime);
		
		/**
		 * 功能：收到位图消息（开始下载消息里的位图）
		 * @param sender 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param receiveTime 收到消息时服务器时间
		 */
		public void onReceiveBitmapMessage(final String sender, final String messageID, final long receiveTime);
		
		/**
		 * 功能：收到位图消息，位图数据下载完成时回调<br/>
		 * @param bitmap 位图
		 * @param sender 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param sendTime 发送消息的服务器时间
		 */
		public void onReceiveBitmap(final Bitmap bitmap, final String sender, final String messageID, final long sendTime);
		
		/**
		 * 功能：收到位图消息，位图数据下载进度
		 * @param percentage 下载进度
		 * @param sender 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param receiveTime 收到消息时的服务器时间
		 */
		public void onReceiveBitmapProgress(final double percentage, final String sender, final String messageID, final long receiveTime);

		/**
		 * 功能：操作成功时通知
		 * @param customUserID 发送对象的用户ID
		 * @param receiveTime 时间
		 * */
		public void onActionSuccess(final String customUserID, final long receiveTime);

		/**
		 * 功能：操作失败时通知
		 * @param errorMessage 错误信息
		 * @param customUserID 发送对象的用户ID
		 * @param serverSendTime 时间
		 * */
		public void onActionFailure(final String errorMessage, final String customUserID, final long serverSendTime);
		
	}
	
	/**
	 * 功能：注册IM登录、连接相关监听接口
	 * @param listener 监听接口
	 */
	public static void setListener(IMMyselfListener listener) {
		// IMMyselfListener covers connection, text, bitmap and action events in one interface; the
		// narrower setOn...Listener methods below take the same kinds of events one group at a
		// time.
		IMMyselfFacade.setListener(listener);
	}
	
	/**
	 * 功能：获取我的用户ID
	 * @return 返回我的用户ID
	 */
	public static String getCustomUserID() {
		return IMMyselfFacade.getCustomUserID();
	}

	/**
	 * get AppKey
	 */
	public static String getAppKey() { return IMMyselfFacade.getAppKey(); }
	
	/** im登录状态 */
	public enum LoginStatus {
		/** 未登录 */
		None(0),
		/** 正在登录 */
		Logining(1),
		/** 重连中 */
		Reconnecting(1<<1),
		/** 自动登录中 */
		AutoLogining(1<<2),
		/** 已登录 */
		Logined((1<<3)+(1<<1)+1);
		
		/**
		 * Values are bit flags: Logining 1, Reconnecting 2, AutoLogining 4, Logined
		 * (1<<3)+(1<<1)+1 = 11, so Logined shares bits with Logining and Reconnecting. Compare
		 * with the enum constants, not with bit tests on getValue.
		 */
		private final int value;
		
		private LoginStatus(int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return value;
		}
	}
	
	/**
	 * 功能：获取当前登录状态
	 * @return 返回当前登录状态
	 */
	public static LoginStatus getLoginStatus() {
		// The returned enum can be compared directly with ==, as the custom-message receiver does
		// with Logined.
		return IMMyselfFacade.getLoginStatus();
	}
	
	/**
	 * <p>收到文本消息监听接口</p>
	 */
	public interface OnReceiveTextListener {
		
		/**
		 * 功能：收到系统文本消息
		 * @param text 接收到的文本消息文本
		 * @param sendTime 发送消息的服务器时间
		 */
		public void onReceiveSystemText(String text, final long sendTime);
		
		/**
		 * 功能：收到文本消息（用户之间互相发送的消息）
		 * @param customUserID 发送对象
		 * @param text 消息文本
		 * @param sendTime 发送消息的服务器时间
		 * */
		public void onReceiveText(String customUserID, String text, final long sendTime);
	}
	
	/**
	 * <p>收到位图消息监听接口</p>
	 */
	public interface OnReceiveBitmapListener {
		
		/**
		 * 功能：收到位图消息（开始下载消息里的位图）
		 * @param customUserID 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param receiveTime 收到消息时服务器时间
		 */
		public void onReceiveBitmapMessage(final String customUserID, final String messageID, final long receiveTime);
		
		/**
		 * 功能：收到位图消息，位图数据下载完成时回调<br/>
		 * @param bitmap 位图
		 * @param customUserID 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param sendTime 发送消息的服务器时间
		 */
		public void onReceiveBitmap(final Bitmap bitmap, final String customUserID, final String messageID, final long sendTime);
		
		/**
		 * 功能：收到位图消息，位图数据下载进度
		 * @param percentage 下载进度
		 * @param customUserID 发送对象
		 * @param messageID 消息的唯一标识ID
		 * @param receiveTime 收到消息时的服务器时间
		 */
		public void onReceiveBitmapProgress(final double percentage, final String customUserID, final String messageID, final long receiveTime);
	}
	
	/**
	 * 功能：注册收到文本消息监听接口
	 * @param listener 监听接口
	 */
	public static void setOnReceiveTextListener(OnReceiveTextListener listener) {
		IMMyselfFacade.setOnReceiveTextListener(listener);
	}
	
	/**
	 * 功能：注册收到图片消息监听接口
	 * @param listener 监听接口
	 */
	public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
		IMMyselfFacade.setOnReceiveBitmapListener(listener);
	}

	/**
	 * 连接状态变化监听接口
	 */
	public interface OnConnectionChangedListener {
		/**
		 * 功能：已经断开TCP连接
		 * @param isOnHoldMode true表示进入了HOLD模式；false代表未进入HOLD模式
		 */
		public void onDisconnected(boolean isOnHoldMode);
		
		/**
		 * 功能：已经重新连接到TCP
		 */
		public void onReconnected();
	}
	/**
	 * 功能：注册im连接状态监听接口
	 * @param onConnectionChangedListener 监听接口
	 */
	public static void setOnConnectionChangedListener(OnConnectionChangedListener onConnectionChangedListener) {
		IMMyselfFacade.setOnConnectionChangedListener(onConnectionChangedListener);
	}
	
	/**
	 * <p>登录状态变化监听接口</p>
	 */
	public interface OnLoginStatusChangedListener {
		/**
		 * 功能：登录状态改变后回调此接口
		 * @param oldStatus 旧状态
		 * @param newStatus 新状态
		 */
		public void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus);
	}
	/**
	 * 功能：注册IM登录状态变化监听
	 * @param onLoginStatusChangedListener 监听接口
	 */
	public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener onLoginStatusChangedListener) {
		IMMyselfFacade.setOnLoginStatusChangedListener(onLoginStatusChangedListener);
	}

	/**
	 * 关于im异步操作监听接口，如注册、登录、发送消息。
	 */
	public interface OnActionListener {
		/**
		 * 功能：操作成功时调用
		 */
		public void onSuccess();
		/**
		 * 功能：操作失败时调用
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * im异步操作监听接口，包含进度回调，如发送图片。
	 */
	public interface OnActionProgressListener {
		/**
		 * 功能：操作成功时调用
		 */
		public void onSuccess();
		/**
		 * 功能：操作进度百分比
		 */
		public void onProgress(double ratio);
		/**
		 * 功能：操作失败时调用
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * im异步操作监听接口，包含返回结果。
	 */
	public interface OnActionResultListener {
		/**
		 * 功能：操作成功时调用
		 */
		public void onSuccess(Object result);
		/**
		 * 功能：操作失败时调用
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * 获取上一次发送文本消息的时间
	 */
	public static long getLastSendTextTimeMillis() {
		// The value is in milliseconds, matching System.currentTimeMillis.
		return IMMyselfFacade.getLastSendTextTimeMillis();
	}

	/**
	 * im数据下载监听接口
     */
	public interface OnActionDownloadProgressListener {
		/**
		 * 功能：下载操作成功时调用
		 */
		public void onSuccess(byte[] data);
		/**
		 * 功能：操作进度百分比
		 */
		public void onProgress(double ratio);
		/**
		 * 功能：下载操作失败时调用
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * 初始化完毕回调
	 *
	 */
	public interface OnInitializedListener {
		/**
		 * 功能：初始化完毕后回调
		 */
		public void onInitialized();
	}
}
