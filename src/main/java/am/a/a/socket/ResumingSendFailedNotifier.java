package am.a.a.socket;

import app.context.AppContext;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fails the last packet of a send and, while the send thread it came from is still the live one,
 * schedules continueSending on the main thread.
 */
final class ResumingSendFailedNotifier implements Runnable {
    final SocketClient owner;
    private final Packet packet;
    // The send thread whose send failed; this runnable is created there and run on the main thread.
    private final Thread sendThread;

    ResumingSendFailedNotifier(SocketClient client, Packet packet) {
        this.owner = client;
        this.packet = packet;
        this.sendThread = Thread.currentThread();
    }

    public final void run() {
        // Packets from another session are ignored, with no callback and no further sending.
        if (this.packet.getSenderUid() != this.owner.selfUid) {
            return;
        }
        if (this.packet.failureListener != null) {
            try {
                // A JSONException from the listener returns early, so sending is not resumed.
                this.packet.failureListener.onCommonFailed(Packet.SendError.SendFailed, 0, new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
                DTLog.e("finalCmd.mOnCommonFailedListener.onCommonFailed error!");
                return;
            }
        } else {
            // Without a failure listener the packet's own timeout handling runs, and sending still
            // resumes below.
            this.packet.onTimeout();
        }
        // The send thread is checked under the owner's lock so it cannot be replaced or stopped
        // between the checks and the post.
        synchronized (this.owner.lock) {
            // Resumes only while a send thread exists, is not stopping and is the one that built
            // this runnable; failures from a replaced send thread end here.
            if (!(this.owner.sendThread == null || this.owner.sendThread.isStopRequested() || this.owner.sendThread != this.sendThread)) {
                if (this.owner.sendThread != this.sendThread || this.owner.sendThread.isStopRequested()) {
                } else {
                    // continueSending runs on the main thread, not on the send thread.
                    AppContext.getMainHandler().post(new Runnable() {
                        public void run() {
                            owner.continueSending();
                        }
                    });
                }
            }
        }
    }
}
