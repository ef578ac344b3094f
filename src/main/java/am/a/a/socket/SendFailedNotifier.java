/*
 * Reports a failed send: a failure listener gets SendFailed with code 0 and an empty JSON object;
 * without a listener, the packet's onTimeout runs instead.
 */
package am.a.a.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class SendFailedNotifier implements Runnable {
    private final Packet packet;

    SendFailedNotifier(SocketClient client, Packet packet) {
        this.packet = packet;
    }

    public final void run() {
        if (this.packet.failureListener != null) {
            try {
                this.packet.failureListener.onCommonFailed(Packet.SendError.SendFailed, 0, new JSONObject());
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
                return;
            }
        }
        this.packet.onTimeout();
    }
}
