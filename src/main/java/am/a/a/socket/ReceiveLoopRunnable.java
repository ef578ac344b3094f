/*
 * Lets anything that runs a Runnable drive SocketClient.receiveLoop; it only holds the client.
 */
package am.a.a.socket;

/**
 * Runs the owner's receive loop.
 */
final class ReceiveLoopRunnable implements Runnable {
    private SocketClient owner;

    ReceiveLoopRunnable(SocketClient client) {
        this.owner = client;
    }

    public final void run() {
        this.owner.receiveLoop();
    }
}
