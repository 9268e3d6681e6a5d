/*
 * Covers SMS relay, leaving modes, and the exit dialog. SMS must come back oldest first. Command
 * 127 returns to the session from every mode, and ends the link when given argument 1. Cancelling
 * the back-key dialog keeps the link, while confirming it sends CLSE and finishes the activity.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMS relay, leaving modes and exit on the phone through the Runz FS2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private RunzUnit unit;

	@After
	public void end() throws Exception {
		if (unit != null) unit.end();
	}

	@Test
	public void smsRelayedInArrivalOrder() throws Exception {
		unit = RunzUnit.start(false);
		// Starting the link also starts the SMS receiver service, which is checked by its class
		// name.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("www.jchyun.com.SmartRunz2.SmsReceiverService", service.getComponent().getClassName());
		unit.call(10, 2);
		unit.sms("01011112222", "집에 가는 중");
		unit.sms("0312345678", "ok");

		// Each 40 returns one message in an XMSG frame. The text length and the number length come
		// as 16-bit values, low byte first, followed by the text and then the number. "집에 가는 중" is
		// 17 UTF-8 bytes, so the header reads 17, 0, 11, 0.
		RunzUnit.Reply r = unit.call(40);
		assertEquals("XMSG", r.frames.get(1).tag());
		byte[] text = "집에 가는 중".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new byte[] {(byte) text.length, 0, 11, 0}, Arrays.copyOf(r.data, 4));
		assertEquals("집에 가는 중01011112222", new String(r.data, 4, text.length + 11, StandardCharsets.UTF_8));
		r = unit.call(40);
		assertArrayEquals(new byte[] {2, 0, 10, 0}, Arrays.copyOf(r.data, 4));
		assertEquals("ok0312345678", new String(r.data, 4, 12, StandardCharsets.UTF_8));
		// Once the queue is empty, all four length bytes are zero.
		assertArrayEquals(new byte[4], unit.call(40).data);
	}

	@Test
	public void quitReturnsToSessionFromEachMode() throws Exception {
		unit = RunzUnit.start(true);
		// In every mode 127 answers a single OKAY and returns to the session. Only Bugs mode adds
		// a second OKAY when it is entered.
		for (int mode = RunzUnit.BUGS; mode <= RunzUnit.INEWS; mode++) {
			assertEquals(mode == RunzUnit.BUGS ? "OKAY OKAY" : "OKAY", unit.call(10, mode).tags());
			assertEquals("OKAY", unit.call(127).tags());
		}
		unit.call(10, 2);
		// Command 127 with argument 1 ends the link: OKAY, then CLSE, and the activity finishes.
		assertEquals("OKAY CLSE", unit.call(127, 1).tags());
		unit.idle(100);
		assertTrue(unit.controller.get().isFinishing());
	}

	@Test
	public void exitDialogCancelKeepsLinkAndOkEndsIt() throws Exception {
		unit = RunzUnit.start(false);
		// Cancelling the dialog leaves the activity running, and the link still answers.
		unit.back(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		RunzLink app = unit.controller.get();
		assertEquals(app.getString(R.string.exit_warning), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
		assertFalse(app.isFinishing());
		assertEquals("OKAY", unit.call(10, 1).tags());

		assertEquals("CLSE", unit.back(true).tags());
		// Confirming sends CLSE, and the activity has up to 500 × 20 ms to finish.
		for (int i = 0; i < 500 && !app.isFinishing(); i++) unit.idle(20);
		assertTrue(app.isFinishing());
	}
}
