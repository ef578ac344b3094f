/*
 * Checks the SDK's customer-service support against the test server. It covers the account list
 * synced at login and fetched on request, the per-account cache kept by IMCustomerServiceMgr, and
 * a conversation in which a user writes to "#CustomerService" and a raw desk client answers.
 * Logging out resets the initialized flag, so each test that needs the list waits for both the
 * listener and the flag after a login.
 */
package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.model.kefu.IMCustomerServiceMgr;
import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMSDKCustomerService.IMCustomerServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CustomerServiceTest extends StandInTest {
	/** The customer-service account of the stand-in's stubs/customer_service.json. */
	static final String SERVICE = "service_1", SERVICE_PASSWORD = "service1";

	@Test
	public void afterLoginTheAccountsAreSyncedAndCanBeFetchedAgain() throws Exception {
		// Nothing is initialized before login; the callback is counted so the wait below needs
		// both the callback and the flag.
		assertFalse(IMSDKCustomerService.isInitialized());
		int[] inited = new int[1];
		IMSDKCustomerService.setOnInitializedListener(() -> inited[0]++);
		login(newUserID("csuser"), "pw", true);
		await(30, () -> inited[0] > 0 && IMSDKCustomerService.isInitialized());
		assertTrue(IMSDKCustomerService.getList().contains(SERVICE));
		IMCustomerServiceInfo info = IMSDKCustomerService.getCustomerServiceInfo(SERVICE);
		assertEquals(SERVICE, info.getID());
		assertEquals("Service One", info.getNickName());
		assertEquals("service1@example.com", info.getEmail());
		assertNull(IMSDKCustomerService.getCustomerServiceInfo("nobody"));

		Object[] fetched = new Object[1];
		// The result arrives as a List of IMCustomerServiceInfo; a failure stores a string
		// instead, so the List cast below fails the test rather than the wait hanging.
		IMSDKCustomerService.request("", 10, new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object result) {
				fetched[0] = result;
			}

			@Override
			public void onFailure(String error) {
				fetched[0] = "failed " + error;
			}
		});
		await(30, () -> fetched[0] != null);
		List<?> list = (List<?>) fetched[0];
		assertEquals(1, list.size());
		assertEquals(SERVICE, ((IMCustomerServiceInfo) list.get(0)).getID());
		IMMyself.logout();
		assertFalse(IMSDKCustomerService.isInitialized());
	}

	@Test
	public void accountDataWithoutAnOptionalKeyLeavesOneCachedEntry() throws Exception {
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		IMCustomerServiceMgr services = IMCustomerServiceMgr.getInstance();
		JSONObject desk = new JSONObject().put("uid", 42).put("cid", "desk_2").put("email", "").put("nickname", "Desk")
				.put("tel", "").put("v", 1);
		// The first call caches the account under uid 42 with an empty fid; the second passes the
		// same uid with no fid key, and both must return an entry. Removing uid 42 then leaves
		// nothing, which shows the two calls filled one cache slot rather than two.
		assertNotNull(services.getCSInfo(new JSONObject(desk.toString()).put("fid", "")));
		assertNotNull(services.getCSInfo(desk)); // the same account again, without a photo ("fid")
		services.removeCSInfo(42);
		assertNull(services.getCSInfo(42));
	}

	@Test
	public void aUserAndTheServiceAccountTalk() throws Exception {
		String alice = newUserID("csalice");
		List<String> received = new ArrayList<>();
		recordTexts(received);
		login(alice, "pw", true);
		await(30, IMSDKCustomerService::isInitialized);
		Result refused = new Result();
		// The SDK must refuse a login as the service account, and the error string is compared
		// verbatim.
		IMMyself.logout();
		IMMyself.setCustomUserID(SERVICE);
		IMMyself.setPassword(SERVICE_PASSWORD);
		IMMyself.login(false, 10, refused);
		await(30, () -> refused.value != null);
		assertEquals("Client can't login customer service account", refused.value);

		login(alice, "pw", false);
		// The chat screen's "#CustomerService" path: IMChatView sends to that id once app info is in.
		Result asked = new Result();
		IMMyself.sendText("#CustomerService", "help me", 10, asked);
		asked.assertSuccess();
		// The desk logs in through a raw protocol client, since the step above shows the SDK
		// refuses service accounts.
		try (RawClient desk = new RawClient(SERVICE, SERVICE_PASSWORD, false)) {
			desk.call(10005, new JSONObject()); // the stand-in then pushes what it stores for the desk
			// The first uidlist entry of the reply becomes touid below, so the desk's answer
			// addresses alice by number.
			long aliceUID = desk.call(10009, new JSONObject().put("appkey", APP_KEY)
					.put("cidlist", new JSONArray().put(alice))).getJSONArray("uidlist").getLong(0);
			desk.call(10101, new JSONObject().put("msgtype", 0).put("touid", aliceUID).put("msgcontent", "how can I help?"));
			// The desk's first push must be alice's text, which shows "#CustomerService" routed it
			// to this account.
			assertEquals("help me", desk.mPushes.get(0).getString("msgcontent"));
		}
		// recordTexts stores each text as sender:text, so the reply must be credited to the
		// service account's custom id.
		await(30, () -> received.contains(SERVICE + ":how can I help?"));
	}
}
