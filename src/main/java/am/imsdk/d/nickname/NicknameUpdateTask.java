/*
 * Sets the current user's nickname. In step 1 it merges the nickname under key "n" into the stored
 * base info JSON and sends that with SetUserInfoRequest. A reply ends the task, and a failure ends
 * it with an SDK error.
 */
package am.imsdk.d.nickname;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.c.request.SetUserInfoRequest;
import am.imsdk.t.DTLog;
import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;

import org.json.JSONException;
import org.json.JSONObject;

public final class NicknameUpdateTask extends ActionBase
{
	/**
	 * 个人昵称
	 */
    public String nickname;
	private long uid;
	
	public NicknameUpdateTask()
	{
		stepCount = 2;
		timeoutSeconds = 30;
	}
	
	@Override
	public final void check()
	{
		// Whitespace-only names count as empty, so "  " trims to length 0 and fails; a
		// non-positive timeout falls back to 30 seconds.
		if (nickname == null || nickname.trim().length() == 0)
		{
			fail("nickname is null");
			return;
		}
		
		if (timeoutSeconds <= 0)
			timeoutSeconds = 30;
	}

	@Override
	public final void onStep(int stepNum)
	{
		switch (stepNum)
		{
		case 1:
			// If the owner is not the logged-in user, the task finishes without sending anything.
			if (IMPrivateMyself.getInstance().getUID() != getOwnerUid())
			{
				done();
				return;
			}
			
			final SetUserInfoRequest request = new SetUserInfoRequest();
			String info = IMPrivateMyself.getInstance().getBaseInfo();
			JSONObject obj;
			try
			{
				// Base info that does not parse is replaced by an empty object, so the request
				// then carries only the nickname.
				obj = new JSONObject(info);
			}
			catch (JSONException e2)
			{
				obj = new JSONObject();
			}
			
			try
			{
				obj.put("n", nickname);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				doneWithIMSDKError();
				return;
			}
			DTLog.d("update mNickname: " + nickname);
			request.baseInfo = obj.toString();
			request.failureListener = new FailureListener() {
				
				@Override
				public void onCommonFailed(SendError error, long errorCode, JSONObject failedRespJSON) {
					doneWithIMSDKError();
				}
			};
			request.recvEndListener = new ReceiveListener() {
				
				@Override
				public void onRecvEnd(JSONObject rootObj) {
					done();
				}
			};
			request.checkTimeout();
			break;

		default:
			break;
		}
	}
	
	
	
}
