/*
 * Relays a finished load-more task to the caller's around listener with the last page of users
 * from the around-users singleton; a null listener makes completion a no-op.
 */
package am.imsdk.facade;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

final class AroundLoadMoreDoneForwarder
		implements ActionBase.DoneEndListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundLoadMoreDoneForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd() {
		if (this.listener != null) {
			this.listener.onSuccess(IMPrivateAroundUsers.getInstance().getUsersInLastPage());
		}
	}
}
