/*
 * Fetches a user's exinfo property by custom user id. Step 1 resolves the id to a uid through
 * verifyUserId, and step 2 sends a UserInfoRequest for that uid and calls done when the reply
 * arrives.
 */
package am.imsdk.action;

import am.a.a.socket.Packet;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;

import org.json.JSONObject;

public final class UserExInfoAction extends ActionBase
{
	public String userId;
	
	private long uid;
	
	public UserExInfoAction()
	{
		stepCount = 2;
	}
	
	@Override
	public final void check()
	{
		if (!IMParamJudge.isCustomUserIDLegal(userId))
		{
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public final void onStep(int step)
	{
		switch (step)
		{
			case 1:
				
				verifyUserId(userId);
				
				break;
				
			case 2:
				
				// Only IMUsersMgr is checked here, so an id that verifyUserId found only in
				// IMCustomerServiceMgr fails with "IMSDK Error".
				uid = IMUsersMgr.getInstance().getUID(userId);
				if (uid == 0)
				{
					doneWithIMSDKError();
					return;
				}
				
				UserInfoRequest userInfoRequest = new UserInfoRequest();
				userInfoRequest.addUID(uid);
				userInfoRequest.addProperty("exinfo");
				
				userInfoRequest.failureListener = new Packet.FailureListener()
				{
					@Override
					public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
					{
						// onRequestError turns the error into an IMSDK or network failure.
						onRequestError(error);
					}
				};
				
				userInfoRequest.recvEndListener = new Packet.ReceiveListener()
				{
					@Override
					public void onRecvEnd(JSONObject recvJsonObject)
					{
						done();
					}
				};
				
				userInfoRequest.checkTimeout();
				
				break;
				
			default:
				break;
		}
	}
}
