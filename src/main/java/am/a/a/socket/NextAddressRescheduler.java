/*
 * Cancels any pending owner.nextAddressTask before posting it again with delay 3, so repeated runs
 * leave one pending post.
 */
package am.a.a.socket;

import app.context.AppContext;

final class NextAddressRescheduler implements Runnable {
    private SocketClient owner;

    NextAddressRescheduler(SocketClient client) {
        this.owner = client;
    }

    public final void run() {
        AppContext.removeCallbacks(this.owner.nextAddressTask);
        AppContext.postDelayed(3, this.owner.nextAddressTask);
    }
}
