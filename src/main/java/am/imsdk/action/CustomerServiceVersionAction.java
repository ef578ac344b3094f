/*
 * Brings the locally cached customer service records up to date with the server in three steps.
 * Step 1 reads the app's csver and ends early when it is missing, 0 or equal to the saved version.
 * Step 2 lists each customer service's id and version and collects the ids whose cached info is
 * missing or has a different version. Step 3 fetches those records in batches of five and finishes
 * when every batch has replied, after which onDone saves the new version.
 */
package am.imsdk.action;

import am.a.a.socket.Packet;
import am.imsdk.c.request.AppInfoRequest;
import am.imsdk.c.request.CustomerServiceInfoRequest;
import am.imsdk.c.request.CustomerServiceListRequest;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerServiceVersionAction extends ActionBase
{
	/**
	 * Batch requests still waiting for a reply; step 3 finishes when this list becomes empty.
	 */
	private ArrayList requests = new ArrayList();
	/**
	 * Ids of the customer services whose records must be fetched again, filled in step 2.
	 */
	private ArrayList uids = new ArrayList();
	/**
	 * The new server version found in step 1; it stays 0 when step 1 ends early, so onDone saves
	 * nothing.
	 */
	private long csVersion;
	
	public CustomerServiceVersionAction()
	{
		stepCount = 3;
	}
	
	@Override
	public final void check()
	{
		if (IMMyself.getAppKey().length() == 0)
		{
			doneWithIMSDKError();
			return;
		}
		
		if (!IMPrivateMyself.getInstance().isLogined())
		{
			doneWithNetworkError();
			return;
		}
	}
	
	@Override
	public final void onStep(int step)
	{
		switch (step)
		{
		case 1:
		{
			AppInfoRequest appInfoRequest = new AppInfoRequest();
			appInfoRequest.failureListener = new Packet.FailureListener()
			{
				@Override
				public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
				{
					fail(recvJsonObject != null ? recvJsonObject.toString() : "");
				}
			};
			appInfoRequest.recvEndListener = new Packet.ReceiveListener()
			{
				@Override
				public void onRecvEnd(JSONObject recvJsonObject) throws JSONException
				{
					if (!recvJsonObject.has("csver"))
					{
						done();
						return;
					}
					
					long version = recvJsonObject.getLong("csver");
					if (version == 0 || IMAppSettings.getInstance().mCustomerServiceVersion == version)
					{
						done();
						return;
					}
					
					csVersion = version;
					nextStep();
				}
			};
			appInfoRequest.checkTimeout();
			
			break;
		}
		
		case 2:
		{
			CustomerServiceListRequest customerServiceListRequest = new CustomerServiceListRequest();
			// The list request carries the stored version, not the new csVersion, which is saved
			// only in onDone.
			customerServiceListRequest.customerServiceVersion = IMAppSettings.getInstance().mCustomerServiceVersion;
			customerServiceListRequest.appKey = IMAppSettings.getInstance().mAppKey;
			customerServiceListRequest.failureListener = new Packet.FailureListener()
			{
				@Override
				public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
				{
					fail(recvJsonObject != null ? recvJsonObject.toString(): "");
				}
			};
			
			customerServiceListRequest.recvEndListener = new Packet.ReceiveListener()
			{
				@Override
				public void onRecvEnd(JSONObject recvJsonObject) throws JSONException
				{
					if (!recvJsonObject.has("csidverlist"))
					{
						done();
						return;
					}
					
					JSONArray jsonArray = recvJsonObject.getJSONArray("csidverlist");
					
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						long uid = jsonObject.getLong("csid");
						long version = jsonObject.getLong("v");
						
						// A zero csid stops reading the list without calling done or fail, so the
						// action then ends through its timeout.
						if (uid == 0)
						{
							DTLog.e("uid == 0");
							return;
						}
						
						IMPrivateCSInfo csInfo = IMCustomerServiceMgr.getInstance().getCSInfo(uid);
						if (csInfo == null || csInfo.getVersion() != version)
						{
							uids.add(Long.valueOf(uid));
						}
					}
					
					if (uids.size() == 0)
					{
						done();
						return;
					}
					
					nextStep();
				}
			};
			customerServiceListRequest.checkTimeout();
			
			break;
		}
		
		case 3:
		{
			if (uids.size() <= 0)
			{
				doneWithIMSDKError();
				return;
			}
			
			// request the changed customer services in groups of five
			for (int i = 0; i < (uids.size() - 1) / 5 + 1; i++)
			{
				// With 12 ids the outer loop makes (12 - 1) / 5 + 1 = 3 requests, holding ids 0-4,
				// 5-9 and 10-11.
				final CustomerServiceInfoRequest customerServiceInfoRequest = new CustomerServiceInfoRequest();
				for (int j = i * 5; j < i * 5 + 5 && j < uids.size(); j++)
				{
					long uid = ((Long)uids.get(j)).longValue();
					if (uid == 0)
					{
						doneWithIMSDKError();
						return;
					}
					customerServiceInfoRequest.addUID(uid);
				}
				
				requests.add(customerServiceInfoRequest);
				
				customerServiceInfoRequest.appKey = IMMyself.getAppKey();
				customerServiceInfoRequest.failureListener = new Packet.FailureListener()
				{
					@Override
					public void onCommonFailed(Packet.SendError error, long errorCode, JSONObject recvJsonObject)
					{
						fail(recvJsonObject != null ? recvJsonObject.toString(): "");
					}
				};
				customerServiceInfoRequest.recvEndListener= new Packet.ReceiveListener()
				{
					@Override
					public void onRecvEnd(JSONObject recvJsonObject)
					{	
						// Each reply removes its own batch, and the last reply to arrive calls
						// done.
						if (requests.contains(customerServiceInfoRequest))
						{
							requests.remove(customerServiceInfoRequest);
						}
						
						if (requests.size() == 0)
						{
							done();
						}
					}
				};
				customerServiceInfoRequest.checkTimeout();
			}
			
			break;
		}
		}
	}
	
	@Override
	public final void onDone()
	{
		// Reached only through done when no doneListener is set, because a listener replaces
		// onDone.
		if (csVersion > 0)
		{
			IMAppSettings.getInstance().mCustomerServiceVersion = csVersion;
			IMAppSettings.getInstance().saveFile();
		}
	}
}
