/*
 * A Thread carrying a stop flag that its loop can poll; requestStop sets the flag under a lock and
 * interrupts the thread to wake blocking waits.
 */
package am.a.a.socket;

public class StoppableThread extends Thread {
	private Object lock = new Object();
	private boolean stopRequested = false;

	public StoppableThread(Runnable r) {
		super(r);
	}

	protected final boolean isStopRequested() {
		return stopRequested;
	}

	public void requestStop() {
		synchronized (lock) {
			stopRequested = true;
		}
		interrupt();
	}

}
