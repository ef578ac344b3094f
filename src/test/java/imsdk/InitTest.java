package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import org.junit.Test;

public class InitTest extends StandInTest {
	@Test
	public void initAcceptsALegalAppKeyAndRejectsAnIllegalOne() {
		assertFalse(IMMyself.init(app(), "short-key", null));
		assertEquals("非法appKey", IMSDK.getLastError());
		assertTrue(IMMyself.init(app(), APP_KEY, null));
	}
}
