package am.a.a.socket;

import am.core.jni.IMProtocol;
import am.imsdk.t.DTLog;

public final class ProtocolCloseThread extends StoppableThread {
	private StoppableThread thread;

	public ProtocolCloseThread(Runnable r) {
		super(r);
	}

	public final void setThread(StoppableThread value) {
		thread = value;
	}

	public final Thread getThread() {
		return thread;
	}

	/**
	 * Stops this thread and the linked thread, drops the link so a second call does not stop it
	 * again, then closes the native protocol on the calling thread.
	 */
	@Override
	public final void requestStop() {
		super.requestStop();
		if (null != thread) {
			thread.requestStop();
			thread = null;
		}

		DTLog.d("IMProtocol.Close begin");
		IMProtocol.Close();
		DTLog.d("IMProtocol.Close done");
	}

}
