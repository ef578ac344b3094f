/*
 * Delivers one received result to its command, unless the command is missing or its sender uid
 * differs from the owner's selfUid. A positive code goes down the failure path; any other code
 * counts as a response. Nonempty json is parsed first, and if it does not parse, nothing is
 * delivered.
 */
package am.a.a.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class RecvResultDispatcher implements Runnable {
    private SocketClient owner;
    private final SocketClient.RecvResult result;

    RecvResultDispatcher(SocketClient client, SocketClient.RecvResult result) {
        this.owner = client;
        this.result = result;
    }

    public final void run() {
        if (this.result.command == null) {
            DTLog.e("perform.mCmdObj == null");
        } else {
            DTLog.d("OnRecv: " + this.result.command.getClass().getSimpleName());
            if (this.result.command.getSenderUid() != this.owner.selfUid) {
                DTLog.e("perform.mCmdObj.getSenderUID() != mUID");
            } else {
                // Stays null when json is null or empty, so callbacks may get a null object.
                JSONObject ret = null;
                if (!(this.result.json == null || this.result.json.length() <= 0)) {
                    try {
                        ret = new JSONObject(this.result.json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DTLog.e("perform.mJson can't change JSONObject, perform.mJson=" + this.result.json);
                        return;
                    }
                }
                try {
                    // A code of zero or below counts as success. A positive code goes to the
                    // failure listener as RecvError, or to onRecvError when there is none, and
                    // skips onResponse.
                    if (this.result.code > 0) {
                        DTLog.d("DTSocket RecvError:" + this.result.code + " " + this.result.command.getClass().getSimpleName());
                        if (this.result.command.failureListener != null) {
                            this.result.command.failureListener.onCommonFailed(Packet.SendError.RecvError, this.result.code, ret);
                        } else {
                            this.result.command.onRecvError(this.result.code, ret);
                        }
                        return;
                    }
                    // onResponse runs before recvEndListener. A JSONException from any callback
                    // ends up in the catch below.
                    this.result.command.onResponse(ret);
                    if (this.result.command.recvEndListener != null) {
                        this.result.command.recvEndListener.onRecvEnd(ret);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DTLog.e("perform.mCmdObj.mOnCommonFailedListener.onCommonFailed error!");
                }
            }
        }
    }
}
