/*
 * Fetches a customer service's info by its custom id in two steps. Step 1 makes sure the uid for
 * the id is known, either from the local cache or through verifyUserId. Step 2 sends a
 * CustomerServiceInfoRequest for that uid with the given app key and calls done when the reply
 * arrives.
 */
package am.imsdk.action;

import am.a.a.socket.Packet;
import am.imsdk.c.request.CustomerServiceInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;

import org.json.JSONObject;

public final class CustomerServiceAction extends ActionBase
{
	public String appKey = "";
	public String customerServiceId = "";
	
	/**
	 * Written in both steps; step 2's value is the one sent.
	 */
	private long uid = 0;
	
	public CustomerServiceAction()
	{
		stepCount = 2;
	}
	
	@Override
	public final void check()
	{
		if (!IMParamJudge.isCustomerServiceIDLegal(customerServiceId))
		{
			doneWithIMSDKError();
			return;
		}
		
		if (!IMParamJudge.isAppKeyLegal(appKey))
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
				
				uid = IMCustomerServiceMgr.getInstance().getUID(customerServiceId);
				
				if (0 == uid)
				{
					verifyUserId(customerServiceId);
				}
				else
				{
					nextStep();
				}
				
				break;
				
			case 2:
				
				// Read again: step 1's verifyUserId may have just resolved the id.
				uid = IMCustomerServiceMgr.getInstance().getUID(customerServiceId);
				// verifyUserId also accepts an id that only IMUsersMgr knows, and such an id still
				// gives 0 here, so the action fails with "IMSDK Error".
				if (uid==0)
				{
					doneWithIMSDKError();
					return;
				}
				
				CustomerServiceInfoRequest customerServiceInfoRequest = new CustomerServiceInfoRequest();
				customerServiceInfoRequest.appKey = appKey;
				customerServiceInfoRequest.addUID(uid);
				
				customerServiceInfoRequest.failureListener = new Packet.FailureListener()
				{
					@Override
					public void onCommonFailed(final Packet.SendError error, long errorCode, JSONObject recvJsonObject)
					{
						// The failure reason is the server reply's JSON text, or an empty string
						// when no reply came back.
						fail(null != recvJsonObject ? recvJsonObject.toString(): "");
					}
				};
				
				customerServiceInfoRequest.recvEndListener= new Packet.ReceiveListener()
				{
					@Override
					public void onRecvEnd(JSONObject recvJsonObject)
					{
						done();
					}
				};
				customerServiceInfoRequest.checkTimeout();
				
				break;
				
			default:
				break;
		}
	}
}
