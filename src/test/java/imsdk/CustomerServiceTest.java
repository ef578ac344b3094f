package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMSDKCustomerService.IMCustomerServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

	/**
	 * The service desk's side: the SDK refuses to log in as a customer-service account, so the
	 * test speaks the wire protocol (shared/protocol.md) for it.
	 */
	static final class ServiceDesk implements AutoCloseable {
		final Socket socket = new Socket("127.0.0.1", 19300);
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final List<JSONObject> pushes = new ArrayList<>();
		long sid, uid;
		int serial;

		ServiceDesk() throws Exception {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(SERVICE_PASSWORD.getBytes(StandardCharsets.UTF_8));
			JSONObject me = call(10003, new JSONObject().put("login", 1).put("platform", "a").put("cid", SERVICE)
					.put("password", String.format("%032x", new BigInteger(1, md5))).put("appkey", APP_KEY));
			sid = me.getLong("sid");
			uid = me.getLong("uid");
			call(10005, new JSONObject()); // the stand-in then pushes what it stores for the desk
		}

		/** Sends one request and returns its reply, keeping the pushes that come before it. */
		JSONObject call(int cmd, JSONObject body) throws Exception {
			byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
			out.writeShort(24 + json.length);
			out.writeShort(cmd);
			out.writeShort(1);
			out.writeShort(++serial);
			out.writeInt((int) sid);
			out.writeLong(uid);
			out.writeInt(0);
			out.write(json);
			out.flush();
			while (true) {
				byte[] head = new byte[24];
				in.readFully(head);
				int length = ((head[0] & 0xff) << 8) | (head[1] & 0xff), replySerial = ((head[6] & 0xff) << 8) | (head[7] & 0xff);
				byte[] reply = new byte[length - 24];
				in.readFully(reply);
				JSONObject object = new JSONObject(new String(reply, StandardCharsets.UTF_8));
				if (replySerial == 0)
					pushes.add(object);
				else
					return object;
			}
		}

		void sendText(String toCustomUserID, String text) throws Exception {
			JSONObject uids = call(10009, new JSONObject().put("appkey", APP_KEY).put("cidlist", new JSONArray().put(toCustomUserID)));
			call(10101, new JSONObject().put("msgtype", 0).put("touid", uids.getJSONArray("uidlist").getLong(0)).put("msgcontent", text));
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	@Test
	public void aUserAndTheServiceAccountTalk() throws Exception {
		String alice = newUserID("csalice");
		List<String> received = new ArrayList<>();
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			@Override
			public void onReceiveSystemText(String text, long sendTime) {
			}

			@Override
			public void onReceiveText(String customUserID, String text, long sendTime) {
				received.add(customUserID + ":" + text);
			}
		});
		login(alice, "pw", true);
		await(30, IMSDKCustomerService::isInitialized);
		Result refused = new Result();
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
		try (ServiceDesk desk = new ServiceDesk()) {
			desk.sendText(alice, "how can I help?");
			assertEquals("help me", desk.pushes.get(0).getString("msgcontent"));
		}
		await(30, () -> received.contains(SERVICE + ":how can I help?"));
		IMMyself.logout();
	}
}
