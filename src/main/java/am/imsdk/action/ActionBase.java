/*
 * Runs asynchronous operations as numbered steps on the main thread: subclasses validate input in
 * check and do each step's work in onStep, usually by sending a request whose callbacks call
 * nextStep, done or fail. start registers the action with ActionManager, posts check, schedules
 * step 1 and arms a timeout. done and fail share the mIsOver flag, so whichever comes first
 * cancels the timeout, runs the callbacks and unregisters the action, and later calls are ignored.
 * The helper methods turn request errors into fail reasons and make sure a cid or custom user id
 * is known before a step moves on.
 */
package am.imsdk.action;

import app.context.AppContext;
import am.a.a.socket.Packet;
import am.imsdk.c.request.CustomUserIdToUidRequest;
import am.imsdk.c.request.CustomerServiceInfoRequest;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONObject;

/**
 * Base for step-driven actions run on the main thread. Steps run from 1 to stepCount; done or
 * fail ends the action exactly once and removes it from ActionManager.
 */
public abstract class ActionBase
{
	// Public Property
	public interface DoneListener
	{
		void onActionDone();
	}
	
	public interface DoneEndListener
	{
		void onActionDoneEnd();
	}
	
	public interface FailedListener
	{
		void onActionFailed(String reason);
	}
	
	public interface FailedEndListener
	{
		void onActionFailedEnd(String reason);
	}
	
	public interface ProgressListener
	{
		void onProgress(final double percent);
	}
	
	/**
	 * When set, doneListener and failedListener are called instead of onDone and onFailed; the End
	 * listeners run afterwards in either case.
	 */
	public DoneListener doneListener;
	public DoneEndListener doneEndListener;
	public FailedListener failedListener;
	public FailedEndListener failedEndListener;
	public ProgressListener progressListener;
	
	// Public Method
	public abstract void check();
	/**
	 * Receives each scheduled step from 1 up to stepCount, from a posted runnable that first
	 * checks isOver.
	 */
	public abstract void onStep(int step);
	
	public void onPrepare(){};
	public void onDone(){};
	public void onFailed(String reason){};
	
	// Operation of Start/Done/Fail
	
	public void start()
	{
		// Calling it again on the same object clears mIsOver, restarts from step 1 and rearms the
		// timeout, while startTime keeps its first value.
		DTLog.d("begin " + this.getClass().getSimpleName());
		
		if (!AppContext.isOnMainThread())
		{
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		mIsOver = false;
		// The uid captured here lets advanceToStep and subclasses notice that a different user has
		// logged in since the action started.
		mOwnerUid = IMPrivateMyself.getInstance().getUID();
		ActionManager.getInstance().addAction(this);
		if (startTime == 0)
			startTime = System.currentTimeMillis() / 1000;
		
		// check is posted before step 1's runnable, and that runnable tests isOver, so a check
		// that fails the action keeps step 1 from running.
		AppContext.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				check();
			}
		});
		
		scheduleStep(1);
		
		// Only a value of zero or less is replaced by 60; otherwise the field default of 10 or a
		// subclass's own value is kept.
		if (timeoutSeconds <= 0)
			timeoutSeconds = 60;
		if (timeoutTask == null)
		{
			timeoutTask = new Runnable()
			{
				@Override
				public void run()
				{
					if (!AppContext.isOnMainThread())
					{
						DTLog.e("!DTAppEnv.isUIThread()");
						return;
					}
					
					fail("Timeout");
				}
			};
		}
		// Removing any pending timeout first means a repeated start leaves only one timeout armed.
		AppContext.removeCallbacks(timeoutTask);
		AppContext.postDelayed(timeoutSeconds, timeoutTask);
	}
	
    /**
     * Records step as the current one and posts onStep(step); the runnable checks isOver again
     * because done or fail may run between posting and running.
     */
    protected final void scheduleStep(final int step)
    {
    	if (!AppContext.isOnMainThread())
		{
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
    	
		// Request callbacks that arrive after the action has ended stop here.
		if (mIsOver)
			return;
		
		if (mCurrentStep != step)
		{
			mCurrentStep = step;
		}

		// Scheduling past the last step finishes the action; with stepCount 2, scheduleStep(3)
		// calls done.
		if (step > stepCount)
		{
			done();
			return;
		}
		
		AppContext.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (isOver())
					return;
				
				onStep(step);
			}
		});
	}
	
    /**
     * Depends on mCurrentStep matching the last scheduled step, so request callbacks do not need
     * to know which step they belong to.
     */
    public final void nextStep()
	{
    	scheduleStep(++mCurrentStep);
	}
    
	public final void done()
	{
		DTLog.d("done " + this.getClass().getSimpleName());
		
		AppContext.removeCallbacks(timeoutTask);
		
		if (!AppContext.isOnMainThread())
		{
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		if (mIsOver)
		{
			DTLog.d("already isOver " + this.getClass().getSimpleName());
			return;
		}
		
		if (progressListener != null)
			progressListener.onProgress(100);
		
		// Set before the listeners run, so a listener calling fail or done again is a no-op.
		mIsOver = true;
		
		// Either the listener or the subclass's onDone runs, never both, so an onDone override is
		// skipped whenever a doneListener is set.
		if (doneListener != null)
		{
			DTLog.d("Listener onActionDone " + this.getClass().getSimpleName());
			doneListener.onActionDone();
		}
		else
		{
			DTLog.d("onActionDone " + this.getClass().getSimpleName());
			onDone();
		}
		
		if (doneEndListener != null)
			doneEndListener.onActionDoneEnd();
		
		ActionManager.getInstance().removeAction(this);
	}
	
	/**
	 * Works like done but without a progress report: it cancels the timeout, sets the over flag
	 * once, passes reason unchanged to failedListener or else onFailed, then to failedEndListener.
	 */
	public final void fail(String reason)
	{
		AppContext.removeCallbacks(timeoutTask);
		
		if (!AppContext.isOnMainThread())
		{
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		if (mIsOver)
			return;
		
		mIsOver = true;
		DTLog.d("done " + reason);
		
		DTLog.d("done " + this.getClass().getSimpleName());
		if (failedListener != null)
		{	
			failedListener.onActionFailed(reason);
		}
		else
		{	
			onFailed(reason);
		}
		
		if (failedEndListener != null)
			failedEndListener.onActionFailedEnd(reason);
		
		ActionManager.getInstance().removeAction(this);
	}
	
	public final boolean isOver()
	{
		return mIsOver;
	}
	
	private boolean mIsOver;
	protected int stepCount = 2;
	
    private int mCurrentStep = 1;
    protected final int getCurrentStep()
    {
    	return mCurrentStep;
    }
	
	private Runnable timeoutTask;
	/**
	 * Passed to AppContext.postDelayed by start.
	 */
	public long timeoutSeconds = 10;
	public long startTime = 0;
	
	// Auto Record The Uid When The Action Is Called
	private long mOwnerUid;
	public final long getOwnerUid()
	{
		return mOwnerUid;
	}
	
	// Operation of Helper Method For Error Handling
	
	public final void doneWithIMSDKError()
	{
		DTLog.e("doneWithIMSDKError!");
		fail("IMSDK Error");
	}
	
	public final void doneWithServerError()
	{
		DTLog.e("doneWithServerError!");
		fail("IMSDK Server Error");
	}
	
	public final void doneWithNetworkError()
	{
		fail("Network Error");
	}
	
	/**
	 * Values above 100 are dropped. Calls from other threads are reposted to the main thread, and
	 * the over flag is read when the runnable runs, so progress that arrives after done or fail is
	 * discarded.
	 */
	public final void reportProgress(final double percentage)
	{
		if (percentage > 100)
		{
			DTLog.e("percentage > 100");
			return;
		}
		
		if (!AppContext.isOnMainThread())
		{
			AppContext.getMainHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mIsOver)
						return;
					
					if (progressListener != null)
						progressListener.onProgress(percentage);
				}
			});
			
			return;
		}
		
		if (mIsOver)
			return;
		
		if (progressListener != null)
			progressListener.onProgress(percentage);
	}
	
	/**
	 * A cid of 0 fails with "IMSDK Error". If either the customer service or the users manager
	 * already holds a custom user id for the cid, the action moves on at once; otherwise a request
	 * is sent, and its reply moves the action to the next step.
	 */
	protected final void verifyCid(long cid)
	{
		if (cid == 0)
		{
			doneWithIMSDKError();
			return;			
		}
		
		String userId = IMCustomerServiceMgr.getInstance().getCustomUserID(cid);
		if (userId.length() == 0)
		{
			userId = IMUsersMgr.getInstance().getCustomUserID(cid);
		}
		
		if (userId.length() != 0)
		{
			nextStep();
			return;
		}
		
		verifyCidInternal(cid);
	}
	private void verifyCidInternal(final long cid)
	{
		if (cid == 0)
		{
			doneWithIMSDKError();
			return;			
		}
		
		// The low four bits choose the request: 0x26 has low bits 6 and goes through
		// CustomerServiceInfoRequest with the app key, and any other value goes through a user
		// info request for the cid property.
		if ((cid & 0x0f) == 6)
		{
			CustomerServiceInfoRequest csInfoRequest = new CustomerServiceInfoRequest();
			csInfoRequest.appKey = IMAppSettings.getInstance().mAppKey;
			csInfoRequest.addUID(cid);
			csInfoRequest.failureListener = new Packet.FailureListener()
			{
				@Override
				public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
				{
					onRequestError(error);
				}
			};
			csInfoRequest.recvEndListener = new Packet.ReceiveListener()
			{
				@Override
				public void onRecvEnd(JSONObject recvJsonObject)
				{
					if (isOver())
						return;
					
					nextStep();
				}
			};
			csInfoRequest.checkTimeout();
		}
		else
		{
			UserInfoRequest userinfoRequest = new UserInfoRequest();
			userinfoRequest.addUID(cid);
			userinfoRequest.addProperty("cid");
			
			userinfoRequest.failureListener = new Packet.FailureListener()
			{
				@Override
				public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
				{
					onRequestError(error);
				}
			};
			
			userinfoRequest.recvEndListener = new Packet.ReceiveListener()
			{
				@Override
				public void onRecvEnd(JSONObject recvJsonObject)
				{
					if (isOver())
						return;
					
					nextStep();
				}
			};
			userinfoRequest.checkTimeout();
		}
	}
	
	/**
	 * Follows the same flow as verifyCid, keyed by custom user id: an illegal id fails, a uid
	 * cached in either manager moves on at once, and otherwise the id is sent to the server.
	 */
	protected final void verifyUserId(String userId)
	{
		if (!IMParamJudge.isCustomUserIDLegal(userId))
		{
			doneWithIMSDKError();
			return;
		}
		
		long uid = IMCustomerServiceMgr.getInstance().getUID(userId);
		if (uid == 0)
		{
			uid = IMUsersMgr.getInstance().getUID(userId);	
		}
		
		if (uid != 0)
		{
			nextStep();
			return;
		}
		
		verifyUserIdInternal(userId);
	}
	private void verifyUserIdInternal(String userId)
	{
		if (!IMParamJudge.isCustomUserIDLegal(userId))
		{
			doneWithIMSDKError();
			return;
		}
		
		CustomUserIdToUidRequest customUserIdToUidRequest = new CustomUserIdToUidRequest();
		customUserIdToUidRequest.addCustomUserId(userId);
		
		customUserIdToUidRequest.failureListener = new Packet.FailureListener()
		{
			@Override
			public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
			{
				onRequestError(error);
			}
		};
		
		// This callback does not test isOver, but scheduleStep returns early once the action has
		// ended.
		customUserIdToUidRequest.recvEndListener = new Packet.ReceiveListener()
		{	
			@Override
			public void onRecvEnd(JSONObject recvJsonObject)
			{
				nextStep();
			}
		};
		
		customUserIdToUidRequest.checkTimeout();
	}
	
	/**
	 * RecvError fails with "IMSDK Error"; any other send error fails with "Network Error".
	 */
	protected final void onRequestError(Packet.SendError error)
	{
		if (mIsOver)
			return;
		
		if (error == Packet.SendError.RecvError)
		{
			doneWithIMSDKError();
		}
		else
		{
			doneWithNetworkError();
		}
	}
	
	/**
	 * A RecvError with a nonzero code keeps the code and the reply in the reason; code 100 with no
	 * reply gives "errorCode:100;errorJsonObject:null", and code 0 gives "IMSDK Error".
	 */
	protected final void onRequestErrorWithCode(Packet.SendError error, long errorCode, JSONObject errorJsonObject)
	{
		if (mIsOver)
			return;
		
		if (error == Packet.SendError.RecvError)
		{
			if (errorCode == 0)
			{
				doneWithIMSDKError();
			}
			else
			{
				fail("errorCode:" + errorCode + ";" + "errorJsonObject:" + (errorJsonObject == null ? "null" : errorJsonObject.toString()));
			}
		}
		else
		{
			doneWithNetworkError();
		}
	}
	
	/**
	 * Runs a step synchronously instead of posting it, and does nothing when the action is over or
	 * step is past stepCount.
	 */
	private void advanceToStep(int step)
	{
		if (mIsOver)
		{
			DTLog.e("mIsOver is true");
			return;
		}
		
		if (step > stepCount)
		{	
			DTLog.e("step > mStepCount");
			return;
		}
		
		// When the logged-in uid differs from the one captured at start, the action is only
		// unregistered, without done or fail, so no listener is called.
		if (mOwnerUid != IMPrivateMyself.getInstance().getUID())
		{
			ActionManager.getInstance().removeAction(this);
			return;
		}
		
		mCurrentStep = step;
		onStep(step);
	}
	
	/**
	 * Asks for the baseinfo property of uid and moves to the next step when the reply ends; errors
	 * go through onRequestError.
	 */
	protected final void requestBaseInfo(long uid)
	{
		UserInfoRequest userinfoRequest = new UserInfoRequest();
		userinfoRequest.addUID(uid);
		userinfoRequest.addProperty("baseinfo");
		
		userinfoRequest.failureListener = new Packet.FailureListener()
		{
			@Override
			public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
			{
				onRequestError(error);
			}
		};
		
		userinfoRequest.recvEndListener = new Packet.ReceiveListener()
		{
			@Override
			public void onRecvEnd(JSONObject recvJsonObject)
			{
				if (isOver())
					return;

				nextStep();
			}
		};
		userinfoRequest.checkTimeout();
	}
}
