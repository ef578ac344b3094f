/*
 * Provides the same nearby-users entry points as AroundUsersHelper. It reads and writes the same
 * IMPrivateAroundUsers state and uses the same forwarders, so calls through either class affect
 * each other. Instances also serve as a task failure listener that passes the reason to a plain
 * OnActionListener. The public no-argument constructor leaves that listener null, so such an
 * instance ignores failures.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.nearby.AroundUsersTask;
import am.imsdk.nearby.LocationAroundTask;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public class LegacyAroundUsersHelper implements ActionBase.FailedListener {
	private final IMMyself.OnActionListener listener;

	LegacyAroundUsersHelper(IMMyself.OnActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(String reason) {
		if (this.listener != null) {
			this.listener.onFailure(reason);
		}
	}

	public LegacyAroundUsersHelper() {
		this.listener = null;
	}

	public static IMMyselfAround.State getAroundState() {
		return IMPrivateAroundUsers.getInstance().mState;
	}
	
	public static void refreshAroundUsers(final IMMyselfAround.OnAroundActionListener listener) {
		IMPrivateAroundUsers aroundIns = IMPrivateAroundUsers.getInstance();
		// Resetting to Normal first keeps an earlier ReachEnd from blocking later load-more calls;
		// on failure the forwarder only undoes Updating.
		aroundIns.mState = IMMyselfAround.State.Normal;

		LocationAroundTask task = new LocationAroundTask();
		task.failedListener = new AroundRefreshFailureForwarder(listener);
		task.doneEndListener = new AroundRefreshDoneForwarder(listener);
		task.timeoutSeconds = 200;
		task.start();
	}

	public static void loadMoreAroundUsers(
			IMMyselfAround.OnAroundActionListener listener) {
		// At ReachEnd no task starts and the listener fails synchronously.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.ReachEnd) {
			if (listener != null) {
				listener.onFailure("Already Reach The End.");
			}
			return;
		}

		IMPrivateAroundUsers aroundIns = IMPrivateAroundUsers.getInstance();
		// Paging is set before the task starts; the load-more failure forwarder turns it back to
		// Normal, while the done forwarder does not touch the state.
		aroundIns.mState = IMMyselfAround.State.Paging;

		AroundUsersTask task = new AroundUsersTask();
		task.failedListener = new AroundLoadMoreFailureForwarder(listener);
		task.doneEndListener = new AroundLoadMoreDoneForwarder(listener);
		task.start();
	}

	@SuppressWarnings("unused")
	private static ArrayList<String> getAroundCustomUserIDs() {
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
	}

	// index从0开始
	public static String getAroundCustomUserID(int index) {
		ArrayList<String> aryCIDs = IMPrivateAroundUsers.getInstance()
				.getCustomUserIDsList();
		// Negative or too-large indices return "" instead of throwing.
		if (index >= 0 && index < aryCIDs.size()) {
			return "" + aryCIDs.get(index);
		}
		else {
			return "";
		}
	}

	@SuppressWarnings("unused")
	private static ArrayList<Object> getAroundUserLocations() {
		ArrayList<String> aryCIDs =
				IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
		ArrayList<Object> aryLocations = new ArrayList<Object>();
		for (String cid : aryCIDs) {
			IMPrivateUserInfo ui = IMUsersMgr.getInstance().getUserInfo(cid);
			// Users without cached info are skipped, so this list can be shorter than the ID list.
			if (ui == null) {
				DTLog.e("userInfo == null");
				continue;
			}
			Object loc = ui.getUserLocation();
			aryLocations.add(loc);
		}
		return aryLocations;
	}
}
