/*
 * A packet receive listener whose end-of-receive callback ignores the result.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet.ReceiveListener;

import org.json.JSONObject;

final class RecvEndCallback implements ReceiveListener {
	
	
	@Override
	public void onRecvEnd(JSONObject resultJson) {
	}
}
