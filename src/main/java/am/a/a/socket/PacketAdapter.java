/*
 * A Packet that sends an empty JSON object ("{}") and locks the timeout, cancel, error and build
 * hooks as no-ops, leaving only onResponse for subclasses.
 */
package am.a.a.socket;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PacketAdapter extends Packet {
	public PacketAdapter() {
	}

	@Override
	public final void onTimeout() {
		
	}

	@Override
	public final void onCancel() {
	}

	@Override
	public final void buildJson() {
	}

	@Override
	public void onResponse(JSONObject responseJsonObject) throws JSONException {
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject recvJsonObject) {
	}
}
