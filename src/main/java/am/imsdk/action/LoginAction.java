/*
 * Runs the two-step sign-in of the SDK's own user: registration, password login, one-key login,
 * reconnect or auto-login, chosen by LoginType. check() validates the input, sets the in-progress
 * login status and subscribes to socket updates. Step 1 waits for a connected socket, and step 2
 * sends the request that fits the type. The reply is kept in commandResult and read by onDone,
 * which stores the uid, session id and settings and posts a notification. Failures go to onFailed,
 * and the static instance marks the one current action: every callback that finds itself
 * superseded or over does nothing.
 */
package am.imsdk.action;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.a.a.socket.SocketClient.SocketStatus;
import am.imsdk.command.CommandFactory;
import am.imsdk.c.request.LoginRequest;
import am.imsdk.c.request.PureLoginRequest;
import am.imsdk.c.request.RegisterRequest;
import am.imsdk.c.request.SetSetupIdRequest;
import am.imsdk.c.request.SetupIdRequest;
import am.imsdk.facade.IMMyselfFacade;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.util.SparseArray;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final  class LoginAction extends ActionBase{
	
	/**
	 * Login kinds with numeric codes (note the gap from 3 to 10); fromCode maps a code back
	 * through codeMap, so fromCode(10) gives Reconnect, while an unknown code such as 4 logs an
	 * error and gives null.
	 */
	public  enum LoginType {
		None(0), PureLogin(1), PureRegister(2), OneKeyLogin(3), Reconnect(10), AutoLogin(
				11), ;

		private final int code;

		private LoginType(int code) {
			this.code = code;
		}

		private int getCode() {
			return code;
		}

		/**
		 * Filled by the static block below, which can see values() because enum constants are
		 * built before later static initialisers run.
		 */
		private final static SparseArray codeMap = new SparseArray();

		static {
			for (LoginType type : LoginType.values()) {
				codeMap.put(type.getCode(), type);
			}
		}

		private static LoginType fromCode(int code) {
			LoginType type = (LoginType) codeMap.get(code);
			if (type == null) {
				DTLog.e("type == null");
				return null;
			}
			return type;
		}
	}

	/**
	 * The current login action; getInstance never creates one. Listeners and onDone/onFailed
	 * compare against it, so setting it to null or replacing it makes every pending callback of
	 * the old action a no-op.
	 */
	private static volatile LoginAction instance = null;
	public  String appKey;
	public  String customUserID;
	private String password;
	/**
	 * Server uid known before the request; 0 means none. With OneKeyLogin, 0 makes step 2 register
	 * a new user, while AutoLogin and Reconnect fail on 0.
	 */
	public  long uid;
	
	private LoginType type = LoginType.None;
	/**
	 * Written by the receive listeners just before done(), and read by onDone, where null ends in
	 * failOnDone.
	 */
	JSONObject commandResult = null;// 登录/注册请求的返回结果
	private IMPrivateMyself myself;
	
	public static LoginAction getInstance(){
		return LoginAction.instance;
	}
	
	/**
	 * Unregisters the old action's socket observer before replacing it, so it cannot step an
	 * action nobody tracks; the new action starts as LoginType.None with no password, so check()
	 * rejects it until setType and setPassword are called.
	 */
	public static void resetInstance(){
		synchronized(LoginAction.class){
			if(LoginAction.instance != null) {
				if(LoginAction.instance.observer != null) {
					DTNotificationCenter.getInstance().removeObserver(LoginAction.instance.observer);
				}
			}
			LoginAction.instance = new LoginAction();
		}
	}
	
	private LoginAction(){
		// Two steps, matching the two cases of onStep: connect, then send the request.
		stepCount = 2;
	}

	private Observer observer;
	// Set when the socket leaves Connected after step 1: only then does a later Connected mean a new
	// connection, rather than the late notification of the one step 1 already went on with.
	private boolean connectionLost;
	
	/**
	 * Runs all validation before changing any shared state, so a rejected input leaves the login
	 * status untouched; only after every check passes does it set the status and register the
	 * observer.
	 */
	@Override
	public void check() {

		if (null == type) {
			doneWithIMSDKError();
			return;
		}
		if (LoginType.None == type) {
			doneWithIMSDKError();
			return;
		}

		// Null or empty passwords are rejected here for every type, before the type-specific
		// checks below.
		if (null == password || password.length() == 0) {
			doneWithIMSDKError();
			return;
		}
		// A non-zero uid from the customer service manager means the ID belongs to a customer
		// service account, which is refused.
		if (0 != IMCustomerServiceMgr.getInstance().getUID(customUserID)) {
			this.myself = IMPrivateMyself.getInstance();
			this.fail("Client can't login customer service account");
			return;
		}

		if (LoginType.OneKeyLogin == type) {
			
			// On a String field, instanceof is false only for null, so OneKeyLogin rejects a null
			// ID; an empty ID is let through by the check below, while a non-empty illegal one is
			// not.
			if (customUserID instanceof String == false) {
				doneWithIMSDKError();
				return;
			}
			if (false == IMParamJudge.isCustomUserIDLegal(customUserID)) {
				if (null != customUserID && customUserID.length() != 0) {
					doneWithIMSDKError();
					return;
				}
			}
		} else {
			if (false == IMParamJudge.isCustomUserIDLegal(customUserID)) {
				doneWithIMSDKError();
				return;
			}
		}

		if (LoginType.OneKeyLogin == type) {
			
			if (password instanceof String == false) {
				doneWithIMSDKError();
				return;
			}
			if (false == IMParamJudge.isPasswordLegal(password)) {
				if (null != password && password.length() != 0) {
					doneWithIMSDKError();
					return;
				}
			}
			// An empty ID under OneKeyLogin clears uid, so step 2 sends a registration and the
			// server assigns the ID.
			if (null == customUserID || customUserID.length() == 0) {
				uid = 0;
			}

		} else {
			if (false == IMParamJudge.isPasswordLegal(password)) {
				doneWithIMSDKError();
				return;
			}
		}
		if (false == IMParamJudge.isAppKeyLegal(appKey)) {
			doneWithIMSDKError();
			return;
		}

		// Fresh logins mark the cached user data as not yet initialised; Reconnect and AutoLogin
		// keep treating it as initialised. Each branch saves before the request goes out.
		if (type == LoginType.PureLogin || type == LoginType.PureRegister || type == LoginType.OneKeyLogin) {
			
			IMPrivateMyself.getInstance().setLoginStatus(
					LoginStatus.Logining);

			IMPrivateMyself.getInstance()
					.setCustomUserInfoInitedInFact(false);
			IMPrivateMyself.getInstance().setGroupInfoInitedInFact(false);
			IMPrivateMyself.getInstance().setRelationsInitedInFact(false);
			IMPrivateMyself.getInstance().setAppInfoInitedInFact(false);
			IMPrivateMyself.getInstance().saveFile();
		} else if (type == LoginType.Reconnect) {
			
			IMPrivateMyself.getInstance().setLoginStatus(
					LoginStatus.Reconnecting);

			IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
			IMPrivateMyself.getInstance().setGroupInfoInited(true);

			IMPrivateMyself.getInstance().setRelationsInited(true);

			IMPrivateMyself.getInstance().setAppInfoInited(true);

			IMPrivateMyself.getInstance().saveFile();
		} else if (type == LoginType.AutoLogin) {
			
			IMPrivateMyself.getInstance().setLoginStatus(
					LoginStatus.AutoLogining);

			IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
			IMPrivateMyself.getInstance().setGroupInfoInited(true);

			IMPrivateMyself.getInstance().setRelationsInited(true);
			IMPrivateMyself.getInstance().setAppInfoInited(true);

			IMPrivateMyself.getInstance().saveFile();
		} else {
			DTLog.e("onActionBegan mType error! mType = " + type);
		}

		// Only one observer per action: a second check() replaces the first rather than adding
		// another.
		if (observer != null) {
			DTNotificationCenter.getInstance().removeObserver(observer);
		}
		observer = new Observer() {
			public void update(Observable o, Object data) {

				
				// The observer removes itself once the action is over or no longer the current
				// instance.
				if (!LoginAction.this.isOver() && LoginAction.getInstance() == LoginAction.this) {
					
					
				} else {
					DTNotificationCenter.getInstance().removeObserver(this);
					return;
				}

				// Connected at step 1 advances to step 2. Connected later only fails the action if
				// the connection dropped after step 1: for example, the request is sent, the
				// socket drops (connectionLost becomes true), and the reconnect finishes, so the
				// action ends with a network error instead of waiting for a reply the old
				// connection lost.
				if (CommandFactory.getInstance().getStatus() == SocketStatus.Connected) {
					if (LoginAction.this.getCurrentStep() != 1) {
						if (connectionLost) {
							LoginAction.this.doneWithNetworkError();
						}
					} else {
						LoginAction.this.nextStep();
					}
				} else {
					connectionLost = LoginAction.this.getCurrentStep() != 1;
					// Status None is taken as no connection attempt under way, so a reconnect is
					// started here.
					if (CommandFactory.getInstance().getStatus() == SocketStatus.None) {
						CommandFactory.getInstance().reconnect();
					}
				}
			}
		};
		DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", observer);

		// Remembered so onDone can tell whether IMPrivateMyself was replaced while the request was
		// out.
		myself = IMPrivateMyself.getInstance();

	}
	
	@Override
	public void onStep(int stepNumber){
		
		switch(stepNumber){
		case 1: 
			if (CommandFactory.getInstance().getStatus() == SocketStatus.Connected) {
				nextStep();
			}else{
				CommandFactory.getInstance().reconnect();
			}
			break;
		case 2:
			
			if (CommandFactory.getInstance().getStatus() != SocketStatus.Connected) {
				doneWithNetworkError();
				break;
			}
			
			switch(type){
			case PureLogin:
				sendPasswordLogin(true);
				break;
			case PureRegister:
				// A known uid means this ID already exists on the server, so registration stops
				// before sending.
				if (uid != 0) {
					fail("CustomUserID Already Exist");
					break;
				}
				sendPasswordLogin(false);
				break;
			case OneKeyLogin:
				// Without a uid, one-key login registers, with null fields turned into empty
				// strings; with a uid it logs in by uid.
				if (uid == 0) {
					if (null == customUserID) {
						customUserID = "";
					}
					if (null == password) {
						password = "";
					}
					sendNewUserRequest();
				}								
				else
				{
					sendAuthRequest();				
				}
				
				break;
			case AutoLogin:
			case Reconnect:
				// Both machine logins need a known uid; the return ends the method just like break
				// would.
				if (uid == 0) {
					doneWithIMSDKError();
					return;
				}
				sendSetupRequest();
				break;
			default:
				DTLog.e("mType error! mType=" + type);
				break;
			}
			break;
		default:
			DTLog.e("stepNumber error! stepNumber=" + stepNumber);
		}
	}
	
	@Override
	public void onPrepare(){
		
	}
	
	/**
	 * Returns silently unless the ID still matches IMMyself, this is still the current action and
	 * IMPrivateMyself is the same object. Clearing instance next makes any late callbacks ignore
	 * this action.
	 */
	@Override
	public void onDone(){
		
		
		if (customUserID != null && customUserID.equals(IMMyself.getCustomUserID()) == false) {
			return;
		}

		if (LoginAction.getInstance() != this) {
			return;
		}

		if (myself != IMPrivateMyself.getInstance()) {
			return;
		}

		LoginAction.instance = null;

		// Fresh logins reset the team list; Reconnect and AutoLogin keep it.
		if (type == LoginType.Reconnect || type == LoginType.AutoLogin) {

		} else {
			IMPrivateMyself.getInstance().setTeamIDs(new ArrayList<>());
			IMPrivateMyself.getInstance().saveFile();
		}

		// The status must still be the in-progress value that check() set for this type; anything
		// else means another path changed it, and the reply is dropped.
		switch (type) {
		case PureLogin:
		case PureRegister:
		case OneKeyLogin:
			if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logining) {
				DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logining");
				return;
			}
			break;
		case Reconnect:
			if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting) {
				DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
				return;
			}
			break;
		case AutoLogin:
			if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining) {
				DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
				return;
			}
			break;
		default:
			DTLog.e("mType error! mType = " + type);
			return;
		}
		if (null == commandResult) {
			failOnDone("IMSDK Error");
			return;
		}

		// These locals shadow the uid field: the field holds the uid known before the request, the
		// local the one in the reply.
		long sid = 0;
		long uid = 0;
		String cid = null;
		try {
			uid = commandResult.getLong("uid");
			sid = commandResult.getLong("sid");
			if (uid == 0) {
				failOnDone("IMSDK Server Error");
				return;
			}
			if (sid == 0) {
				failOnDone("IMSDK Server Error");
				return;
			}

			
			CommandFactory.getInstance().setSelfUid(uid);
			CommandFactory.getInstance().setSessionId(sid);

			// With no ID, as in a one-key registration, the server-assigned cid becomes the user's
			// ID after it passes the same legality check.
			if (null == customUserID || customUserID.length() == 0) {
				cid = commandResult.getString("cid");
				customUserID = cid;
				if (false == IMParamJudge.isCustomUserIDLegal(customUserID)) {
					failOnDone("IMSDK Error");
					return;
				}
				IMMyselfFacade.privateSetCustomUserID(customUserID);
				
			}
			IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
			IMUsersMgr.getInstance().saveFile();
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("mCmdJsonObjectResult.get error! mCmdJsonObjectResult=" + commandResult + "\n"
					+ e.getMessage());
			failOnDone("IMSDK Server error");
			return;
		}

		// The password is stored only when none is stored yet; the block below stores it
		// unconditionally when the uid was unknown.
		if (IMPrivateMyself.getInstance().getPassword().length() == 0) {
			IMPrivateMyself.getInstance().setPassword(password);
		}

		// A uid unknown before the request means a new mapping; for fresh logins the user object
		// is reinitialised before the password is saved.
		if (this.uid == 0) {
			if (uid == 0) {
				DTLog.e("uid == 0");
				return;
			}
			
			IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
			IMUsersMgr.getInstance().saveFile();

			if (type != LoginType.AutoLogin && type != LoginType.Reconnect) {
				
				IMPrivateMyself.getInstance().reinit();
			}
			IMPrivateMyself.getInstance().setPassword(password);
			IMPrivateMyself.getInstance().saveFile();
			if (IMPrivateMyself.getInstance().getUID() == 0) {
				DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
				return;
			}
		}

		IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.Logined);

		// PureLogin and OneKeyLogin run the user-login init, PureRegister the register init, and
		// AutoLogin and Reconnect the machine-login init.
		if (type == LoginType.PureLogin || type == LoginType.OneKeyLogin) {
			IMPrivateMyself.getInstance().onUserLoginInit();
		} else if (type == LoginType.PureRegister) {
			IMPrivateMyself.getInstance().onUserRegisterInit();
		} else {
			IMPrivateMyself.getInstance().onMachineLoginInit();
		}

		
		// With no stored setup ID (0) one is requested; otherwise the stored one is sent.
		if (IMAppSettings.getInstance().mSetupID == 0) {
			SetupIdRequest request = new SetupIdRequest();
			request.checkTimeout();
		} else {
			SetSetupIdRequest request = new SetSetupIdRequest();
			request.setupId = IMAppSettings.getInstance().mSetupID;
			request.checkTimeout();
		}

		// The last-login fields below are written only when the ID agrees with IMPrivateMyself.
		if (!customUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
			DTLog.e("!mCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())");
			return;
		}

		IMAppSettings.getInstance().mLastLoginCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		IMAppSettings.getInstance().mLastLoginPassword = IMPrivateMyself.getInstance().getPassword();

		// When the one-key ID already equals this ID, only a password mismatch is logged. When
		// this login created the user (cid was read), the new ID and password become the one-key
		// credentials, with a log if older ones are overwritten.
		if (type == LoginType.OneKeyLogin) {
			if (IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null
					&& IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() != 0
					&& IMAppSettings.getInstance().mOneKeyLoginCustomUserID.equals(customUserID)) {
				
				if ((IMAppSettings.getInstance().mOneKeyLoginPassword != null)
						&& (IMAppSettings.getInstance().mOneKeyLoginPassword.length() > 0)
						&& (!IMAppSettings.getInstance().mOneKeyLoginPassword.equals(password))) {
					DTLog.e("!IMAppSettings.getInstance().mOneKeyLoginPassword.equals(mPassword)");
				}
			} else if (cid != null) {
				if (IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null
						&& IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() > 0) {
					DTLog.e("IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() > 0"
							+ " , " + "mOneKeyLoginCustomUserID= "
							+ IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
				}
				IMAppSettings.getInstance().mOneKeyLoginCustomUserID = IMPrivateMyself
						.getInstance().getCustomUserID();
				IMAppSettings.getInstance().mOneKeyLoginPassword = IMPrivateMyself.getInstance()
						.getPassword();
			}
		}

		IMAppSettings.getInstance().saveFile();

		// Posted only after the settings are saved, so listeners read the new last-login values.
		DTNotificationCenter.getInstance().postNotification("IMActionLogin_done");

		if (IMAppSettings.getInstance().mLastLoginCustomUserID == null
				|| IMAppSettings.getInstance().mLastLoginCustomUserID.length() == 0) {
			DTLog.e("IMAppSettings.getInstance().mLastLoginCustomUserID.length() == 0 , "
					+ "mLastLoginCustomUserID=" + IMAppSettings.getInstance().mLastLoginCustomUserID);
		}
	
	}
	
	/**
	 * onDone runs once the action is over, where fail() reports nothing: an error found in the
	 * reply is reported through onFailed directly.
	 */
	private void failOnDone(String error) {
		DTLog.e("failOnDone " + error);
		LoginAction.instance = this;
		onFailed(error);
	}

	/**
	 * Ignored unless this is the current action, which it then clears. Fresh logins reset the
	 * status to None, close the socket, clear the last-login ID and post the error text. Reconnect
	 * and AutoLogin treat only "Wrong Password" and "Login Conflict" as final and reconnect on any
	 * other error.
	 */
	@Override
	public void onFailed(String error){
		if (LoginAction.getInstance() != this) {
			return;
		}

		LoginAction.instance = null;

		switch (type) {
		case PureLogin:
		case PureRegister:
		case OneKeyLogin:
			IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
			CommandFactory.getInstance().checkCloseSocket();

			IMAppSettings.getInstance().mLastLoginCustomUserID = "";
			IMAppSettings.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification("IMActionUserLogin_failed", error);
			break;
		case Reconnect:
			// These two strings come from the failure listeners: code 100 gives "Wrong Password",
			// and code 14, mapped only in sendSetupRequest, gives "Login Conflict".
			if (error.equals("Wrong Password") || error.equals("Login Conflict")) {
				IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
				CommandFactory.getInstance().checkCloseSocket();

				IMAppSettings.getInstance().mLastLoginCustomUserID = "";
				IMAppSettings.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification("LoginConflict",
						error);

			} else {
				CommandFactory.getInstance().reconnect();
			}
			break;
		case AutoLogin:
			DTLog.d("AutoLogin done" );

			if (error.equals("Wrong Password") || error.equals("Login Conflict")) {
				IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
				CommandFactory.getInstance().checkCloseSocket();

				IMAppSettings.getInstance().mLastLoginCustomUserID = "";
				IMAppSettings.getInstance().saveFile();

				// The flag is false for "Wrong Password" and true for "Login Conflict"; the other
				// branch posts false.
				DTNotificationCenter.getInstance().postNotification("IMActionLogin_failed", (error.equals("Wrong Password")?false:true));

				DTNotificationCenter.getInstance().postNotification("LoginConflict",
						error);

			} else {
				CommandFactory.getInstance().reconnect();

				DTNotificationCenter.getInstance().postNotification("IMActionLogin_failed", false);
			}

			// Leaves a fresh, unused action as the instance after every AutoLogin failure.
			resetInstance();
			
			break;
		default:
			break;
		}
	
	}
	
	/**
	 * A machine login: sends uid, password and the stored setup ID with autoLogin set, and fails
	 * at once if no setup ID is stored.
	 */
	private void sendSetupRequest() {
		if (0 == IMAppSettings.getInstance().mSetupID) {
			doneWithIMSDKError();
			return;
		}

		LoginRequest request = new LoginRequest();

		// Nothing is sent if another action replaced this one or it already ended.
		if (this != LoginAction.getInstance() || this.isOver()) {
			
			return;
		}

		request.uid = uid;
		request.password = password;
		request.appKey = appKey;
		request.autoLogin = true;
		request.setupId = IMAppSettings.getInstance().mSetupID;

		request.failureListener = new FailureListener() {

			public void onCommonFailed(final SendError sendError, final long errorCode, final JSONObject responseJson) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					
					return;
				}

				// Only a server error reply fails the action; other send errors just ask for a
				// reconnect and leave the action running. Unmapped codes are summarised as the
				// reply JSON, or as "Error code:7" for code 7 with no body.
				if (sendError == SendError.RecvError) {

					if (100 == errorCode) {
						fail("Wrong Password");
						return;
					} else if (14 == errorCode) {
						fail("Login Conflict");
						return;
					} else {
						String errorSummary;
						if (responseJson != null)
						{	
							errorSummary = responseJson.toString();
						}
						else
						{
							errorSummary = "Error code:" + errorCode;
						}
						fail(errorSummary);
						return;
					}
				} else {
					CommandFactory.getInstance().reconnect();
					return;
				}
			}
		};

		request.recvEndListener = new ReceiveListener() {

			public void onRecvEnd(JSONObject jsonObject) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					
					return;
				}

				// Stored before done() because onDone reads it.
				commandResult = jsonObject;
				done();
			}
		};

		request.checkTimeout();
	}
	
	/**
	 * A single request serves both cases: login true logs in, false registers. The ID is checked
	 * again because step 2 can run long after check().
	 */
	private void sendPasswordLogin(boolean login) {
		PureLoginRequest request = new PureLoginRequest();

		if (this != LoginAction.getInstance() || this.isOver()) {
			
			return;
		}

		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			doneWithIMSDKError();
			return;
		}

		request.login = login;
		request.customUserId = customUserID;
		request.password = password;
		request.appKey = appKey;

		request.failureListener = new FailureListener() {

			public void onCommonFailed(final SendError sendError, final long errorCode, final JSONObject responseJson) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					
					return;
				}

				if (sendError == SendError.RecvError) {

					// Unlike the setup request, only code 100 is mapped to a fixed message here.
					if (100 == errorCode) {
						fail("Wrong Password");
						return;
					} else {
						String errorSummary;
						if (responseJson != null)
						{	
							errorSummary = responseJson.toString();
						}
						else
						{
							errorSummary = "Error code:" + errorCode;
						}
						fail(errorSummary);
						return;
					}

				} else {
					CommandFactory.getInstance().reconnect();
					return;
				}
			}
		};

		request.recvEndListener = new ReceiveListener() {

			public void onRecvEnd(JSONObject jsonObject) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					return;
				}

				commandResult = jsonObject;

				done();
			}
		};

		request.checkTimeout();
	}
	
	/**
	 * Logs the type; check() rejects None.
	 */
	public void setType(LoginType type){
		this.type = type;
		
		DTLog.d("IMActionLoginType:"+type.toString());
	}
	
	public LoginType getType(){
		return this.type;
	}

	/**
	 * Null or empty input is ignored and the earlier value is kept; on a fresh instance that value
	 * is null, which check() rejects.
	 */
	public void setPassword(String passwd) {
		if (passwd == null || passwd.length() == 0) {
			DTLog.e("password is null");
			return;
		}

		this.password = passwd;
	}
	
	/**
	 * One-key registration: an empty password is replaced by a fixed default before sending, and
	 * the ID may be empty so the server assigns one.
	 */
	private void sendNewUserRequest() {
		RegisterRequest request = new RegisterRequest();
		if(this != LoginAction.getInstance() || this.isOver()){
			return;
		}
		if (null == password || password.length() == 0) {
			password = "www.IMSDK.im";
		}
		request.customUserId = customUserID;
		request.password = password;
		request.appKey = appKey;

		request.failureListener = new FailureListener() {

			public void onCommonFailed(final SendError sendError, final long errorCode, final JSONObject responseJson) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					return;
				}

				if (sendError == SendError.RecvError) {

					if (100 == errorCode) {
						fail("Wrong Password");
					} else {
						String errorSummary;
						if (responseJson != null)
						{	
							errorSummary = responseJson.toString();
						}
						else
						{
							errorSummary = "Error code:" + errorCode;
						}
						fail(errorSummary);
					}
				} else {
					CommandFactory.getInstance().reconnect();
				}
			}
		};

		request.recvEndListener = new ReceiveListener() {

			public void onRecvEnd(JSONObject jsonObject) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					return;
				}
				commandResult = jsonObject;

				done();
			}
		};

		request.checkTimeout();
	}

	/**
	 * One-key login for a known uid: uid and password only, with no setup ID or autoLogin flag.
	 */
	private void sendAuthRequest() {
		LoginRequest request = new LoginRequest();
		if(this != LoginAction.getInstance() || this.isOver()){
			return;
		}
		request.uid = uid;
		request.password = password;
		request.appKey = appKey;

		request.failureListener = new FailureListener() {

			public void onCommonFailed(final SendError sendError, final long errorCode, final JSONObject responseJson) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					return;
				}

				if (sendError == SendError.RecvError) {

					if (100 == errorCode) {
						fail("Wrong Password");
					} else {
						String errorSummary;
						if (responseJson != null)
						{	
							errorSummary = responseJson.toString();
						}
						else
						{
							errorSummary = "Error code:" + errorCode;
						}
						fail(errorSummary);
					}
				} else {
					CommandFactory.getInstance().reconnect();
				}
			}
		};

		request.recvEndListener = new ReceiveListener() {

			public void onRecvEnd(JSONObject jsonObject) {
				if (LoginAction.getInstance() != LoginAction.this || isOver()) {
					return;
				}

				commandResult = jsonObject;
				done();
			}
		};

		request.checkTimeout();
	}
}
