/*
 * Returns the owner to None by closing its sub-threads first. When the status is already None, it
 * does nothing.
 */
package am.a.a.socket;

final class ResetStateRunnable implements Runnable {
    private SocketClient owner;

    ResetStateRunnable(SocketClient client) {
        this.owner = client;
    }

    public final void run() {
        if (this.owner.getStatus() != SocketClient.SocketStatus.None) {
            this.owner.closeSubThreads();
            this.owner.setStatus(SocketClient.SocketStatus.None);
        }
    }
}
