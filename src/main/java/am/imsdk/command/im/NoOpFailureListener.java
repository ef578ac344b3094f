/*
 * Failure listener for packets that takes no action on failure: the error, index and JSON are all
 * discarded.
 */
package am.imsdk.command.im;

import am.a.a.socket.Packet;

import org.json.JSONObject;

final class NoOpFailureListener implements Packet.FailureListener
{
	private UserMsgReceiver receiver;

	NoOpFailureListener(final UserMsgReceiver receiver)
	{
	}

	@Override
	public final void onCommonFailed(Packet.SendError err, long index, JSONObject msg)
	{

	}
}
