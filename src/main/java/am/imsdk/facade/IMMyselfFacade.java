/*
 * Static facade behind the IMMyself API. It sets up server addresses and local settings in init,
 * and starts register, login, auto-login and reconnect through the shared LoginAction instance. It
 * also sends text, photo and audio messages, and passes notifications from DTNotificationCenter on
 * to the app's listeners. The static initializer subscribes to socket, login-status, conflict and
 * incoming-message notifications once, when the class loads. Each login-type request first removes
 * the earlier IMActionLogin observers and registers its own, so only the latest request reports.
 * Results go to both the per-call OnActionListener and the global IMMyselfListener, and sendText
 * and sendBitmap share one send timestamp that allows one send per second.
 */
package am.imsdk.facade;

import am.sdk.im.cache.AddressCache;
import app.context.AppContext;
import am.a.a.socket.SocketClient.SocketStatus;
import am.imsdk.action.ActionBase.DoneEndListener;
import am.imsdk.action.ActionBase.FailedEndListener;
import am.imsdk.action.ActionBase.FailedListener;
import am.imsdk.action.ActionBase.ProgressListener;
import am.imsdk.action.ChangePasswordAction;
import am.imsdk.action.LoginAction;
import am.imsdk.action.LoginAction.LoginType;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.command.CommandFactory;
import am.imsdk.emoji.cache.GifCacheLoader;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMAudioSender.OnAudioSenderListener;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.IMMyselfListener;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnAutoLoginListener;
import imsdk.data.IMMyself.OnConnectionChangedListener;
import imsdk.data.IMMyself.OnLoginStatusChangedListener;
import imsdk.data.IMMyself.OnReceiveBitmapListener;
import imsdk.data.IMMyself.OnReceiveTextListener;
import imsdk.data.IMSystemMessage;
import imsdk.emoticon.EmoticonSpanner;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMMyself标准接口的实现
 */
public class IMMyselfFacade {
	
	/**
	 * Runs on every SOCKET_UPDATED notification and compares the current login status with the
	 * LoginAction in progress. It starts a new action only in three cases: Reconnecting with no
	 * action calls tryReconnect, AutoLogining with no action (or one of type None) calls
	 * tryAutoLogin, and Logined on an unconnected socket calls tryReconnect. In every other case
	 * it only logs mismatches.
	 */
	private static Observer sSocketUpdatedObserver = new Observer() {
		public void update(Observable observable, Object data) {
			DTLog.d("sSocketUpdatedObserver");
			DTLog.d("IMPrivateMyself.getInstance().getLoginStatus():" + IMPrivateMyself.getInstance().getLoginStatus());

			if (LoginAction.getInstance() != null) {
				DTLog.d("IMActionLogin.getInstance().getType():" + LoginAction.getInstance().getType());
			}
			DTLog.d("IMSocket.getInstance().getStatus():" + CommandFactory.getInstance().getStatus());

			// Status None needs no work here, so LoginConflict and logout, which set None, keep
			// socket events from starting any login.
			switch (IMPrivateMyself.getInstance().getLoginStatus()) {
			case None: {
				
			}
				break;
			// Logining is only checked against the action that login or register started: a
			// missing action, a different type or a finished action is logged, and nothing new is
			// started.
			case Logining: {
				if (LoginAction.getInstance() == null) {
					DTLog.e("IMActionLogin.getInstance() == null");
					return;
				}

				if (LoginAction.getInstance().getType() != LoginType.OneKeyLogin
						&& LoginAction.getInstance().getType() != LoginType.PureLogin
						&& LoginAction.getInstance().getType() != LoginType.PureRegister) {
					DTLog.e("IMActionLogin.getInstance().getType() != IMActionLoginType.OneKeyLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureRegister");
					return;
				}

				if (LoginAction.getInstance().isOver()) {
					DTLog.e("IMActionLogin.getInstance().isOver()");
					return;
				}
			}
				break;
			// With no action yet, tryReconnect creates one, and the checks below then confirm it
			// exists, is a Reconnect and has not ended. If tryReconnect bailed out, the null check
			// logs and stops.
			case Reconnecting: {
				if (LoginAction.getInstance() == null) {
					tryReconnect();
				}

				if (LoginAction.getInstance() == null) {
					DTLog.e("IMActionLogin.getInstance() == null");
					return;
				}

				if (LoginAction.getInstance().getType() != LoginType.Reconnect) {
					DTLog.e("IMActionLogin.getInstance().getType() != IMActionLoginType.Reconnect");
					return;
				}

				if (LoginAction.getInstance().isOver()) {
					DTLog.e("IMActionLogin.getInstance().isOver()");
					return;
				}
			}
				break;
			// Auto-login is driven from here: init only sets AutoLogining and reconnects the
			// socket, and the resulting socket update reaches this branch.
			case AutoLogining: {
				if (LoginAction.getInstance() != null) {
					DTLog.d("LoginType:" + LoginAction.getInstance().getType());
				}

				// When the socket is not yet connected, the handler returns right after
				// tryAutoLogin and skips the type checks. When it is connected, tryAutoLogin runs
				// and control goes on to check that the new action is an unfinished AutoLogin.
				if (LoginAction.getInstance() == null || LoginAction.getInstance().getType() == LoginType.None) {
					if (CommandFactory.getInstance().getStatus() != SocketStatus.Connected) {
						tryAutoLogin();
						return;
					}
					else {
						tryAutoLogin();
					}
				}

				if (LoginAction.getInstance() == null) {
					DTLog.e("IMActionLogin.getInstance() == null");
					return;
				}

				if (LoginAction.getInstance().getType() != LoginType.AutoLogin) {
					DTLog.e("IMActionLogin.getInstance().getType() != IMActionLoginType.AutoLogin\n"
							+ LoginAction.getInstance().getType().toString());
					return;
				}

				if (LoginAction.getInstance().isOver()) {
					DTLog.e("IMActionLogin.getInstance().isOver()");
					return;
				}
			}
				break;
			case Logined: {
				// Socket status None has no break, so it falls into Connecting. In both cases a
				// Logined user whose LoginAction is null gets tryReconnect, and any existing
				// action, finished or not, blocks it.
				switch (CommandFactory.getInstance().getStatus()) {
				case None: {
					
				}
				case Connecting: {
					if (LoginAction.getInstance() != null) {
						DTLog.e("IMActionLogin.getInstance() != null");
						return;
					}

					tryReconnect();
				}
					break;
				// A connected socket while Logined needs no action; the case only logs and falls
				// into default.
				case Connected: {
					DTLog.e("IMSocket.getInstance().getStatus()=Connected");
				}
				default:
					break;
				}
			}
				break;
			}
		}
	};
	
	static {
		// Registration happens once, when the class loads. Every observer below reads the static
		// listener fields at the moment a notification arrives, so listeners set later are still
		// used.
		DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", sSocketUpdatedObserver);
		
		// Entering Reconnecting reports onDisconnected(false) to both connection listeners, even
		// when no status listener is set. The status listener then receives (old, new) only when
		// the notification's data is the previous LoginStatus; the new status is read live.
		DTNotificationCenter.getInstance().addObserver("IMLoginStatusUpdated", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (IMPrivateMyself.getInstance().getLoginStatus() == LoginStatus.Reconnecting) {
					if (sOnConnectionChangedListener != null) {
						sOnConnectionChangedListener.onDisconnected(false);
					}
					
					if (sListener != null) {
						sListener.onDisconnected(false);
					}
				}
				
				// The status listener is optional. Returning here skips only the status callback,
				// because the disconnect callbacks above have already run.
				if (sLoginStatusChangedListener == null) {
					return;
				}
				
				if (!(data instanceof LoginStatus)) {
					DTLog.e("!(data instanceof LoginStatus)");
					return;
				}
				
				final LoginStatus oldLoginStatus = (LoginStatus) data;
				
				sLoginStatusChangedListener.onLoginStatusChanged(oldLoginStatus, getLoginStatus());
			}
		});
		
		// Passes received user text on to the app. The message must be a received Normal message,
		// the user must be Logined, and the message's target UID must equal the user's own nonzero
		// UID. Any failed check drops the message silently apart from a log line.
		DTNotificationCenter.getInstance().addObserver("IMReceiveText", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (!userMsg.mIsRecv) {
					DTLog.e("!userMsg.mIsRecv");
					return;
				}
				
				if (userMsg.mUserMsgType != UserMsgType.Normal) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Normal");
					return;
				}
				
				// Leaving this out would hand messages from a half-finished or reconnecting
				// session to listeners.
				if (getLoginStatus() != LoginStatus.Logined) {
					return;
				}
				
				// A UID of 0 means no account is loaded. Rejecting a target UID of 0 as well means
				// two zeros can never count as a match in the comparison below.
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() == 0) {
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
					DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , " + "userMsg.getToUID()="
							+ userMsg.getToUID() + "IMPrivateMyself.getInstance().getUID()="
							+ IMPrivateMyself.getInstance().getUID());
					return;
				}
				
				// Both the dedicated text listener and the global listener get the same sender ID,
				// content and server send time; either one may be null.
				if (sOnReceiveTextListener != null) {
					sOnReceiveTextListener.onReceiveText(userMsg.mFromCustomUserID, userMsg.mContent, userMsg.mServerSendTime);
				}
				
				if (sListener != null) {
					sListener.onReceiveText(userMsg.mFromCustomUserID, userMsg.mContent, userMsg.mServerSendTime);
				}
			}
		});
		// System text skips the received-flag, message-type and target-UID checks used for user
		// text. It only needs a Logined user with a nonzero UID.
		DTNotificationCenter.getInstance().addObserver("IMReceiveSystemText", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMSystemMessage)) {
					DTLog.e("!(data instanceof IMSystemMessage)");
					return;
				}
				
				IMSystemMessage systemMessage = (IMSystemMessage) data;
				
				if (getLoginStatus() != LoginStatus.Logined) {
					return;
				}
				
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}

				if (sOnReceiveTextListener != null) {
					DTLog.d("onReceiveText");
					sOnReceiveTextListener.onReceiveSystemText(systemMessage.mContent, systemMessage.mServerSendTime);
				}

				if (sListener != null) {
					DTLog.d("sListener onReceiveText");
					sListener.onReceiveSystemText(systemMessage.mContent,systemMessage.mServerSendTime);
				}
			}
		});
		
		// The server reports that this account has logged in elsewhere. The handler acts only
		// while Logined or AutoLogining: it clears the saved last-login ID so the next init skips
		// auto-login, drops the status to None, reconnects the socket and reports
		// onDisconnected(true).
		DTNotificationCenter.getInstance().addObserver("LoginConflict", new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				if (!IMPrivateMyself.getInstance().isLogined()
						&& IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining) {
					// 已经登陆的状态下或自动登录中才需要断开重连
					return;
				}
				
				// 登出前清除
				IMAppSettings.getInstance().mLastLoginCustomUserID = "";
				IMAppSettings.getInstance().saveFile();
				
				// Status None is set before the socket reconnect, so the socket updates that
				// follow hit the empty None branch of sSocketUpdatedObserver and start no login.
				IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
				
				CommandFactory.getInstance().reconnect();
				
				// The true argument marks this disconnect as a conflict, unlike the
				// onDisconnected(false) sent on entering Reconnecting.
				if (sOnConnectionChangedListener != null) {
					sOnConnectionChangedListener.onDisconnected(true);
				}
				
				if (sListener != null) {
					sListener.onDisconnected(true);
				}
			}
		});
		
		// Reports a recorded audio message as sent, to the global listener only, under the name
		// StopRecordingThenSendAudio. Its action ID is the message's client send time.
		// Notifications posted off the main thread are logged and dropped.
		DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudio", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (userMsg.mUserMsgType != UserMsgType.Audio) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
					return;
				}
				
				if (!AppContext.isOnMainThread()) {
					DTLog.e("!DTAppEnv.isUIThread()");
					return;
				}
				
				if (sListener != null) {
					sListener.onActionSuccess("StopRecordingThenSendAudio", userMsg.mClientSendTime);
				}
			}
		});
		// Failure counterpart of the audio observer above, with the same action name and ID and an
		// empty error text.
		DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudioFailed", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (userMsg.mUserMsgType != UserMsgType.Audio) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
					return;
				}
				
				if (!AppContext.isOnMainThread()) {
					DTLog.e("!DTAppEnv.isUIThread()");
					return;
				}
				
				if (sListener != null) {
					sListener.onActionFailure("StopRecordingThenSendAudio", "", userMsg.mClientSendTime);
				}
			}
		});
		
		// The first of three photo notifications that share one filter: a received Photo message,
		// a Logined user, and a target UID equal to the user's own nonzero UID. This one announces
		// the message. IMReceiveBitmapProgress carries a progress value, and IMReceiveBitmap hands
		// over the bitmap.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessage", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (!userMsg.mIsRecv) {
					DTLog.e("!userMsg.mIsRecv");
					return;
				}
				
				if (userMsg.mUserMsgType != UserMsgType.Photo) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
					return;
				}
				
				if (getLoginStatus() != LoginStatus.Logined) {
					return;
				}
				
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() == 0) {
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
					DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() ," + "userMsg.getToUID()="
							+ userMsg.getToUID());
					return;
				}
				
				// The message ID is passed through DTTool.getSecretString before it reaches
				// listeners. The same conversion is used in all three photo callbacks, so their
				// IDs match for one message.
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmapMessage(userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
				
				if (sListener != null) {
					sListener.onReceiveBitmapMessage(userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
			}
		});
		
		// Reports progress for a received photo. It uses the same filter as the other photo
		// notifications and also needs mExtraData to carry a "progress" number.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgress", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (!userMsg.mIsRecv) {
					DTLog.e("!userMsg.mIsRecv");
					return;
				}
				
				if (userMsg.mUserMsgType != UserMsgType.Photo) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
					return;
				}
				
				if (getLoginStatus() != LoginStatus.Logined) {
					return;
				}
				
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() == 0) {
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
					DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , " + "userMsg.getToUID()="
							+ userMsg.getToUID());
					return;
				}

				// Missing extra data drops the event entirely. A missing or non-numeric "progress"
				// key only makes the value fall back to 0.0 below.
				if (userMsg.mExtraData == null) {
					DTLog.e("userMsg.mExtraData == null");
					return;
				}
				
				// The value reaches listeners as read from the JSON, with no scaling; sendBitmap
				// divides its own send progress by 100.
				double progress = 0.0D;
				
				try {
					progress = userMsg.mExtraData.getDouble("progress");
				}
				catch (JSONException e) {
					progress = 0.0D;
					e.printStackTrace();
				}
				
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmapProgress(progress, userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
				
				if (sListener != null) {
					sListener.onReceiveBitmapProgress(progress, userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if (!userMsg.mIsRecv) {
					DTLog.e("!userMsg.mIsRecv");
					return;
				}
				
				if (userMsg.mUserMsgType != UserMsgType.Photo) {
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
					return;
				}
				
				if (getLoginStatus() != LoginStatus.Logined) {
					return;
				}
				
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() == 0) {
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}
				
				if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
					DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , " + "userMsg.getToUID()="
							+ userMsg.getToUID());
					return;
				}
				
				// The bitmap is not in the message itself. It is looked up through the file ID the
				// message carries, so an illegal ID drops the event before any lookup.
				String fileID = userMsg.getFileID();
				
				if (!IMParamJudge.isFileIDLegal(fileID)) {
					DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
					return;
				}
				
				// A photo entry without a decoded bitmap is dropped rather than passed on as null.
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileID);
				
				if (photo.getBitmap() == null) {
					DTLog.e("photo.getBitmap() == null");
					return;
				}
				
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmap(photo.getBitmap(), userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
				
				if (sListener != null) {
					sListener.onReceiveBitmap(photo.getBitmap(), userMsg.mFromCustomUserID, DTTool.getSecretString(userMsg.mMsgID),
							userMsg.mServerSendTime);
				}
			}
		});
		
	}
	/**
	 * monitoring IMMyself
	 */
	private static IMMyselfListener sListener;
	
	/**
	 * Receives user text and system text. It is set through setOnReceiveTextListener and may be
	 * null.
	 */
	private static OnReceiveTextListener sOnReceiveTextListener;
	
	/**
	 * Receives photo announcements, progress and bitmaps. It may be null.
	 */
	private static OnReceiveBitmapListener sOnReceiveBitmapListener;
	
	/**
	 * Receives onDisconnected(true) on a conflict, onDisconnected(false) on entering Reconnecting,
	 * and onReconnected after tryReconnect succeeds.
	 */
	private static OnConnectionChangedListener sOnConnectionChangedListener;
	
	/**
	 * Called only when an IMLoginStatusUpdated notification carries the old LoginStatus as its
	 * data.
	 */
	private static OnLoginStatusChangedListener sLoginStatusChangedListener;
	
	/**
	 * Initialize IMSDK
	 * 
	 * @return return false if there is error. Call IMParamJudge.getLastError() to get last error text.
	 */
	public static boolean init(Context context, String appKey, final OnAutoLoginListener listener) {
		// Sets up the SDK and may start auto-login. A null context or an illegal app key returns
		// false at once. Otherwise it configures server addresses, brings the stored settings in
		// line with the app key, restores the last user, and may begin auto-login. In every
		// remaining case it returns true, including when stored state is found unusable and wiped.
		if (context == null) {
			IMParamJudge.setLastError("context couldn't be null");
			return false;
		}
		
		if (!IMParamJudge.isAppKeyLegal(appKey)) {
			return false;
		}
		
		// Address setup runs only when the context differs from the stored one, so repeat calls
		// with the same context skip straight to reloading settings.
		if (AppContext.getContext() != context) {
			AppContext.init(context);
			AppContext.setCustomPath("chat.example");
			
			AddressCache.initialize();
			
			Properties properties = AppContext.loadConfig();
			
			// Values read from the loaded config properties override the built-in endpoints. im_ip
			// and im_port must both be present to use them.
			String imDomain = (String) properties.get("im_domain");
			String imIP = (String) properties.get("im_ip");
			String imPort = (String) properties.get("im_port");
			
			// In the custom branch, the sis settings apply only if all three sis keys exist, and
			// im_domain is optional. The IM address is always built as IP and port joined by a
			// colon. Without both im keys, the built-in endpoints are used and resolveSisAddresses
			// runs instead of resolvePrivateSis.
			if ((imIP != null) && (imPort != null)) {
				String sisDomain = (String) properties.get("sis_domain");
				String sisIP = (String) properties.get("sis_ip");
				String sisPort = (String) properties.get("sis_port");
				
				if ((sisDomain != null) && (sisIP != null) && (sisPort != null)) {
					CommandFactory.getInstance().setSisDomainName(sisDomain);
					CommandFactory.getInstance().setSisDefaultAddress(sisIP + ":" + sisPort);
				}
				
				if (imDomain != null) {
					CommandFactory.getInstance().setDomainName(imDomain);
				}
				
				CommandFactory.getInstance().setDefaultIMAddress(imIP + ":" + imPort);
				CommandFactory.getInstance().setRouteAddress(appKey);
				
				// resolve private sis domain name Address
				CommandFactory.getInstance().resolvePrivateSis();
			}
			else {
				// reset sis
				CommandFactory.getInstance().setSisDomainName("sis.chat.example");
				CommandFactory.getInstance().setSisDefaultAddress("203.0.113.10:18000");
				
				// reset im
				CommandFactory.getInstance().setDomainName("im.chat.example");
				CommandFactory.getInstance().setDefaultIMAddress("203.0.113.20:443");
				CommandFactory.getInstance().setRouteAddress(appKey);
				
				// resolve default sis domain name Address
				CommandFactory.getInstance().resolveSisAddresses();
			}
			
		}
		
		// Settings are reread on every init, so values saved by other calls since the last init
		// are picked up.
		IMAppSettings.getInstance().readFromFile();
		
		// A different app key from the saved one wipes the storage directory and starts the
		// settings from scratch, then saves the new key. The next init with the same key skips
		// this block.
		if (!IMAppSettings.getInstance().mAppKey.equals(appKey)) {
			EmoticonSpanner.deleteDirectory(AppContext.getStoragePath());
			
			IMAppSettings.newInstance();
			IMAppSettings.getInstance().readFromFile(); // 读取所有clientDataVersion版本信息
			IMAppSettings.getInstance().mAppKey = appKey;
			IMAppSettings.getInstance().saveFile();
		}
		
		// A client data version of zero or below triggers a one-time wipe of storage and of the
		// users manager. Setting the version to 1 and saving keeps the wipe from running again.
		if (IMAppSettings.getInstance().mClientDataVersion <= 0) {
			EmoticonSpanner.deleteDirectory(AppContext.getStoragePath());
			
			IMUsersMgr.newInstance();
			
			IMAppSettings.getInstance().mClientDataVersion = 1;
			IMAppSettings.getInstance().saveFile();
		}
		
		// The last logged-in ID becomes the current ID before IMPrivateMyself is reset and reread,
		// the same order setCustomUserID uses.
		sCustomUserID = IMAppSettings.getInstance().mLastLoginCustomUserID;
		
		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().readFromFile();
		
		// Auto-login needs the auto-login setting, a non-empty saved user ID and a nonzero setup
		// ID. If any is missing, init ends here with true and nothing logged in.
		if (IMAppSettings.getInstance().getAutoLogin()) {
			if (sCustomUserID != null && sCustomUserID.length() != 0 && IMAppSettings.getInstance().mSetupID != 0L) {
				// A saved user with UID 0 counts as broken state. Storage and settings are wiped,
				// keeping only the app key, and the current user is cleared. Init still returns
				// true, with no login attempted.
				if (IMPrivateMyself.getInstance().getUID() == 0) {
					DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
					
					EmoticonSpanner.deleteDirectory(AppContext.getStoragePath());
					
					IMAppSettings.newInstance();
					IMAppSettings.getInstance().mAppKey = appKey;
					IMAppSettings.getInstance().saveFile();
					
					sCustomUserID = "";
					IMPrivateMyself.getInstance().reinit();
					IMPrivateMyself.getInstance().readFromFile();
					
					return true;
				}
				
				// add listeners
				removeLoginObservers();
				
				// Start time in seconds serves as the action UID that the global listener receives
				// for "autologin".
				final long startTime = System.currentTimeMillis() / 1000L;
				// Auto-login listens for IMActionLogin_failed with a Boolean payload, which goes
				// to onAutoLoginFailure. Register and login instead listen for
				// IMActionUserLogin_failed with a String.
				DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer() {
					public void update(Observable observable, Object data) {
						if (listener != null) {
							listener.onAutoLoginSuccess();
						}
						
						commonActionSuccess(null, "autologin", startTime);
					}
				});
				// A non-Boolean payload is logged and dropped, so neither listener hears of that
				// failure.
				DTNotificationCenter.getInstance().addObserver("IMActionLogin_failed", new Observer() {
					public void update(Observable observable, Object data) {
						if (!(data instanceof Boolean)) {
							DTLog.e("!(data instanceof Boolean)");
							return;
						}
						
						boolean errorIsWillExpire = (Boolean) data;
						
						if (listener != null) {
							listener.onAutoLoginFailure(errorIsWillExpire);
						}
						
						commonActionFailure(null, "autologin", startTime);
					}
				});
				
				// onAutoLoginBegan is posted to run after init returns, and only when the current
				// ID and password pass validation. If they fail, the callback is only logged and
				// no failure is reported.
				if (listener != null) {
					AppContext.postDelayed(0, new Runnable() {
						
						@Override
						public void run() {
							if (!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID())) {
								DTLog.e("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), "
										+ "IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
								return;
							}
							
							if (!IMParamJudge.isPasswordLegal(IMMyself.getPassword())) {
								DTLog.e("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
								return;
							}
							
							listener.onAutoLoginBegan();
						}
					});
				}
				
				// do login using last
				IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.AutoLogining);
				// No LoginAction is started here. The socket update that follows reaches the
				// AutoLogining branch of sSocketUpdatedObserver, which calls tryAutoLogin.
				CommandFactory.getInstance().reconnect();
			}
		}
		
		return true;
	}
	
	/**
	 * set userID
	 * 
	 * @param customUserID
	 * @return return false if there is error. Call IMParamJudge.getLastError() to get last error text.
	 */
	public static boolean setCustomUserID(String customUserID) {
		// A legal app key shows that init has run; without it the call fails with a last-error
		// text.
		if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
			IMParamJudge.setLastError("You should init first!");
			
			return false;
		}
		
		// The instanceof test rejects null, so the equals call further down never sees null.
		if (!(customUserID instanceof String)) {
			return false;
		}
		
		// An empty ID passes, which clears the current user; a non-empty ID must be legal. For
		// example, "" is accepted here whatever isCustomUserIDLegal says about it.
		if (!IMParamJudge.isCustomUserIDLegal(customUserID) && customUserID != null && customUserID.length() != 0) {
			
			return false;
		}
		
		// Setting the ID already in use is a no-op that returns true, with no logout and no
		// reload.
		if (customUserID.equals(sCustomUserID)) {
			return true;
		}
		
		// Changing users while in any status other than None logs out first. That also clears the
		// saved last-login ID and password.
		if (IMMyself.getLoginStatus() != LoginStatus.None) {
			IMMyself.logout();
		}
		
		// The new ID is stored before IMPrivateMyself is reset and reread.
		sCustomUserID = customUserID;
		
		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().readFromFile();
		
		return true;
	}
	
	/**
	 * Runs the same checks as setCustomUserID but never logs out, so the login status and saved
	 * credentials stay as they are.
	 */
	public static boolean privateSetCustomUserID(String customUserID) {
		if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
			IMParamJudge.setLastError("You should init first!");
			
			return false;
		}
		
		if (!(customUserID instanceof String)) {
			return false;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID) && customUserID != null && customUserID.length() != 0) {
			return false;
		}
		
		if (customUserID.equals(sCustomUserID)) {
			return true;
		}
		
		sCustomUserID = customUserID;
		
		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().readFromFile();
		
		return true;
	}
	
	/**
	 * set password
	 * 
	 * @param password
	 * @return return false if there is error.
	 */
	public static boolean setPassword(String password) {
		// Null is rejected. An empty password passes, and a non-empty one must be legal. Unlike
		// setCustomUserID, no init check is made here.
		if (!(password instanceof String)) {
			return false;
		}
		
		if (!IMParamJudge.isPasswordLegal(password) && password != null && password.length() != 0) {
			return false;
		}
		
		// An unchanged password returns true without logging out.
		if (password.equals(IMPrivateMyself.getInstance().getPassword())) {
			return true;
		}
		
		// A real change logs out an active session before the new password is stored.
		if (IMMyself.getLoginStatus() != LoginStatus.None) {
			IMMyself.logout();
		}
		
		IMPrivateMyself.getInstance().setPassword(password);
		
		return true;
	}
	
	public static void modifyPassword(String oldPassword, String newPassword, OnActionListener listener) {
		// Uses a 15 second timeout.
		modifyPassword(oldPassword, newPassword, 15L, listener);
	}
	
	/**
	 * The local password is replaced only in the done callback, so a failed or timed-out change
	 * keeps the old one stored. The failure callback passes only the error text.
	 */
	public static void modifyPassword(String oldPassword, final String newPassword, long timeoutSeconds, final OnActionListener listener) {
		ChangePasswordAction action = new ChangePasswordAction();
		
		action.newPassword = newPassword;
		action.oldPassword = oldPassword;
		action.failedListener = new FailedListener() {
			@Override
			public void onActionFailed(String errorText) {
				if (listener != null) {
					listener.onFailure(errorText);
				}
			}
		};
		action.doneEndListener = new DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				IMPrivateMyself.getInstance().setPassword(newPassword);
				
				if (listener != null) {
					listener.onSuccess();
				}
			}
		};
		action.timeoutSeconds = timeoutSeconds;
		action.start();
	}
	
	public static String getPassword() {
		return IMPrivateMyself.getInstance().getPassword();
	}
	
	public static boolean isLogined() {
		// True only for Logined. Reconnecting and AutoLogining count as not logged in.
		return IMPrivateMyself.getInstance().getLoginStatus().equals(LoginStatus.Logined);
	}
	
	/**
	 * register
	 * 
	 * @param timeoutSeconds
	 * @param listener
	 * @return start time in seconds
	 */
	public static long register(long timeoutSeconds, final OnActionListener listener) {
		// Starts registration and returns its start time in seconds. The caller can match that
		// value with the action UID the global listener receives. Validation failures go out
		// through commonActionFailure, and since those callbacks are posted, they run after this
		// method has returned the ID.
		final long startTime = System.currentTimeMillis() / 1000L;
		
		if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
			commonActionFailure(listener, "register", startTime);
			return startTime;
		}
		
		if (!IMParamJudge.isPasswordLegal(getPassword())) {
			commonActionFailure(listener, "register", startTime);
			return startTime;
		}
		
		// getAppKey never returns null, so the length check is enough.
		if (getAppKey().length() == 0) {
			commonActionFailure(listener, "register", startTime, "appKey不能为空");
			return startTime;
		}
		
		// add listeners
		removeLoginObservers();
		
		// Earlier login observers were just removed, so only this registration reports a completed
		// login.
		DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer() {
			public void update(Observable observable, Object data) {
				commonActionSuccess(listener, "register", startTime);
			}
		});
		// A null payload becomes empty error text. A payload of any other non-String type is
		// logged and dropped with no failure callback.
		DTNotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new Observer() {
			public void update(Observable observable, Object data) {
				
				if (data == null) {
					data = "";
				}
				
				if (!(data instanceof String)) {
					DTLog.e("!(data instanceof String)");
					return;
				}
				
				String errorText = (String) data;
				
				commonActionFailure(listener, "register", startTime, errorText);
			}
		});
		
		// perform request
		LoginAction.resetInstance();
		// The shared action is reset before it is configured, so no field carries over from an
		// earlier login or reconnect.
		LoginAction.getInstance().setType(LoginType.PureRegister);
		LoginAction.getInstance().timeoutSeconds = timeoutSeconds;
		LoginAction.getInstance().uid = IMPrivateMyself.getInstance().getUID();
		LoginAction.getInstance().customUserID = IMMyself.getCustomUserID();
		LoginAction.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
		LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
		LoginAction.getInstance().start();
		
		return startTime;
	}
	
	/**
	 * login
	 * 
	 * @return start time in seconds
	 */
	public static long login() {
		// oneKey is false, the timeout is 0 and there is no listener. The outcome reaches only the
		// global listener.
		return login(false, 0L, null);
	}
	
	/**
	 * login
	 * 
	 * @param oneKey
	 * @param timeoutSeconds
	 * @param listener
	 * @return start time in seconds
	 */
	public static long login(boolean oneKey, long timeoutSeconds, final OnActionListener listener) {
		final long startTime = System.currentTimeMillis() / 1000L;
		// oneKey true reports as "login", and false as "loginWithAutoRegister".
		final String actionName = oneKey ? "login" : "loginWithAutoRegister";
		
		// With oneKey, an empty ID or password passes and only a non-empty illegal value fails.
		// Without oneKey, both must be legal.
		if (oneKey) {
			if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID()) && getCustomUserID() != null
					&& getCustomUserID().length() != 0) {
				commonActionFailure(listener, actionName, startTime);
				return startTime;
			}
		}
		else if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
			commonActionFailure(listener, actionName, startTime);
			return startTime;
		}
		
		if (oneKey) {
			if (!IMParamJudge.isPasswordLegal(getPassword()) && getPassword() != null
					&& getPassword().length() != 0) {
				commonActionFailure(listener, actionName, startTime);
				return startTime;
			}
		}
		else if (!IMParamJudge.isPasswordLegal(getPassword())) {
			commonActionFailure(listener, actionName, startTime);
			return startTime;
		}
		
		if (getAppKey().length() == 0) {
			commonActionFailure(listener, actionName, startTime, "appKey不能为空");
			return startTime;
		}
		
		// add listeners
		removeLoginObservers();
		
		// A successful login first calls GifCacheLoader.downloadGifs, then reports success.
		DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer() {
			public void update(Observable observable, Object data) {
				GifCacheLoader.downloadGifs(AppContext.getContext());
				
				commonActionSuccess(listener, actionName, startTime);
			}
		});
		DTNotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new Observer() {
			public void update(Observable observable, Object data) {
				
				if (data == null) {
					data = "";
				}
				
				if (!(data instanceof String)) {
					
					DTLog.e("!(data instanceof String)");
					return;
				}
				
				String errorText = (String) data;
				
				commonActionFailure(listener, actionName, startTime, errorText);
			}
		});
		
		// A one-key login with no current ID takes the stored one-key ID and password, and only
		// when both are non-empty. If the stored password is missing, the ID stays empty and the
		// login goes ahead anyway.
		if (oneKey && IMMyself.getCustomUserID().length() == 0) {
			if (IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null
					&& IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() != 0) {
				if (IMAppSettings.getInstance().mOneKeyLoginPassword != null
						&& IMAppSettings.getInstance().mOneKeyLoginPassword.length() != 0) {
					IMMyself.setCustomUserID(IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
					IMMyself.setPassword(IMAppSettings.getInstance().mOneKeyLoginPassword);
				}
				else {
					DTLog.e("IMAppSettings.getInstance().mOneKeyLoginPassword == null || IMAppSettings.getInstance().mOneKeyLoginPassword.length() == 0");
				}
			}
		}
		
		// an empty password is replaced by a random one, which the login stores with the account
		if (IMPrivateMyself.getInstance().getPassword().length() == 0) {
			// A random UUID without its dashes gives 32 hexadecimal characters.
			IMPrivateMyself.getInstance().setPassword(UUID.randomUUID().toString().replace("-", ""));
		}
		
		// perform request
		LoginAction.resetInstance();
		// uid, ID and password are read after the one-key substitution above, so the action sends
		// the substituted values.
		LoginAction.getInstance().setType(oneKey ? LoginType.OneKeyLogin : LoginType.PureLogin);
		LoginAction.getInstance().timeoutSeconds = timeoutSeconds;
		LoginAction.getInstance().uid = IMPrivateMyself.getInstance().getUID();
		LoginAction.getInstance().customUserID = IMMyself.getCustomUserID();
		LoginAction.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
		LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
		LoginAction.getInstance().start();
		
		return startTime;
	}
	
	/**
	 * Logout
	 */
	public static void logout() {
		// Clearing the saved last-login ID keeps the next init from attempting auto-login. The
		// in-memory current ID and password are left alone.
		IMAppSettings.getInstance().mLastLoginCustomUserID = "";
		IMAppSettings.getInstance().mLastLoginPassword = "";
		IMAppSettings.getInstance().saveFile();
		
		// Status None is set before checkCloseSocket, so socket updates caused by the close hit
		// the empty None branch of sSocketUpdatedObserver.
		IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
		
		CommandFactory.getInstance().checkCloseSocket();
	}
	
	/**
	 * send text to toCustomUserID
	 * 
	 * @param toCustomUserID
	 * @param text
	 * @return client send time in seconds
	 */
	public static long sendText(String toCustomUserID, String text) {
		// Uses a 10 second timeout and no listener.
		return sendText(toCustomUserID, text, 10, null);
	}
	
	/**
	 * Time of the last send accepted by sendText or sendBitmap, with 0 meaning none yet. The two
	 * share it, so a text and a bitmap sent within one second of each other also collide.
	 */
	private static long sLastSendTextTimeMillis = 0L;
	
	/**
	 * send text to toCustomUserID
	 * 
	 * @param toCustomUserID
	 * @param text
	 * @param timeoutSeconds
	 * @param listener
	 * @return client send time in seconds
	 */
	public static long sendText(final String toCustomUserID, final String text, long timeoutSeconds, final OnActionListener listener) {
		// Start time in seconds is both the returned ID and the time key of the unsent message.
		final long startTime = System.currentTimeMillis() / 1000L;
		
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			commonActionFailure(listener, "sendText", startTime);
			return startTime;
		}
		
		if (!IMParamJudge.isIMTextLegal(text)) {
			commonActionFailure(listener, "sendText", startTime);
			return startTime;
		}
		
		// For example, with the last accepted send at 5000 ms, a call at 5600 ms fails because 600
		// < 1000, and one at 6000 ms passes. A rejected call leaves the timestamp unchanged, so it
		// does not stretch the wait.
		if (sLastSendTextTimeMillis != 0 && System.currentTimeMillis() - sLastSendTextTimeMillis < 1000L) {
			commonActionFailure(listener, "sendText", startTime, "发送频率太快");
			return startTime;
		}
		
		// The timestamp is taken before the message is created, so a send that later fails to get
		// a message or history still blocks the next second.
		sLastSendTextTimeMillis = System.currentTimeMillis();
		
		// If no unsent message is returned, the method returns after logging only and reports no
		// failure to either listener.
		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, startTime);
		
		if (userMsg == null) {
			DTLog.e("userMsg == null");
			return startTime;
		}
		
		userMsg.mToCustomUserID = toCustomUserID;
		userMsg.mContent = text;
		userMsg.mUserMsgType = UserMsgType.Normal;
		userMsg.saveFile();
		
		// A missing history also returns with no callback, after the message itself has already
		// been saved.
		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
		if (history == null) {
			DTLog.e("history == null");
			return startTime;
		}
		
		// The message is stored and shown as unsent, and added to recent contacts, before the
		// network send starts. It is marked as sent only in the done callback, which also adds a
		// receiver whose UID the send has just looked up.
		history.insertUnsentUserMsg(userMsg.mClientSendTime);
		history.saveFile();

		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

		IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
		IMPrivateRecentContacts.getInstance().saveFile();

		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
		
		// Text goes through the same FileMsgSendAction as photos, with the message object carrying
		// the content.
		FileMsgSendAction action = new FileMsgSendAction();
		action.doneEndListener = new DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();
				
				IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
				IMPrivateRecentContacts.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
				
				commonActionSuccess(listener, "sendText", startTime);
			}
		};
		// On failure nothing moves the entry out of the unsent state, so the history keeps showing
		// it as unsent.
		action.failedEndListener = new FailedEndListener() {
			@Override
			public void onActionFailedEnd(String errorText) {
				commonActionFailure(listener, "sendText", startTime, errorText);
			}
		};
		action.userMsg = userMsg;
		action.timeoutSeconds = timeoutSeconds;
		action.startTime = startTime;
		action.start();
		
		return startTime;
	}
	
	/**
	 * 开始录音
	 * 
	 * @param toCustomUserID
	 * @return false if input argments invalid or recording could not start
	 */
	public static boolean startRecording(String toCustomUserID) {
		// An illegal receiver returns false without starting the recorder. Otherwise the
		// recorder's own result is returned.
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			return false;
		}
		
		return IMAudioSender.getInstance().startRecordingToUser(toCustomUserID);
	}
	
	/**
	 * 停止录制并将录制的音频发送出去
	 * 
	 * @param remoteEnabled
	 * @param timeoutSeconds
	 * @param listener
	 * @return start time in seconds
	 */
	public static long stopRecording(boolean remoteEnabled, long timeoutSeconds, final OnActionListener listener) {
		// The returned start time is both the action UID for the global listener and the time
		// passed to the recorder.
		final long startTime = System.currentTimeMillis() / 1000L;
		
		// stopRecording returning false reports a generic "IMSDK Error" at once. Send and record
		// failures arrive later through commonActionFailure, with their own error text.
		boolean isOK = IMAudioSender.getInstance().stopRecording(remoteEnabled, timeoutSeconds, new OnAudioSenderListener() {
			
			@Override
			public void onSendSuccess() {
				commonActionSuccess(listener, "SendAudio", startTime);
			}
			
			@Override
			public void onSendFailure(String errorText) {
				commonActionFailure(listener, "SendAudio", startTime, errorText);
			}
			
			// A finished recording reports nothing by itself; success is reported only once the
			// send succeeds.
			@Override
			public void onRecordSuccess() {
				
			}
			
			@Override
			public void onRecordFailure(String errorText) {
				commonActionFailure(listener, "SendAudio", startTime, errorText);
			}
		}, startTime);
		// A recorder refusal reaches only the per-call listener, directly and not posted; the
		// global listener hears nothing of it.
		if (!isOK && listener != null) {
			listener.onFailure("IMSDK Error");
		}
		
		return startTime;
	}
	
	public static long sendBitmap(final Bitmap bitmap, final String toCustomUserID, long timeoutSeconds, final OnActionProgressListener listener) {
		// Unlike sendText, every outcome here calls the listeners directly on the current thread,
		// without commonActionSuccess or commonActionFailure. There is no main-thread check and
		// nothing is posted.
		final long startTime = System.currentTimeMillis() / 1000L;
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			if (listener != null) {
				listener.onFailure(IMParamJudge.getLastError());
			}
			
			if (sListener != null) {
				sListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), startTime);
			}
			return startTime;
		}
		
		// Shares the one-second limit with sendText through sLastSendTextTimeMillis.
		if (sLastSendTextTimeMillis != 0 && System.currentTimeMillis() - sLastSendTextTimeMillis < 1000L) {
			if (listener != null) {
				listener.onFailure("发送频率太快");
			}
			
			if (sListener != null) {
				sListener.onActionFailure("sendBitmap", "发送频率太快", startTime);
			}
			return startTime;
		}
		
		sLastSendTextTimeMillis = System.currentTimeMillis();
		
		// The bitmap is stored as a local photo first, and the message content is a JSON object
		// with its fileID, width and height.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
		
		photo.saveFile();
		
		// If building the JSON fails, both listeners get "IMSDK Error" and no message is created.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fileID", photo.mFileID);
			jsonObject.put("width", photo.getBitmap().getWidth());
			jsonObject.put("height", photo.getBitmap().getHeight());
		}
		catch (JSONException e) {
			e.printStackTrace();
			
			DTLog.e("jsonObject.put error! jsonObject=" + jsonObject + " fileID=" + photo.mFileID + " width="
					+ photo.getBitmap().getWidth() + " height=" + photo.getBitmap().getHeight());
			
			if (listener != null) {
				listener.onFailure("IMSDK Error");
			}
			if (sListener != null) {
				sListener.onActionFailure("sendBitmap", "IMSDK Error", startTime);
			}
			return startTime;
		}
		
		// Same order as sendText: the unsent message is saved, entered in the history and recent
		// contacts, and announced before the network action starts.
		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, startTime);
		
		userMsg.mToCustomUserID = toCustomUserID;
		userMsg.mContent = jsonObject.toString();
		userMsg.mUserMsgType = UserMsgType.Photo;
		userMsg.saveFile();
		
		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
		
		history.insertUnsentUserMsg(userMsg.mClientSendTime);
		history.saveFile();
		
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

		IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
		IMPrivateRecentContacts.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
		
		FileMsgSendAction action = new FileMsgSendAction();
		// Success marks the entry as sent, refreshes recent contacts, and reports to the global
		// listener as "SendBitmap". The early failures above use "sendBitmap" with a lowercase
		// first letter.
		action.doneEndListener = new DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();
				
				IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
				IMPrivateRecentContacts.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
				
				if (listener != null) {
					listener.onSuccess();
				}
				
				if (sListener != null) {
					sListener.onActionSuccess("SendBitmap", startTime);
				}
			}
		};
		action.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double progress) {
				if (listener != null) {
					// Progress is divided by 100, so an action value of 50 reaches the listener as
					// 0.5. Only the per-call listener receives progress.
					listener.onProgress(progress / 100);
				}
			}
		};
		// On failure, the history entry stays unsent and both listeners receive the action's error
		// text.
		action.failedEndListener = new FailedEndListener() {
			@Override
			public void onActionFailedEnd(String errorText) {
				if (listener != null) {
					listener.onFailure(errorText);
				}
				
				if (sListener != null) {
					sListener.onActionFailure("SendBitmap", errorText, startTime);
				}
			}
		};
		action.userMsg = userMsg;
		// A timeout of zero or less leaves the action's own default in place. sendText, by
		// contrast, always assigns the value it is given.
		if (timeoutSeconds > 0L) {
			action.timeoutSeconds = timeoutSeconds;
		}
		action.startTime = startTime;
		action.start();
		
		return startTime;
	}
	
	/**
	 * @param listener
	 *            nullble
	 */
	public static void setListener(IMMyselfListener listener) {
		// Null removes the global listener. Observers and helpers read the field when they fire,
		// so a change affects callbacks already queued.
		IMMyselfFacade.sListener = listener;
	}
	
	/**
	 * Current user ID. It is set by init from the last login and by setCustomUserID and
	 * privateSetCustomUserID, and it starts empty.
	 */
	private static String sCustomUserID = "";
	
	/**
	 * @return customUserID
	 */
	public static String getCustomUserID() {
		// Callers always get a non-null string, with null mapped to empty.
		if (sCustomUserID != null) {
			return sCustomUserID;
		}
		else {
			return "";
		}
	}
	
	public static String getAppKey() {
		// A null key in the settings is replaced with an empty string, which also changes the
		// stored settings object. After that, callers can use length() without a null check.
		if (IMAppSettings.getInstance().mAppKey == null) {
			IMAppSettings.getInstance().mAppKey = "";
		}
		
		return IMAppSettings.getInstance().mAppKey;
	}
	
	public static LoginStatus getLoginStatus() {
		// Read live from IMPrivateMyself every time; nothing is cached here.
		return IMPrivateMyself.getInstance().getLoginStatus();
	}
	
	// helpers
	protected static void commonActionSuccess(final OnActionListener listener, final String actionName, final long actionUID) {
		// Must be called on the main thread. From any other thread it logs and drops both
		// callbacks. Both callbacks are posted with zero delay, so they run after the caller
		// returns; register and login can therefore hand back their start time before onSuccess
		// fires.
		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		// The per-call listener is posted before the global one, so it is queued first for the
		// same action.
		if (listener != null) {
			AppContext.postDelayed(0, new Runnable() {
				
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
		
		if (sListener != null) {
			AppContext.postDelayed(0, new Runnable() {
				
				@Override
				public void run() {
					sListener.onActionSuccess(actionName, actionUID);
				}
			});
		}
	}
	
	/**
	 * Uses IMParamJudge's last error as the error text, which covers the validation checks that
	 * set it.
	 */
	protected static void commonActionFailure(final OnActionListener listener, final String actionName, final long actionUID) {
		commonActionFailure(listener, actionName, actionUID, IMParamJudge.getLastError());
	}
	
	protected static void commonActionFailure(final OnActionListener listener, final String actionName, final long actionUID,
			final String errorText) {
		// Same main-thread rule as commonActionSuccess: a call from another thread loses the
		// failure report entirely.
		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		if (listener != null) {
			AppContext.postDelayed(0, new Runnable() {
				
				@Override
				public void run() {
					listener.onFailure(errorText);
				}
			});
		}
		
		if (sListener != null) {
			AppContext.postDelayed(0, new Runnable() {
				
				@Override
				public void run() {
					sListener.onActionFailure(actionName, errorText, actionUID);
				}
			});
		}
	}
	
	/**
	 * @param listener
	 *            nullable
	 */
	public static void setOnReceiveTextListener(OnReceiveTextListener listener) {
		sOnReceiveTextListener = listener;
	}
	
	/**
	 * @param listener
	 *            nullable
	 */
	public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
		sOnReceiveBitmapListener = listener;
	}
	
	/**
	 * @param listener
	 *            nullable
	 */
	public static void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		sOnConnectionChangedListener = listener;
	}
	
	private static void removeLoginObservers() {
		// Every observer under these three keys is removed, not only this class's own, so at most
		// one login flow's callbacks stay active at a time.
		DTNotificationCenter.getInstance().removeObservers("IMActionLogin_done");
		DTNotificationCenter.getInstance().removeObservers("IMActionUserLogin_failed");
		DTNotificationCenter.getInstance().removeObservers("IMActionLogin_failed");
	}
	
	/**
	 * Returns 0 until the first accepted text or bitmap send.
	 */
	public static long getLastSendTextTimeMillis() {
		return sLastSendTextTimeMillis;
	}
	
	/**
	 * Starts an AutoLogin action for the stored user. It adds no observers itself, so the result
	 * is reported through whatever done and failed observers are registered at the time, such as
	 * those init adds.
	 */
	private static void tryAutoLogin() {
		DTLog.d("tryAutoLogin");

		// Each precondition that fails ends the attempt silently: auto-login switched off, UID 0,
		// a status other than None or AutoLogining, or an empty password.
		if (!IMAppSettings.getInstance().getAutoLogin()) {
			return;
		}

		if (IMPrivateMyself.getInstance().getUID() == 0) {
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return;
		}

		if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None
				&& IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining) {
			DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
			return;
		}

		if (IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0) {
			DTLog.e("IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0");
			return;
		}
		
		DTLog.d("AutoLogin begin");

		// perform request
		LoginAction.resetInstance();
		// No timeout is set after the reset, so the action keeps whatever value resetInstance
		// leaves.
		LoginAction.getInstance().setType(LoginType.AutoLogin);
		LoginAction.getInstance().uid = IMPrivateMyself.getInstance().getUID();
		LoginAction.getInstance().customUserID = IMPrivateMyself.getInstance().getCustomUserID();
		LoginAction.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
		LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
		LoginAction.getInstance().start();
	}

	/**
	 * Starts a Reconnect action for the stored user. A Logined user on an unconnected socket is
	 * moved to Reconnecting first; a connected socket or UID 0 stops here.
	 */
	private static void tryReconnect() {
		DTLog.d("tryReconnect");

		if (IMPrivateMyself.getInstance().getUID() == 0) {
			DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			return;
		}

		// The status change to Reconnecting is what makes the IMLoginStatusUpdated observer report
		// onDisconnected(false).
		if (IMPrivateMyself.getInstance().getLoginStatus() == LoginStatus.Logined) {
			if (CommandFactory.getInstance().getStatus() == SocketStatus.Connected) {
				DTLog.e("IMSocket.getInstance().getStatus() == DTSocketStatus.Connected");
				return;
			}
			IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.Reconnecting);
		}

		// Any status other than Reconnecting at this point stops the attempt, for example None
		// after logout.
		if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting) {
			DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
			return;
		}

		// add listeners
		removeLoginObservers();

		final long startTime = System.currentTimeMillis() / 1000L;
		
		// Only a done observer is added. Success calls onReconnected on both connection listeners
		// and reports "reconnect" to the global listener only. A failed reconnect has no observer
		// here, so it goes unreported.
		DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer() {
			public void update(Observable observable, Object data) {
				if (sListener != null) {
					sListener.onReconnected();
				}

				if (sOnConnectionChangedListener != null) {
					sOnConnectionChangedListener.onReconnected();
				}

				commonActionSuccess(null, "reconnect", startTime);
			}
		});

		// perform request
		LoginAction.resetInstance();
		// Uses the IMPrivateMyself custom ID rather than sCustomUserID, the same as tryAutoLogin.
		LoginAction.getInstance().setType(LoginType.Reconnect);
		LoginAction.getInstance().uid = IMPrivateMyself.getInstance().getUID();
		LoginAction.getInstance().customUserID = IMPrivateMyself.getInstance().getCustomUserID();
		LoginAction.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
		LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
		LoginAction.getInstance().start();
	}
	
	/**
	 * Null stops status-change callbacks, but the disconnect callbacks sent on entering
	 * Reconnecting still fire.
	 */
	public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		sLoginStatusChangedListener = listener;
	}
}
