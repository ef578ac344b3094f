/*
 * A StoppableThread that also holds the receive thread; stopping it stops the receiver, drops that
 * reference and closes the native protocol connection.
 */
package am.a.a.socket;

import am.core.jni.IMProtocol;
import am.imsdk.t.DTLog;

public final class SendThread extends StoppableThread {
	private StoppableThread recvThread;

	public SendThread(Runnable r) {
		super(r);
	}

	public final void setRecvThread(StoppableThread value) {
		recvThread = value;
	}

	public final Thread getRecvThread() {
		return recvThread;
	}

	@Override
	public final void requestStop() {
		super.requestStop();
		if (null != recvThread) {
			recvThread.requestStop();
			// Cleared so a repeated stop does not signal the old receiver again.
			recvThread = null;
		}

		DTLog.d("IMProtocol.Close begin");
		IMProtocol.Close();
		DTLog.d("IMProtocol.Close done");
	}

}
