package am.imsdk.facade;

import am.imsdk.action.ActionBase;

import imsdk.data.around.IMMyselfAround;

final class AroundRefreshFailureForwarder
		implements ActionBase.FailedListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundRefreshFailureForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onActionFailed(String reason) {
		if (this.listener != null) {
			this.listener.onFailure(reason);
		}
	}
}
