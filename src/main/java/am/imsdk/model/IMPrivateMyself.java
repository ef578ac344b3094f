/*
 * Holds the logged-in user's own state as a process-wide singleton built on the per-user info
 * record: password, auto-login flag, login status, the team and group ID lists, and two sets of
 * initialization flags. Each of four modules (custom user info, groups, relations, app info) has a
 * session flag, set once its request finishes either way, and an "in fact" flag, set on success,
 * saved through saveFile and announced through DTNotificationCenter. The login, register and
 * machine-login entry points reset or preset these flags and start the loaders, whose callbacks
 * end in checkAllInited, which may call heartbeat. The heartbeat reposts itself through AppContext
 * and, once logged in with groups and relations settled, sends a HelloRequest and retries each
 * module whose in-fact flag is still false.
 */
package am.imsdk.model;

import am.imsdk.facade.MainPhotoCache;
import am.imsdk.c.request.HelloRequest;
import am.imsdk.action.UserExInfoAction;
import am.imsdk.action.ActionManager;
import am.imsdk.action.ActionBase;
import am.imsdk.relation.SyncRelationsTask;
import am.imsdk.team.TeamListTask;
import am.imsdk.action.CustomerServiceVersionAction;
import am.imsdk.action.LoginAction;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import app.context.AppContext;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * 登录用户自己
 * 状态变化通过DTNotificationCenter通知
 */
public final class IMPrivateMyself extends IMPrivateUserInfo
{
	private String mPassword = ""; // 密码
	/**
	 * Every team ID of this user, while mGroupIDsList holds the subset whose team type is Group;
	 * addTeamID, removeTeam and setTeamIDs keep the two in step.
	 */
	private ArrayList<Long> mAryTeamIDs = new ArrayList<Long>(); // 本用户的群组列表
	private ArrayList<Long> mGroupIDsList = new ArrayList<Long>(); // 本用户的群组列表
	/**
	 * Starts at None in every new instance and changes only through setLoginStatus, so each real
	 * change posts IMLoginStatusUpdated.
	 */
	private IMMyself.LoginStatus mLoginStatus = IMMyself.LoginStatus.None; // 在线状态
	private boolean mAutoLogin = true; // 是否自动登录

	/**
	 * Session flags: set true when the matching request ends, on success or failure, and cleared
	 * by onUserLoginInit. Their getters also require Logined, so they read false while offline.
	 */
	private boolean mCustomUserInfoInited; // 有服务器连接上去，能够联网，能够读取自己的自定义用户信息，即已初始化
	private boolean mGroupInfoInited; // 有服务器连接上去，能够联网，已获取我的群信息
	private boolean mRelationsInited; // 有服务器连接上去，能够联网，已获取我的关系表
	private boolean mAppInfoInited; // 有服务器连接上去，能够联网，已获取APP信息

	//以下字段表示已经完成过初始化，即成功请求过，收到过服务器返回，不代表当前处于联网状态
	private boolean mCustomUserInfoInitedInFact; // 已初始化
	/**
	 * Unlike the session flags, the in-fact flags are not passed to addIgnoreField;
	 * onUserLoginInit clears all of them except the customer-service one.
	 */
	private boolean mGroupInfoInitedInFact = false; // 已获取我的群信息
	private boolean mRelationsInitedInFact; // 已获取我的关系表
	private boolean mAppInfoInitedInFact; // 已完成过app信息初始化
	private boolean mMainPhotoInitedInFact; // 头像+昵称（暂定）
	private boolean mNicknameInitedInFact; // 头像+昵称（暂定）
	private boolean mCustomerServiceInitedInFact; // 客服

	/**
	 * Latches true in checkAllInited once all four session flags are true; it is in the ignore
	 * list.
	 */
	private boolean mAllInited; // 各模块是否都已初始化

	/**
	 * 单例模式
	 */
	private IMPrivateMyself()
	{
		mLevel = 2; // 这层以后才能读

		// Login status, the four session flags, mAllInited and the heartbeat runnable are
		// registered as ignored, separating per-connection state from the in-fact flags and lists.
		addIgnoreField("mLoginStatus");
		addIgnoreField("mCustomUserInfoInited");
		addIgnoreField("mGroupInfoInited");
		addIgnoreField("mRelationsInited");
		addIgnoreField("mAppInfoInited");
		addIgnoreField("mAllInited");
		addIgnoreField("mHeartbeatRunnable");
		
		addRenameField("mGroupIDsList", "mGroupIDsList");

		// Restores from disk only when a previous custom user ID maps to a positive UID; the UID
		// is kept before readFromFile so a changed value after reading gets logged.
		if ((null != IMMyself.getCustomUserID()) && (IMMyself.getCustomUserID().length() > 0))
		{
			// 有上一次登录记录，从硬盘中读取
			mUID = IMUsersMgr.getInstance().getUID(IMMyself.getCustomUserID());
			if (mUID > 0)
			{
				long uid = mUID;
				readFromFile();
				if (mUID != uid)
				{
					DTLog.e("mUID != uid");
				}
			}
		}

		// Starts this instance's self-reposting tick; any poster of the "heartbeat" notification
		// forces an extra tick, which also cancels and reposts the pending one.
		heartbeat();

		DTNotificationCenter.getInstance().addObserver("heartbeat", new Observer()
		{
			@Override
			public void update(Observable observable, Object arg)
			{
				heartbeat();
			}
		});
	}

	/**
	 * 设置自己的密码
	 * 
	 * @param password
	 *            密码
	 */
	public final void setPassword(String password)
	{
		mPassword = password;
	}

	/**
	 * 获取自己的密码
	 * 
	 * @return 获取自己的密码
	 */
	public final String getPassword()
	{
		if (null == mPassword)
		{
			mPassword = "";
		}

		return mPassword;
	}

	/**
	 * 设置是否自动登录
	 * 
	 * @param autologin
	 *            是否自动登录
	 */
	public final void setAutoLogin(boolean autologin)
	{
		mAutoLogin = autologin;
	}

	/**
	 * 获取是否自动登录
	 * 
	 * @return 获取是否自动登录
	 */
	public final boolean getAutoLogin()
	{
		return mAutoLogin;
	}

	public final boolean getCustomUserInfoInitedInFact()
	{
		return mCustomUserInfoInitedInFact;
	}

	/**
	 * 返回mCustomUserInfoInited，自定义信息是否已初始化过，为否则表示没有连接服务器或未成功获取
	 * @return 返回mCustomUserInfoInited
	 */
	public final boolean getCustomUserInfoInited()
	{
		//有服务器连接上去，能够联网
		if(mCustomUserInfoInited && (IMMyself.LoginStatus.Logined == IMPrivateMyself.getInstance().getLoginStatus()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final boolean getAppInfoInited()
	{
		//有服务器连接上去，能够联网
		if(mAppInfoInited && (IMMyself.LoginStatus.Logined == IMPrivateMyself.getInstance().getLoginStatus()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Also requires Logined, unlike the main photo and nickname getters, so it reads false while
	 * offline even after a saved success.
	 */
	public final boolean getAppInfoInitedInFact()
	{
		//有服务器连接上去，能够联网
		if(mAppInfoInitedInFact && (IMMyself.LoginStatus.Logined == IMPrivateMyself.getInstance().getLoginStatus()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final void setAppInfoInited(boolean appInfoInited)
	{
		mAppInfoInited = appInfoInited;
	}
	
	public final void setAppInfoInitedInFact(boolean appInfoInited)
	{
		mAppInfoInitedInFact = appInfoInited;
	}

	public final boolean getRelationsInited()
	{
		//有服务器连接上去，能够联网
		if(mRelationsInited && (IMMyself.LoginStatus.Logined == IMPrivateMyself.getInstance().getLoginStatus()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 设置mCustomUserInfoInited
	 * @param initialized 连接服务器并成功操作时，设置为true，否则为false
	 */
	public final void setCustomUserInfoInited(boolean initialized)
	{
		mCustomUserInfoInited = initialized;
	}

	/**
	 * 设置mCustomUserInfoInitedInFact 表示已经完成初始化，不一定是当前获取的，而是已经完成过初始化，获取的时间没记录
	 * @param initialized 是否已完成初始化
	 */
	public final void setCustomUserInfoInitedInFact(boolean initialized)
	{
		// Returns on an unchanged value, so CustomUserInfoInitialized is posted only on a
		// false-to-true change; nothing is saved here, unlike in the loader callback.
		if(mCustomUserInfoInitedInFact && initialized)
		{
			return;
		}
		if(!mCustomUserInfoInitedInFact && !initialized)
		{
			return;
		}
		//以下根据新值变化了
		
		mCustomUserInfoInitedInFact = initialized;
		
		if (mCustomUserInfoInitedInFact)
		{
			DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
		}
	}
	
	/**
	 * 设置mRelationsInited
	 * @param initialized 只在连接服务器时，用后台返回 初始化我的关系 图初始化 结果 修改
	 */
	public final void setRelationsInited(boolean initialized)
	{
		mRelationsInited = initialized;
	}
	
	public final void setRelationsInitedInFact(boolean initialized)
	{
		mRelationsInitedInFact = initialized;
	}

	/**
	 * 获取关系表是否已经成功初始化过（"RelationsInitialzed"已发出），且当前在线
	 * @return 关系表是否已经成功初始化过
	 */
	public final boolean getRelationsInitedInFact()
	{
		if(mRelationsInitedInFact && (IMMyself.LoginStatus.Logined == mLoginStatus))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 获取头像是否已经初始化过（"MainPhotoModuleInitialized"已发出）
	 * @return 头像是否已经初始化过
	 */
	public final boolean getMainPhotoInitedInFact()
	{
		return mMainPhotoInitedInFact;
	}

	/**
	 * 获取昵称是否已经初始化过（"NicknameModuleInitialized"已发出）
	 * @return 昵称是否已经初始化过
	 */
	public final boolean getNicknameInitedInFact()
	{
		return mNicknameInitedInFact;
	}
	
	public final void setCustomerServiceInitedInFact(boolean initialized)
	{
		mCustomerServiceInitedInFact = initialized;
	}
	
	public final boolean getCustomerServiceInitedInFact()
	{
		return mCustomerServiceInitedInFact;
	}

	/**
	 * 是否各字段初始化完成，可以开始与后台联系了。
	 * @return 是否各字段初始化完成，可以开始与后台联系了。
	 */
	public final boolean couldSendHeartbeat()
	{
		// Only groups and relations gate the heartbeat; custom user info and app info may still be
		// pending.
		if(mGroupInfoInited
				&& mRelationsInited
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 是否服务器支持获取的项目是否都已初始化
	 * @return 如果真，表示各项都成功了
	 */
	public final boolean getAllInited()
	{
		// Reads the four session flags directly, with no login check and without consulting
		// mAllInited.
		if(mCustomUserInfoInited
				&& mGroupInfoInited
				&& mRelationsInited
				&& mAppInfoInited)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 重新初始化各数据管理器
	 */
	public final void reinit()
	{
		DTLog.d("reinit");
		// Without a custom user ID nothing is reset. Otherwise every data manager is replaced, and
		// the ActionManager takes the UID of the new singleton.
		if (0 == IMMyself.getCustomUserID().length())
		{
			return;
		}
		IMPrivateMyself.newInstance();
		LoginAction.resetInstance();
		IMPrivateAroundUsers.newInstance();
		IMPrivateFriendsMgr.newInstance();
		IMPrivateBlacklistMgr.newInstance();
		IMUserMsgsMgr.newInstance();
		IMPrivateRecentContacts.newInstance();
		IMPrivateRecentGroups.newInstance();
		IMTeamMsgsMgr.newInstance();
		IMUserMsgHistoriesMgr.newInstance();
		IMTeamMsgHistoriesMgr.newInstance();
		// getInstance now returns the instance created by newInstance above, not this one; its UID
		// came from IMUsersMgr in its constructor.
		ActionManager.getInstance().setUid(IMPrivateMyself.getInstance().getUID());
	}

	/**
	 * 初始化自己的自定义用户信息
	 */
	private void initCustomUserInfo()
	{
		// A success already recorded is not fetched again; checkInitAllInFact calls this only when
		// the flag is false.
		if (mCustomUserInfoInitedInFact)
		{
			DTLog.e("mCustomUserInfoInitedInFact=true");
			return;
		}

		//连接上服务器，获取自己的服务器自定义信息
		UserExInfoAction act = new UserExInfoAction();
		act.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				// Failure still settles the session flag so checkAllInited and the heartbeat gate
				// are not held up; the in-fact flag stays false, so a later heartbeat tick
				// requests it again.
				mCustomUserInfoInited = true;
				checkAllInited();
			}
		};

		act.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				mCustomUserInfoInited = true;
				// Saving and the CustomUserInfoInitialized notification happen only on the first
				// success.
				if (!mCustomUserInfoInitedInFact)
				{
					mCustomUserInfoInitedInFact = true;
					saveFile();
					
					DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
				}
				checkAllInited();
			}
		};

		act.userId = getCustomUserID();
		act.start();
	}

	/**
	 * 初始化自己的群
	 */
	private void initGroup()
	{
		if (mGroupInfoInitedInFact)
		{
			DTLog.e("mGroupInfoInitedInFact=true");
			return;
		}

		TeamListTask act = new TeamListTask();
		act.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				// As with custom user info, failure settles the session flag and leaves the
				// in-fact flag for a heartbeat retry.
				mGroupInfoInited = true;
				checkAllInited();
				
				DTLog.e("IMActionTeamInit onActionFailed error="+error);
			}
		};

		act.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				mGroupInfoInited = true;
				DTLog.e("IMActionTeamInit onActionDoneEnd mGroupInfoInitedInFact="+mGroupInfoInitedInFact);
				// GroupInitialized is posted only on the first success; the log line compares the
				// public group list size with mGroupIDsList.
				if (!mGroupInfoInitedInFact)
				{
					mGroupInfoInitedInFact = true;
					saveFile();
					DTNotificationCenter.getInstance().postNotification("GroupInitialized");
					DTLog.d("IMActionTeamInit onActionDoneEnd getMyGroupsList.size()="+IMMyselfGroup.getMyGroupsList().size()+" mGroupIDsList="+mGroupIDsList.size());
				}
				checkAllInited();
			}
		};

		act.start();
	}

	/**
	 * 获取我的关系图，并初始化关系图
	 */
	private void initRelations()
	{
		if (mRelationsInitedInFact)
		{
			DTLog.e("mRelationsInitedInFact=true");
			return;
		}

		SyncRelationsTask task = new SyncRelationsTask();
		task.failedListener = new ActionBase.FailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				// Failure settles the session flag only; a later heartbeat tick retries through
				// checkInitAllInFact.
				mRelationsInited = true;
				checkAllInited();
			}
		};

		task.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				mRelationsInited = true;
				if (!mRelationsInitedInFact)
				{
					mRelationsInitedInFact = true;
					saveFile();
					DTNotificationCenter.getInstance().postNotification("RelationsInitialzed");
				}
				checkAllInited();
			}
		};

		task.start();
	}
	
	/**
	 * 当用户登录时，初始化各数据结构
	 */
	public final void onUserLoginInit()
	{
		//初始化状态
		mCustomUserInfoInited = false;
		// Clearing all session flags keeps the heartbeat gated until both the group and relation
		// requests have answered.
		mGroupInfoInited = false;
		mRelationsInited = false;
		mAppInfoInited = false;
		//已经初始化的标志归0
		mCustomUserInfoInitedInFact = false;
		mGroupInfoInitedInFact = false;
		mRelationsInitedInFact = false;
		mAppInfoInitedInFact = false;
		mMainPhotoInitedInFact = false;
		mNicknameInitedInFact = false;
		// The cleared in-fact flags are saved before any request starts, so no module stays marked
		// done from an earlier session; mCustomerServiceInitedInFact is left as it was.
		saveFile();
		
		// The four loaders start in this order and their callbacks may arrive in any order, each
		// ending in checkAllInited; initMainPhoto is not among them and runs from
		// checkInitAllInFact on a later heartbeat tick.
		initCustomUserInfo();
		initGroup();
		initRelations();
		initAppInfo();
	}
	
	/**
	 * 在用户注册成功时，按原来初始化的结果进行填充
	 */
	public final void onUserRegisterInit()
	{
		//先保存为已经初始化过
		//初始化状态
        mCustomUserInfoInited = true;
        // All four session flags are set true, so checkAllInited below latches mAllInited and the
        // heartbeat gate opens at once.
        mGroupInfoInited = true;
        mRelationsInited = true;
        mAppInfoInited = true;
        
		//已经初始化的标志
        mCustomUserInfoInitedInFact = true;
        // Groups and app info stay not-in-fact, so the next heartbeat's checkInitAllInFact fetches
        // them and GroupInitialized is posted then.
        mGroupInfoInitedInFact = false; //以后才提示群被初始化
        mRelationsInitedInFact = true;
        mAppInfoInitedInFact = false;
        mMainPhotoInitedInFact = true;
        mNicknameInitedInFact = true;
        saveFile();
		checkAllInited();
	}

	/**
	 * 当机器从存储中登录，认为初始化已经完成，但后台不认为所有字段完成，需要试探
	 */
	public final void onMachineLoginInit()
	{
		// Session flags are forced true so the heartbeat gate opens; checkInitAllInFact then
		// requests only the modules whose in-fact flag is false. Because mCustomUserInfoInited is
		// true, initMainPhoto is not held back by it.
		mCustomUserInfoInited = true;
		mGroupInfoInited = true;
		mRelationsInited = true;
		mAppInfoInited = true;
		checkInitAllInFact();
		checkAllInited();
	}
	
	/*
	 * 自己检查是否所有内容都完成了？
	 */
	private void checkInitAllInFact()
	{
		if(!mCustomUserInfoInitedInFact)
		{
			initCustomUserInfo();
		}
		//先遍历是否有群没初始化完成?
		for(int i=mGroupIDsList.size()-1;i>=0;--i)
		{
			long groupId = mGroupIDsList.get(i);
			if(!IMDataJudge.isMyGroupLegal(groupId))
			{
				mGroupInfoInitedInFact = false;
				break;
			}
		}
		if(!mGroupInfoInitedInFact)
		{
			initGroup();
		}
		if(!mRelationsInitedInFact)
		{
			initRelations();
		}
		if(!mAppInfoInitedInFact)
		{
			initAppInfo();
		}
		// Requested when either flag is false, but initMainPhoto returns at once when
		// mMainPhotoInitedInFact is true, so a false nickname flag alone starts no request.
		if(!mMainPhotoInitedInFact || !mNicknameInitedInFact)
		{
			initMainPhoto();
		}
	}
	
	//mainphoto+nickname存在一起，就一起初始化
	private void initMainPhoto()
	{
		if (mMainPhotoInitedInFact)
		{
			DTLog.e("mMainPhotoInitedInFact=true");
			return;
		}
		// Waits until the custom user info request has settled and the user is logged in;
		// otherwise it returns and the next heartbeat tick tries again.
		if(!mCustomUserInfoInited)
		{
			return;
		}
		if (!isLogined())
		{
			DTLog.e("!isLogined()");
			return;
		}
		// An empty photo file ID marks both photo and nickname as done and posts both
		// notifications at once; the download below still starts.
		if(IMPrivateMyself.getInstance().getMainPhotoFileID().length() == 0)
		{
			if (mMainPhotoInitedInFact)
			{
				return;
			}
			mMainPhotoInitedInFact = true;
			mNicknameInitedInFact = true;
			IMPrivateMyself.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
			
			DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");
		}
		// On success the same first-time marking, save and two notifications happen; failure and
		// progress do nothing, so the flags stay false and the next heartbeat tick retries.
		MainPhotoCache.downloadMainPhoto(IMPrivateMyself.getInstance().getCustomUserID(), 20L, new IMSDKMainPhoto.OnBitmapRequestProgressListener()
		{
			@Override
			public void onSuccess(Bitmap bitmap,byte[] buffer)
			{
				if (mMainPhotoInitedInFact)
				{
					return;
				}
				mMainPhotoInitedInFact = true;
				mNicknameInitedInFact = true;
				IMPrivateMyself.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
				
				DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");
			}

			@Override
			public void onFailure(String error) {
			}

			@Override
			public void onProgress(double value) {
			}
		});
	}
	
	private void initAppInfo()
	{
		if(mAppInfoInitedInFact)
		{
			DTLog.e("mAppInfoInitedInFact=true");
			return;
		}
		
		// With no app key nothing is requested and mAppInfoInited stays false, so getAllInited
		// cannot become true; the heartbeat gate does not depend on it.
		if(IMMyself.getAppKey().length() == 0)
		{
			DTLog.e("IMMyself.getAppKey().length() == 0");
			return;
		}
		
		CustomerServiceVersionAction act = new CustomerServiceVersionAction();
		// Failure settles the session flag only, leaving the in-fact flag for a retry.
		act.failedEndListener = new ActionBase.FailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				mAppInfoInited = true;
				checkAllInited();
			}
		};
		
		act.doneEndListener = new ActionBase.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
    			// Unlike the other loaders, the in-fact flag is set and the file saved on every
    			// success, and CustomerServiceInited is posted each time.
    			mAppInfoInited = true;
    			mAppInfoInitedInFact = true;
    			IMPrivateMyself.getInstance().saveFile();
    			checkAllInited();

    			DTNotificationCenter.getInstance().postNotification("CustomerServiceInited");
			}
		};

		act.start();
	}
	
	/**
	 * 检查各项是否都已成功？
	 */
	public final void checkAllInited()
	{
		// mAllInited latches once, so this saveFile runs only on the first call that finds all
		// four session flags true.
		if (!mAllInited && mCustomUserInfoInited && mGroupInfoInited && mRelationsInited && mAppInfoInited)
		{
			mAllInited = true;
			saveFile();
		}
		
		// Calling heartbeat here also cancels and reposts the pending tick, so each loader
		// completion that passes the gate restarts the timer.
		if (couldSendHeartbeat())
		{
			heartbeat();
		}
	}

	/**
	 * 是否群信息已初始化过，没有则经过了initGroup（尝试过）
	 * @return 是否群信息已初始化过
	 */
	public final boolean getGroupInfoInited()
	{
		if(mGroupInfoInited && (IMMyself.LoginStatus.Logined == mLoginStatus))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 获取groups是否已经初始化过
	 * @return groups是否已经初始化过
	 */
	public final boolean getGroupInfoInitedInFact()
	{
		if(mGroupInfoInitedInFact && (IMMyself.LoginStatus.Logined == mLoginStatus))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 设置groups是否已经初始化过
	 * @param initialized groups是否已经初始化过
	 */
	public final void setGroupInfoInited(boolean initialized)
	{
		mGroupInfoInited = initialized;
	}

	/**
	 * 设置mGroupInfoInitedInFact是否已经初始化过
	 * @param initialized mGroupInfoInitedInFact是否已经初始化过
	 */
	public final void setGroupInfoInitedInFact(boolean initialized)
	{
		mGroupInfoInitedInFact = initialized;
	}

	/**
	 * 设置自己的头像文件ID
	 * @param mainPhotoFileID 文件id
	 */
	public final void setMainPhotoFileID(String mainPhotoFileID)
	{
		// Null becomes ""; an unchanged ID returns before the JSON is touched.
		if (null == mainPhotoFileID)
		{
			mainPhotoFileID = "";
		}
		if (mainPhotoFileID.equals(getMainPhotoFileID()))
		{
			return;
		}

		mMainPhotoFileID = mainPhotoFileID;
		try
		{
			// The base info JSON keeps the file ID under "p" and mBaseInfo is regenerated from it;
			// if put throws, mMainPhotoFileID is already updated but mBaseInfo keeps its old text.
			mBaseInfoJsonObject.put("p", mMainPhotoFileID);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("mBaseInfoJsonObject.put error! mMainPhotoFileID=" + mMainPhotoFileID + " mBaseInfoJsonObject=" + mBaseInfoJsonObject);
			return;
		}
		mBaseInfo = mBaseInfoJsonObject.toString();
	}
	
	
	/**
	 * 设置在线状态
	 * 
	 * @param status
	 *            在线状态
	 */
	public final void setLoginStatus(IMMyself.LoginStatus status)
	{
		// Same-status calls are ignored, so listeners see only real changes; the notification
		// carries the previous status, while getLoginStatus already returns the new one.
		if (mLoginStatus == status)
		{
			return;
		}

		IMMyself.LoginStatus lastStatus = mLoginStatus;
		mLoginStatus = status;
		DTNotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", lastStatus);
		DTLog.d("newLoginStatus:"+mLoginStatus);
	}

	/**
	 * 获取在线状态
	 * 
	 * @return 状态
	 */
	public final IMMyself.LoginStatus getLoginStatus()
	{
		return mLoginStatus;
	}

	/**
	 * 是否登录成功
	 * @return 是否登录成功
	 */
	public final boolean isLogined()
	{
		if (IMMyself.LoginStatus.Logined == mLoginStatus)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Kept in a field so removeCallbacks cancels exactly this instance's pending tick, both in
	 * heartbeat and in newInstance.
	 */
	private Runnable mHeartbeatRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        	heartbeat();
        }
    };

	/**
	 * 保持心跳
	 */
	private void heartbeat()
	{
		DTLog.d("heartbeat");
		// Nothing is sent unless logged in and both group and relation loading have finished,
		// whether they succeeded or failed; the tick is still rescheduled in every case. An
		// instance that newInstance replaced sends nothing: its retries would fail at once, as the
		// current singleton is not logged in, and call this again without end.
		if(IMMyself.LoginStatus.Logined == mLoginStatus && this == sSingleton)
		{
			// this is the singleton at this point, so the gate reads this instance's group and
			// relation session flags.
			if(IMPrivateMyself.getInstance().couldSendHeartbeat())
			{
				HelloRequest hello = new HelloRequest();
				hello.checkTimeout();
				
				// Each passing tick requests every module whose in-fact flag is still false,
				// including the main photo.
				checkInitAllInFact();
			}
		}

		// 重新安排下一次心跳
		AppContext.removeCallbacks(mHeartbeatRunnable);
		AppContext.postDelayed(80L, mHeartbeatRunnable);
	}

	/**
	 * 移除一个本用户的群组ID
	 * 
	 * @param teamID
	 *            群组ID
	 */
	public final boolean removeTeam(long teamID)
	{
		// An ID missing from the team list returns false but is still dropped from the group list
		// if present there; with group list [5] and team list [], removeTeam(5) empties the group
		// list and returns false.
		if (!mAryTeamIDs.contains(teamID))
		{
			if (mGroupIDsList.contains(teamID))
			{
				// Long.valueOf makes remove(Object) run; a plain long would widen to neither and
				// remove(int) would treat it as an index.
				mGroupIDsList.remove(Long.valueOf(teamID));
				DTLog.e("mGroupIDsList.contains(teamID), teamID=" + teamID);
			}
			return false;
		}

		mAryTeamIDs.remove(Long.valueOf(teamID));
		mGroupIDsList.remove(Long.valueOf(teamID));

		return true;
	}

	/**
	 * 获取群组ID列表
	 * @return 链表
	 */
	public final ArrayList getTeamIDList()
	{
		// Returns the live list, not a copy; changes made by callers change this user's state.
		return mAryTeamIDs;
	}

	/**
	 * 获取群ID列表
	 * @return 链表
	 */
	public final ArrayList getGroupIDList()
	{
		return mGroupIDsList;
	}
	
	/**
	 * 添加群组ID。注意，只能保存有权限查看的群，即我所在的群，不能用来保存客服的群或其他类型的群
	 * 
	 * @param teamID
	 *            群组ID
	 */
	public final void addTeamID(long teamID)
	{
		// Duplicate team IDs are rejected before anything is added.
		if (mAryTeamIDs.contains(teamID))
		{
			DTLog.e("addTeamID mAryTeamIDs.contains");
			return;
		}

		mAryTeamIDs.add(Long.valueOf(teamID));


		// The team's type decides group membership: non-Group teams stay only in the team list and
		// are logged.
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		if(teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group)
		{
			if(mGroupIDsList.contains(teamID))
			{
				return;
			}
			mGroupIDsList.add(teamID);
		}
		else
		{
			DTLog.e("addTeamID teamInfo.mTeamType != TeamType.Group , teamID="+teamID+" teamInfo.mTeamType="+teamInfo.mTeamType.getValue()+" TeamType.Group="+IMPrivateTeamInfo.TeamType.Group.getValue());
		}
	}
	
	public final void checkIfIPAddressChanged()
	{
	}

	/**
	 * 设置群组列表
	 * @param aryTeamIDs 群组列表
	 */
	public final void setTeamIDs(ArrayList aryTeamIDs)
	{
		// Contents are replaced in place, so lists already handed out by the getters see the new
		// IDs; duplicates in the input stay in the team list.
		mAryTeamIDs.clear();
		mAryTeamIDs.addAll(aryTeamIDs);

		mGroupIDsList.clear();
		long teamID;
		
		// The group list is rebuilt from the team list; a duplicate group ID is skipped.
		for(Iterator iter = mAryTeamIDs.iterator();iter.hasNext();)
		{
			// Elements are cast to Long, so the raw input list must hold Long values.
			teamID = (Long)iter.next();

			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			if(teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group)
			{
				if(mGroupIDsList.contains(teamID))
				{
					continue;
				}
				mGroupIDsList.add(teamID);
			}
		}
	}


	/**
	 * volatile lets the unlocked null check in getInstance see a fully built instance.
	 */
	private static volatile IMPrivateMyself sSingleton;

	public static IMPrivateMyself getInstance()
	{
		// Double-checked locking: the lock is taken only while the singleton is still null, and a
		// second check inside stops two threads from both constructing it.
		if (null == sSingleton)
		{
			synchronized (IMPrivateMyself.class)
			{
				if (null == sSingleton)
				{
					sSingleton = new IMPrivateMyself();
				}
			}
		}
		if (null == sSingleton)
		{
			DTLog.e("sSingleton == null");
		}
		return sSingleton;
	}

	public static void newInstance()
	{
		synchronized (IMPrivateMyself.class)
		{
			// Replaces the singleton unconditionally, so callers holding the old instance keep a
			// stale object; its heartbeat loop and "heartbeat" observer end here, and the new
			// instance starts its own.
			if (null != sSingleton)
			{
				AppContext.removeCallbacks(sSingleton.mHeartbeatRunnable);
				DTNotificationCenter.getInstance().removeObservers("heartbeat");
			}
			sSingleton = new IMPrivateMyself();
		}
	}
}
