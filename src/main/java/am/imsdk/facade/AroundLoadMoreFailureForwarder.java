package am.imsdk.facade;

import am.imsdk.action.ActionBase;

import imsdk.data.around.IMMyselfAround;

final class AroundLoadMoreFailureForwarder
		implements ActionBase.FailedListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundLoadMoreFailureForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onActionFailed(String reason) {
		if (this.listener != null) {
			this.listener.onFailure(reason);
		}
	}
}
