package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

/**
 * Undoes the Updating state on a failed refresh so later calls see Normal; any other state, such
 * as ReachEnd, is left as it is.
 */
final class AroundRefreshFailureForwarder
		implements ActionBase.FailedListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundRefreshFailureForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onActionFailed(String reason) {
		// This listener stands in for the task's onFailed, so the state the task set goes back here.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Updating) {
			IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		}
		if (this.listener != null) {
			this.listener.onFailure(reason);
		}
	}
}
