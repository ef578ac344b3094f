/*
 * Changes the logged-in user's password in one step. check rejects passwords that are blank,
 * identical or longer than 32 characters, and step 1 sends both passwords in a
 * ModifyPasswordRequest whose reply ends the action with done.
 */
package am.imsdk.action;

import am.a.a.socket.Packet;
import am.imsdk.c.request.ModifyPasswordRequest;
import am.imsdk.model.IMPrivateMyself;

import org.json.JSONObject;

public final class ChangePasswordAction extends ActionBase
{
	public String newPassword;
	public String oldPassword;
	
	public ChangePasswordAction()
	{
		stepCount = 1;
		timeoutSeconds = 10;
	}
	
	@Override
	public final void check()
	{
		// Blankness is tested on the trimmed text, but the equality and length checks use the
		// strings as given, so " a" and "a" count as different passwords.
		if (newPassword == null || newPassword.trim().length() == 0)
		{
			fail("newPassword is null");
			return;
		}
		
		if (oldPassword == null || oldPassword.trim().length() == 0)
		{
			fail("oldPassword is null");
			return;
		}
		
		if (newPassword.equals(oldPassword))
		{
			fail("password cannot be equal");
			return;
		}
		
		if (newPassword.length() > 32 || oldPassword.length() > 32)
		{
			fail("password length is too long");
			return;
		}
		
		if (timeoutSeconds <= 0)
			timeoutSeconds = 10;
	}
	
	@Override
	public final void onStep(int step)
	{
		switch (step)
		{
			case 1:
				
				// Fails if a different user has logged in since start captured the owner uid.
				if (IMPrivateMyself.getInstance().getUID() != getOwnerUid())
				{
					fail("uid is not my own");
					return;
				}
				
				ModifyPasswordRequest modifyPasswordRequest = new ModifyPasswordRequest();
				modifyPasswordRequest.oldPassword = oldPassword;
				modifyPasswordRequest.newPassword = newPassword;
				
				modifyPasswordRequest.failureListener = new Packet.FailureListener()
				{
					@Override
					public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
					{
						// Server error code 100 is reported as a wrong old password; any other
						// code or send error becomes "IMSDK Error".
						if (errorCode == 100)
						{
							fail("old password incorrect");
						}
						else
						{
							doneWithIMSDKError();
						}
					}
				};
				
				modifyPasswordRequest.recvEndListener = new Packet.ReceiveListener()
				{
					@Override
					public void onRecvEnd(JSONObject data)
					{
						done();
					}
				};
				
				modifyPasswordRequest.checkTimeout();
				
				break;
				
			default:
				break;
		}
	}
}
