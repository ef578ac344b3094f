package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import app.context.AppContext;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class InitTest extends StandInTest {
	@Test
	public void initAcceptsALegalAppKeyAndRejectsAnIllegalOne() {
		// A rejected key sets the last error. A legal key still succeeds after a failed init.
		assertFalse(IMMyself.init(app(), "short-key", null));
		assertEquals("非法appKey", IMSDK.getLastError());
		assertTrue(IMMyself.init(app(), APP_KEY, null));
	}

	/** On external storage the SDK keeps its files under the directory init names for them. */
	@Test
	public void initKeepsTheFilesUnderItsOwnDirectory() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(IMMyself.init(app(), APP_KEY, null));
		// Expected path: external storage, then "chat.example", then the package name.
		File expected = new File(new File(Environment.getExternalStorageDirectory(), "chat.example"), app().getPackageName());
		assertEquals(expected.getPath(), AppContext.getStoragePath());
	}

	/** Storage is mounted but a file takes the log folder's name, so no log file can be made. */
	@Test
	public void initStartsWhenTheLogFileCannotBeMade() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// createNewFile returns true only if nothing had that name, so the log folder's name is
		// sure to be taken by a file.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "IMSDK.im").createNewFile());
		assertTrue(IMMyself.init(app(), APP_KEY, null)); // logs an error on the way
	}
}
