/*
 * Reports a packet that got no reply: a failure listener gets NoRecv with code 0 and an empty JSON
 * object; without a listener, the packet's onCancel runs.
 */
package am.a.a.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class NoRecvNotifier implements Runnable {
    private final Packet packet;

    NoRecvNotifier(SocketClient client, Packet packet) {
        this.packet = packet;
    }

    public final void run() {
        if (this.packet.failureListener != null) {
            try {
                this.packet.failureListener.onCommonFailed(Packet.SendError.NoRecv, 0, new JSONObject());
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
                return;
            }
        }
        this.packet.onCancel();
    }
}
