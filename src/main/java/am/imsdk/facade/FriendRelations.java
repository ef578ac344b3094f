/*
 * Exposes static friend and blacklist operations over the relations model, and relays relation
 * events from DTNotificationCenter to up to five app-supplied listeners held in static fields. A
 * static initializer registers one observer per notification name when the class is first
 * initialized. Each observer forwards its payload to the relations listener and then notifies the
 * data-changed listeners, the list-specific one before the combined one. Request methods share a
 * guard chain (relations initialized, logged in, argument checks); a failing guard records its
 * reason in the shared lastError and posts onFailure through the main handler, otherwise the
 * method configures and starts an action, task or command whose callbacks report to the caller's
 * listener. Each request method returns the call's start time in whole seconds on every path.
 */
package am.imsdk.facade;

import am.imsdk.command2.AddFriendOrBlacklistCmd;
import am.imsdk.command2.DelFriendOrBlacklistCmd;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.action.ActionBase;
import am.imsdk.relation.BlacklistTask;
import am.imsdk.relation.AddFriendTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import am.a.a.socket.Packet;
import app.context.AppContext;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.relations.IMMyselfRelations;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * All members are static, so every caller shares the same listeners and the same lastError.
 */
public final class FriendRelations {
	
	/**
	 * Receives server-pushed relation events: requests, agreements, rejections, new friendships
	 * and initialization. Only one listener is held; each setter call replaces the previous one,
	 * and null turns delivery off because every use checks for null first.
	 */
	private static IMMyselfRelations.OnRelationsEventListener relationsEventListener;
	/**
	 * Notified only from the RelationsInitialzed observer, right after relationsEventListener.
	 */
	private static IMMyself.OnInitializedListener initializedListener;
	/**
	 * Combined listener, fired after the friends- or blacklist-specific listener whenever either
	 * list is reported changed, and also on initialization.
	 */
	private static IMSDK.OnDataChangedListener dataChangedListener;
	/**
	 * Fired on initialization, on BuildFriendshipWithUser, on FriendsListUpdated and after
	 * removeFriend succeeds.
	 */
	private static IMSDK.OnDataChangedListener friendsDataChangedListener;
	/**
	 * Fired on initialization, on BlacklistUpdated and after addToBlacklist or removeFromBlacklist
	 * succeeds.
	 */
	private static IMSDK.OnDataChangedListener blacklistDataChangedListener;
	/**
	 * Last failure reason written by any method here, shared across all calls and overwritten by
	 * each failing guard. No success path clears it, so it can still hold the reason from an
	 * earlier failure.
	 */
	private static String lastError;
	
	static {
		// The static block runs once, when the class is first initialized, so these observers are
		// registered only from the first use of FriendRelations onward. Initialization fans out to
		// all five listeners in a fixed order: events, initialized, friends, blacklist, combined.
		DTNotificationCenter.getInstance().addObserver("RelationsInitialzed", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (relationsEventListener != null) {
					relationsEventListener.onInitialized();
				}
				
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
				
				if (friendsDataChangedListener != null) {
					friendsDataChangedListener.onDataChanged();
				}
				
				if (blacklistDataChangedListener != null) {
					blacklistDataChangedListener.onDataChanged();
				}
				
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("ReceiveFriendRequest", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				// Each event observer checks the payload type first. A payload that is not an
				// IMUserMsg is logged and dropped without touching any listener.
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				if (relationsEventListener != null) {
					IMUserMsg userMsg = (IMUserMsg)data;
					// Request events pass the sender's ID, the message content and the server send
					// time.
					relationsEventListener.onReceiveFriendRequest(userMsg.mFromCustomUserID, userMsg.mContent, userMsg.mServerSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("ReceiveAgreeToFriendRequest", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				if (relationsEventListener != null) {
					IMUserMsg userMsg = (IMUserMsg)data;
					// The agreement event carries no content, only the sender ID and the server
					// time.
					relationsEventListener.onReceiveAgreeToFriendRequest(userMsg.mFromCustomUserID, userMsg.mServerSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("ReceiveRejectToFriendRequest", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				if (relationsEventListener != null) {
					IMUserMsg userMsg = (IMUserMsg)data;
					// Unlike the agree event, the rejection forwards mContent as well.
					relationsEventListener.onReceiveRejectToFriendRequest(userMsg.mFromCustomUserID, userMsg.mContent, userMsg.mServerSendTime);
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("BuildFriendshipWithUser", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (!(data instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				// The friend ID is inserted whether or not relationsEventListener is set, so
				// the local friends list gains the user before the data-changed listeners
				// below fire.
				IMUserMsg userMsg = (IMUserMsg)data;
				IMPrivateFriendsMgr.getInstance().insert(userMsg.getOppositeCustomUserID());
				
				if (relationsEventListener != null) {
					// Passes getOppositeCustomUserID(), the same ID just inserted, rather than
					// mFromCustomUserID.
					relationsEventListener.onBuildFriendshipWithUser(userMsg.getOppositeCustomUserID(), userMsg.mServerSendTime);
				}
				
				if (friendsDataChangedListener != null) {
					friendsDataChangedListener.onDataChanged();
				}
				
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("FriendsListUpdated", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				// Reports a list change only. No relations event fires; the friends-specific
				// listener goes first, then the combined one.
				if (friendsDataChangedListener != null) {
					friendsDataChangedListener.onDataChanged();
				}
				
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("BlacklistUpdated", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				// Mirrors FriendsListUpdated for the blacklist: the blacklist-specific listener
				// first, then the combined one.
				if (blacklistDataChangedListener != null) {
					blacklistDataChangedListener.onDataChanged();
				}
				
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		
		// Starts empty, so getLastError returns a non-null string before any failure has happened.
		lastError = "";
	}
	
	/**
	 * 设置关系模块接收服务器推送事件的接口。<br/>
	 * @param listener 接口实例
	 */
	public static void setRelationsEventListener(final IMMyselfRelations.OnRelationsEventListener listener) {
		// Replaces any earlier listener. Passing null stops delivery.
		relationsEventListener = listener;
	}
	
	/**
	 * 关系模块初始化完成的接口。<br/>
	 * @param listener 接口实例
	 */
	public static void setInitializedListener(final IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}
	
	/**
	 * 关系模块朋友列表和黑名单更新的接口
	 * @param listener 接口实例
	 */
	public static void setDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		// Fires in addition to, and after, the friends- or blacklist-specific listener. Setting
		// one does not replace the other.
		dataChangedListener = listener;
	}
	
	/**
	 * 朋友列表更新的接口。<br/>
	 * @param listener 接口实例
	 */
	public static void setFriendsDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		friendsDataChangedListener = listener;
	}
	
	/**
	 * 黑名单更新的接口。<br/>
	 * @param listener 接口实例
	 */
	public static void setBlacklistDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		blacklistDataChangedListener = listener;
	}
	
	/**
	 * 关系模块是否初始化完成<br/>
	 * @return true 关系模块已经初始化<br/>
	 * 		   false 关系模块没有初始化
	 */
	public static boolean isRelationsInited() {
		// Reads getRelationsInitedInFact(), whereas every guard in this class reads
		// getRelationsInited(). These are two different getters, so this result need not match
		// what the guards see.
		return IMPrivateMyself.getInstance().getRelationsInitedInFact();
	}
	
	/**
	 * 获取朋友列表
	 */
	public static ArrayList getFriendsList() {
		// Returns the list object that IMPrivateFriendsMgr hands back; it is not wrapped here.
		return IMPrivateFriendsMgr.getInstance().getCustomUserIDsList();
	}
	
	private static String getFriendIdAt(int position) {
		ArrayList idList = IMPrivateFriendsMgr.getInstance().getCustomUserIDsList();
		
		// Bounds check. For a list of 3 IDs, positions 0 to 2 return an ID, while -1 or 3 return
		// an empty string instead of throwing.
		if (position >= 0 && position < idList.size()) {
			return (String)idList.get(position);
		}
		
		return "";
	}
	
	/**
	 * 获取黑名单列表
	 */
	public static ArrayList getBlacklist() {
		return IMPrivateBlacklistMgr.getInstance().getCustomUserIDsList();
	}
	
	private static String getBlacklistIdAt(int position) {
		ArrayList idList = IMPrivateBlacklistMgr.getInstance().getCustomUserIDsList();
		
		// Same bounds rule as getFriendIdAt, applied to the blacklist.
		if (position >= 0 && position < idList.size()) {
			return (String)idList.get(position);
		}
		
		return "";
	}
	
	/**
	 * 判断某人是否在自己的自己的朋友列表里。
	 * @param customUserID 想要判断的人的ID
	 */
	public static boolean isFriend(String customUserID) {
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			// Both guard failures return false and write lastError, so false alone does not tell
			// "not a friend" apart from "module not ready" or "illegal ID". Only the guard paths
			// update lastError.
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			return false;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		// Answered by IMPrivateFriendsMgr.contains; no action or command is started here.
		return IMPrivateFriendsMgr.getInstance().contains(customUserID);
	}
	
	/**
	 * 判断某人是否在自己的自己的黑名单里。
	 * @param customUserID 想要判断的人的ID
	 */
	public static boolean isBlacklisted(String customUserID) {
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			return false;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		// Answered by IMPrivateBlacklistMgr.contains, after the same two guards as isFriend.
		return IMPrivateBlacklistMgr.getInstance().contains(customUserID);
	}
	
	/**
	 * 发送好友申请的操作
	 * 
	 * @param content 好友申请的理由
	 * @param toCustomUserID 指定请求好友的用户，一般为非好友用户的ID
	 * @param timeoutseconds 超时时长
	 */
	public static long sendFriendRequest(String content, String toCustomUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		// Taken before any guard so every return path, failing or not, yields the same value.
		// Integer division drops the milliseconds: 12,345 ms gives 12.
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";

			if (listener != null) {
				// The failure is posted rather than called directly, so onFailure runs after this
				// method has returned. The runnable reads lastError when it runs instead of
				// capturing it, so it reports whatever the shared field holds at that moment.
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}

		// 判断自己是否已经登录IMSDK平台
		if (!IMPrivateMyself.getInstance().isLogined()) {
			lastError = "Counldn't send FriendRequest Before Login.";

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}
		
		if (content == null) {
			// A null reason becomes an empty string before the legality check, and the message
			// then carries that value.
			content = "";
		}

		// 校验content
		if (!IMParamJudge.isFriendRequestTextLegal(content)) {
			lastError = IMParamJudge.getLastError();

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}

		// 校验customUserID
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			lastError = IMParamJudge.getLastError();

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}

		// Placed after the legality check, so the self comparison runs only on an ID that passed
		// it.
		if ( toCustomUserID.equals(IMMyself.getCustomUserID()) ) {
			lastError = "Couldn't Send FriendRequest To Yourself.";

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}

		// isFriend repeats the initialization and legality checks, and both have already passed at
		// this point. A false here therefore means only that the ID is not in the friends list.
		if (isFriend(toCustomUserID)) {
			lastError = "The User Is Already In Your FriendsList.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						@Override
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			
			return outputUnixTime;
		}
		
		// The request travels as a user message of type IMSDKFriendRequest sent by
		// FileMsgSendAction. From here on, the outcome reaches the caller only through the
		// action's callbacks, not through lastError.
		FileMsgSendAction action = new FileMsgSendAction();
		
		// This path uses failedListener, while agreeToFriendRequest's task uses failedEndListener.
		// If the caller's listener is null, both outcomes are dropped.
		action.failedListener = new ActionBase.FailedListener() {
			@Override
			public final void onActionFailed(String errorString) {
				if (listener == null) {
					return;
				}
				
				listener.onFailure(errorString);
			}
		};
		
		action.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				if (listener == null) {
					return;
				}
				
				listener.onSuccess();
			}
		};
		
		IMUserMsg userMsg = new IMUserMsg();
		userMsg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKFriendRequest;
		userMsg.mToCustomUserID = toCustomUserID;
		userMsg.mContent = content;
		userMsg.mFromCustomUserID = IMMyself.getCustomUserID();
		// Set to the returned value, so the caller's return matches the message's mClientSendTime.
		userMsg.mClientSendTime = outputUnixTime;
		
		action.userMsg = userMsg;
		action.timeoutSeconds = timeoutseconds;
		
		// All listeners and fields are assigned before start(), so nothing on the action is
		// changed here after it begins.
		action.start();
		
		return outputUnixTime;
	}
	
	/**
	 * 同意好友申请 的操作
	 * 
	 * @param customUserID 申请好友者的ID
	 */
	public static long agreeToFriendRequest(String customUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		// No content is taken here, and there is no already-friend check. AddFriendTask receives
		// the ID, the timeout and the start time.
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined()) {
			// This login message is shared with rejectFriendRequest, addToBlacklist and
			// removeFromBlacklist. Code comparing lastError text should expect the same string
			// from all four.
			lastError = "Counldn't send FriendRequest Before Login.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = IMParamJudge.getLastError();
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}

		// The self check follows the legality check, as in sendFriendRequest.
		if( customUserID.equals(IMMyself.getCustomUserID()) ) {
			lastError = "Couldn't Send AgreeToFriendRequest To Yourself.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}

		AddFriendTask task = new AddFriendTask();
		
		// Failure is reported through failedEndListener here. Neither callback calls the
		// data-changed listeners directly.
		task.failedEndListener = new ActionBase.FailedEndListener() {
			@Override
			public final void onActionFailedEnd(String errorString) {
				if (listener == null) {
					return;
				}
				
				listener.onFailure(errorString);
			}
		};
		
		task.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				if (listener == null) {
					return;
				}
				
				listener.onSuccess();
			}
		};
		
		task.customUserID = customUserID;
		task.timeoutSeconds = timeoutseconds;
		task.startTime = outputUnixTime;

		// Started only after the ID, the timeout and the start time are assigned.
		task.start();
		
		return outputUnixTime;
	}
	
	/**
	 * 拒绝接受某人好友申请的操作
	 * 
	 * @param content 拒绝原因
	 * @param fromCustomUserID 被拒绝者的ID
	 * @param timeoutseconds 超时时长
	 */
	public static long rejectFriendRequest(String content, String fromCustomUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined()) {
			lastError = "Counldn't send FriendRequest Before Login.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}

		// A null reason becomes an empty string, then is validated by isRejectReasonLegal rather
		// than by the friend-request text rule.
		if (content == null) {
			content = "";
		}
		
		// 校验content
		if (!IMParamJudge.isRejectReasonLegal(content)) {
			lastError = IMParamJudge.getLastError();

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}
		
		// 校验fromCustomUserID
		if(!IMParamJudge.isCustomUserIDLegal(fromCustomUserID)) {
			lastError = IMParamJudge.getLastError();

			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							@Override
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}

			return outputUnixTime;
		}
		
		// The self check runs after the legality check, so equals is called only on an ID that
		// passed it.
		if( fromCustomUserID.equals(IMMyself.getCustomUserID()) ) {
			lastError = "Couldn't Send RejectToFriendRequest To Yourself.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		// Like sendFriendRequest, the rejection is sent as a user message through
		// FileMsgSendAction, with the same two callbacks.
		FileMsgSendAction action = new FileMsgSendAction();
		
		action.failedListener = new ActionBase.FailedListener() {
			@Override
			public final void onActionFailed(String errorString) {
				if (listener == null) {
					return;
				}
				
				listener.onFailure(errorString);
			}
		};
		
		action.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				if (listener == null) {
					return;
				}
				
				listener.onSuccess();
			}
		};
		
		IMUserMsg userMsg = new IMUserMsg();
		userMsg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKRejectToFriendRequest;
		// The rejection is addressed back to the requester: fromCustomUserID becomes the recipient
		// and this user becomes the sender.
		userMsg.mToCustomUserID = fromCustomUserID;
		userMsg.mContent = content;
		userMsg.mFromCustomUserID = IMMyself.getCustomUserID();
		userMsg.mClientSendTime = outputUnixTime;
		
		action.userMsg = userMsg;
		action.timeoutSeconds = timeoutseconds;
		
		action.start();
		
		return outputUnixTime;
	}
	
	/**
	 * 删除某人 自己的好友列表的操作。<br/>
	 * 只能删除好友列表，不能删除黑名单。
	 * 
	 * @param removeCustomUserID 要删除的人的ID
	 * @param timeoutseconds 超时时长
	 */
	public static long removeFriend(String removeCustomUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined()) {
			// Unlike the other methods, the login failure here has its own removal-specific text.
			lastError = "Counldn't Remove User From FriendsList Before Login.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(removeCustomUserID)) {
			lastError = IMParamJudge.getLastError();
			
			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}
			return outputUnixTime;
		}
		
		// The guards inside isFriend have already passed, so false here means the ID is not in the
		// local friends list.
		if (!isFriend(removeCustomUserID)) {
			lastError = "No In FriendsList.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		DelFriendOrBlacklistCmd cmd = new DelFriendOrBlacklistCmd();
		// The command is keyed by the UID that IMUsersMgr maps from the custom ID, not by the
		// custom ID itself.
		cmd.uid = IMUsersMgr.getInstance().getUID(removeCustomUserID);
		// Receive errors report the server's JSON as text, or "Error Code: N" when there is none.
		// For example, RecvError with null content and code 5 gives "Error Code: 5". Any other
		// error type becomes "Network Error.".
		cmd.failureListener = new Packet.FailureListener() {
			@Override
			public final void onCommonFailed(Packet.SendError errorType, long errorCode, JSONObject rcvContent) {
				if (listener == null) {
					return;
				}
				
				if (errorType == Packet.SendError.RecvError) {
					listener.onFailure(rcvContent == null ? "Error Code: " + errorCode : rcvContent.toString());
				} else {
					listener.onFailure("Network Error.");
				}
			}
		};
		// On success the caller is told first, then the friends listener, then the combined one.
		// This callback does not edit IMPrivateFriendsMgr itself.
		cmd.recvEndListener = new Packet.ReceiveListener() {
			@Override
			public final void onRecvEnd(JSONObject rcvContent) {
				if (listener != null) {
					listener.onSuccess();
				}
				
				if (friendsDataChangedListener != null) {
					friendsDataChangedListener.onDataChanged();
				}

				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		};
		// The same command class serves both lists; listType selects the friends list here and the
		// blacklist in removeFromBlacklist.
		cmd.listType = AddFriendOrBlacklistCmd.ListType.Friends;
		cmd.setTimeout(timeoutseconds);
		
		// checkTimeout() is the only call made on the command once uid, listeners, list type and
		// timeout are set.
		cmd.checkTimeout();
		
		return outputUnixTime;
	}
	
	/**
	 * 添加某人到 自己的黑名单列表的操作。<br/>
	 * 只能添加黑名单，不能添加到好友列表。
	 * 
	 * @param blackListCustomUserID 要添加到自己的黑名单列表里的人的ID
	 * @param timeoutseconds 超时时长
	 */
	public static long addToBlacklist(String blackListCustomUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined()) {
			lastError = "Counldn't send FriendRequest Before Login.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		// Only initialization, login and ID legality are checked. There is no self check and no
		// already-blacklisted check, unlike removeFromBlacklist's membership check.
		if( !IMParamJudge.isCustomUserIDLegal(blackListCustomUserID) ) {
			lastError = IMParamJudge.getLastError();
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		BlacklistTask task = new BlacklistTask();
		
		// BlacklistTask reports failure through failedListener. Its success callback also fires
		// the blacklist listener and then the combined listener.
		task.failedListener = new ActionBase.FailedListener() {
			@Override
			public final void onActionFailed(String errorString) {
				if (listener == null) {
					return;
				}
				
				listener.onFailure(errorString);
			}
		};
		task.doneEndListener = new ActionBase.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				if (listener != null) {
					listener.onSuccess();
				}
				
				if (blacklistDataChangedListener != null) {
					blacklistDataChangedListener.onDataChanged();
				}

				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		};
		
		task.timeoutSeconds = timeoutseconds;
		task.customUserID = blackListCustomUserID;
		
		// Started only after the timeout and the ID are assigned.
		task.start();
		
		return outputUnixTime;
	}
	
	/**
	 * 将某人从 自己的黑名单列表中删除的操作。<br/>
	 * 只能删除黑名单，不能删除好友列表。
	 * 
	 * @param removeCustomUserID 要删除的人的ID
	 * @param timeoutseconds 超时时长
	 */
	public static long removeFromBlacklist(String removeCustomUserID, long timeoutseconds, final IMMyself.OnActionListener listener) {
		final long outputUnixTime = System.currentTimeMillis() / 1000;
		
		// 判断自己的关系模块是否初始化
		if (!IMPrivateMyself.getInstance().getRelationsInited()) {
			lastError = "IMMyselfRelations Module Not Initialized Yet.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined()) {
			lastError = "Counldn't send FriendRequest Before Login.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(removeCustomUserID)) {
			lastError = IMParamJudge.getLastError();
			
			if (listener != null) {
				AppContext.getMainHandler().post(
						new Runnable() {
							public final void run() {
								listener.onFailure(lastError);
							}
						}
				);
			}
			return outputUnixTime;
		}
		
		// isBlacklisted repeats the guards that have already passed, so false here means only that
		// the ID is not in the blacklist.
		if(!isBlacklisted(removeCustomUserID)) {
			lastError = "No In Blacklist.";
			
			if (listener != null) {
				AppContext.getMainHandler().post(
					new Runnable() {
						public final void run() {
							listener.onFailure(lastError);
						}
					}
				);
			}
			return outputUnixTime;
		}
		
		DelFriendOrBlacklistCmd cmd = new DelFriendOrBlacklistCmd();
		// As in removeFriend, the command is keyed by the UID that IMUsersMgr maps from the custom
		// ID.
		cmd.uid = IMUsersMgr.getInstance().getUID(removeCustomUserID);
		cmd.failureListener = new Packet.FailureListener() {
			@Override
			public final void onCommonFailed(Packet.SendError errorType, long errorCode, JSONObject rcvContent) {
				if (listener == null) {
					return;
				}
				
				if (errorType == Packet.SendError.RecvError) {
					// Same error mapping as removeFriend: server JSON text, "Error Code: N", or
					// "Network Error." for non-receive failures.
					listener.onFailure(rcvContent == null ? "Error Code: " + errorCode : rcvContent.toString());
				} else {
					listener.onFailure("Network Error.");
				}
			}
		};
		cmd.recvEndListener = new Packet.ReceiveListener() {
			@Override
			public final void onRecvEnd(JSONObject rcvContent) {
				// Success order: the caller first, then the blacklist listener, then the combined
				// listener.
				if (listener != null) {
					listener.onSuccess();
				}
				
				if (blacklistDataChangedListener != null) {
					blacklistDataChangedListener.onDataChanged();
				}
				
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		};
		// Selects the blacklist for the shared delete command. The other fields are set the same
		// way as in removeFriend.
		cmd.listType = AddFriendOrBlacklistCmd.ListType.BlackList;
		cmd.setTimeout(timeoutseconds);

		cmd.checkTimeout();
		
		return outputUnixTime;
	}
	
	/** 
	 * 获取上一次的调用后的错误信息
	 */
	public static String getLastError() {
		// Returns the most recent failure reason from any method here, or the initial empty string
		// if nothing has failed yet. Success does not reset it.
		return lastError;
	}
}
