/*
 * Checks how the link starts and ends. Starting sends an OPEN frame and connects off the main
 * thread. An unknown command inside a mode answers OKAY and then CLSE and finishes the activity,
 * and a link lost from the unit side finishes it too.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the end of the link, through the Runz FS2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	@Test
	public void connectsSendsOpenAndLaunchesMode() throws Exception {
		RunzUnit unit = RunzUnit.start(false);
		assertEquals("OPEN", unit.open.tag());
		// connecting blocks: it must not hold the UI thread
		assertNotSame(Looper.getMainLooper().getThread(), ShadowRunzSocket.connectedOn);
		assertEquals("OKAY", unit.call(10, 1).tags());
		unit.end();
	}

	@Test
	public void unknownCommandInModeEndsLink() throws Exception {
		RunzUnit unit = RunzUnit.start(false);
		unit.call(10, 3);
		assertEquals("OKAY CLSE", unit.call(RunzUnit.UNKNOWN).tags());
		// The idle gives the activity time to act on the CLSE before isFinishing is checked.
		unit.idle(100);
		assertTrue(unit.controller.get().isFinishing());
		unit.end();
	}

	@Test
	public void lostLinkEndsSession() throws Exception {
		RunzUnit unit = RunzUnit.start(false);
		unit.drop();
		// The app has 500 ms to notice the dropped link.
		unit.idle(500);
		assertTrue(unit.controller.get().isFinishing());
		unit.end();
	}
}
