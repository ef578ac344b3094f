package am.a.a.socket;

/**
 * Runs the owner's process step when the runnable executes.
 */
final class ProcessRunnable implements Runnable {
    private SocketClient owner;

    ProcessRunnable(SocketClient client) {
        this.owner = client;
    }

    public final void run() {
        this.owner.receiveLoop();
    }
}
