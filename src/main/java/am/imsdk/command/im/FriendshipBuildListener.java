/*
 * Posts a "BuildFriendshipWithUser" notification carrying the stored message when the packet it
 * listens to gets its response; the response JSON is not read.
 */
package am.imsdk.command.im;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTNotificationCenter;

import am.a.a.socket.Packet;

import org.json.JSONObject;

final class FriendshipBuildListener implements Packet.ReceiveListener
{
	private UserMsgReceiver receiver;
	private final IMUserMsg userMsg;
	
	FriendshipBuildListener(final UserMsgReceiver receiver, final IMUserMsg userMsg)
	{
		this.userMsg = userMsg;
	}

	@Override
	public final void onRecvEnd(JSONObject json)
	{
		DTNotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", userMsg);
	}
}
