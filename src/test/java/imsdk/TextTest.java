package imsdk;

import static org.junit.Assert.assertEquals;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextTest extends StandInTest {
	@Test
	public void aTextReachesTheOtherUser() throws Exception {
		String alice = newUserID("alice"), bob = newUserID("bob");
		login(bob, "pw-bob", true);
		IMMyself.logout();
		login(alice, "pw-alice", true);
		Result sent = new Result();
		IMMyself.sendText(bob, "hello bob", 10, sent);
		sent.assertSuccess();
		IMMyself.logout();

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
		login(bob, "pw-bob", false);
		await(30, () -> !received.isEmpty());
		assertEquals(alice + ":hello bob", received.get(0));
	}
}
