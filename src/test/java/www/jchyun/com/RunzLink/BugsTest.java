/*
 * Drives the app's Bugs mode over the link. Each test starts a RunzUnit and enters mode 0 with
 * command 10, then sends unit commands through call() or poll(), fakes broadcasts from the Bugs
 * player with fromBugs(), and checks either the replies or the commands broadcast toward the
 * player. The unit field is shared by the helpers and by the @After method, which ends the link
 * even when an assertion has failed.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mode launch and Bugs mode (remote control, play status, playlist) through the Runz FS2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BugsTest {
	private RunzUnit unit;

	@After
	public void end() throws Exception {
		if (unit != null) unit.end();
	}

	/**
	 * Entering Bugs mode answers with two OKAY frames. Byte 4 of the second frame must be 1 when
	 * start was given true and 0 otherwise, so it reports whether the Bugs package was found.
	 */
	private RunzUnit bugsMode(boolean installed) throws Exception {
		unit = RunzUnit.start(installed);
		RunzUnit.Reply r = unit.call(10, 0);
		assertEquals("OKAY OKAY", r.tags());
		assertEquals(installed ? 1 : 0, r.frames.get(1).bytes[4]);
		return unit;
	}

	/**
	 * The extras come as alternating key and value. A Long or Boolean keeps its type and any other
	 * value is cast to Integer, so a String value would throw ClassCastException. The 50 ms idle
	 * lets the app handle the broadcast before the next command.
	 */
	private void fromBugs(String action, Object... extras) {
		Intent i = new Intent("com.tortara.android.bugs." + action);
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Long) i.putExtra((String) extras[k], (Long) extras[k + 1]);
			else if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
			else i.putExtra((String) extras[k], (Integer) extras[k + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		unit.idle(50);
	}

	/** The commands RunzLink sent to the Bugs player, but its info and progress polls, as "command key=value". */
	private static List<String> toBugs() {
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			String c = i.getStringExtra("command");
			// Only MEDIA_BUTTON broadcasts count, and the info and progress requests are dropped,
			// so the list holds just the commands a test caused.
			if (!"com.tortara.android.bugs.partner.action.MEDIA_BUTTON".equals(i.getAction()) || "info".equals(c) || "progress".equals(c)) continue;
			// Each of these integer extras that is present is appended. For example, an open
			// carrying playpos 4 reads "open playpos=4".
			for (String key : new String[] {"repeatmode", "shufflemode", "playpos"}) {
				if (i.hasExtra(key)) c += " " + key + "=" + i.getIntExtra(key, -1);
			}
			sent.add(c);
		}
		return sent;
	}

	@Test
	public void installedFlagWithoutBugs() throws Exception {
		bugsMode(false);
	}

	@Test
	public void remoteControlReachesBugsPlayer() throws Exception {
		bugsMode(true);
		// Every command gets argument 4, but the expected list shows that only 25 and 26 use it.
		// Both 20 and 21 map to togglepause, 22 to next and 23 to previous. 25 gives shufflemode
		// 1, and 26 opens the track at playpos 4.
		for (int c : new int[] {20, 21, 22, 23, 25, 26}) unit.call(c, 4);
		unit.idle(50);
		assertEquals(Arrays.asList("togglepause", "togglepause", "next", "previous", "shufflemode shufflemode=1", "open playpos=4"), toBugs());
	}

	@Test
	public void repeatCyclesFromReportedMode() throws Exception {
		bugsMode(true);
		// Each round reports a repeat mode and then asks 24 for the next one. The expected results
		// 0→1, 1→2 and 2→0 show that the cycle starts from the mode Bugs reported.
		for (int mode = 0; mode < 3; mode++) {
			fromBugs("repeatmodechanged", "repeatmode", mode);
			unit.call(24);
		}
		unit.idle(50);
		assertEquals(Arrays.asList("repeatmode repeatmode=1", "repeatmode repeatmode=2", "repeatmode repeatmode=0"), toBugs());
	}

	@Test
	public void playStatusFollowsBugsPlayer() throws Exception {
		bugsMode(true);
		fromBugs("playstateinfo", "playpos", 3, "isplaying", true, "repeatmode", 2, "shufflemode", 1);
		fromBugs("progressinfo", "position", 30000L, "duration", 120000L);
		// The status reply is 18 bytes. The index takes bytes 0 and 1, low byte first. Byte 2 is
		// the state (1 for playing), byte 3 is repeat, byte 4 is shuffle and byte 5 is percent.
		// Position and duration follow as int32 at 6 and 10. Here 30000 of 120000 ms gives a
		// percent of 25.
		byte[] d = unit.call(30).data;
		assertEquals(18, d.length);
		assertArrayEquals(new byte[] {3, 0, 1, 2, 1, 25}, Arrays.copyOf(d, 6));
		assertEquals(30000, RunzUnit.int32(d, 6));
		assertEquals(120000, RunzUnit.int32(d, 10));

		fromBugs("metachanged", "playpos", 4);
		fromBugs("playstatechanged", "isplaying", false);
		fromBugs("shufflemodechanged", "shufflemode", 0);
		// The three broadcasts change the index to 4, the state to paused and shuffle to off.
		// Repeat stays at 2, and percent reads 0.
		assertArrayEquals(new byte[] {4, 0, 0, 2, 0, 0}, Arrays.copyOf(unit.call(30).data, 6));
	}

	@Test
	public void queueChangeMarkedOnce() throws Exception {
		bugsMode(true);
		fromBugs("playstatechanged", "isplaying", true);
		fromBugs("queuechanged");
		// A queue change adds bit 7 to the state: 129 is 128 plus 1 for playing. The next read
		// shows 1 alone, so the mark is cleared once it has been reported.
		assertEquals(129, unit.call(30).data[2] & 0xff);
		assertEquals(1, unit.call(30).data[2]);
	}

	@Test
	public void smsRidesOnceOnPlayStatus() throws Exception {
		bugsMode(true);
		unit.sms("0101234", "안녕 hi");
		// A pending SMS rides after the 14 status bytes that come before it. Bytes 14 to 17 hold
		// the text length and the number length, 16 bits each with the low byte first. The text
		// follows, then the number. "안녕 hi" is 9 UTF-8 bytes and the number is 7, which gives 18 +
		// 9 + 7 = 34.
		byte[] d = unit.call(30).data;
		byte[] text = "안녕 hi".getBytes(StandardCharsets.UTF_8);
		assertEquals(18 + text.length + 7, d.length);
		assertArrayEquals(new byte[] {(byte) text.length, 0, 7, 0}, Arrays.copyOfRange(d, 14, 18));
		assertEquals("안녕 hi0101234", new String(d, 18, text.length + 7, StandardCharsets.UTF_8));
		// The message is sent only once, so the next status is back to 18 bytes.
		assertEquals(18, unit.call(30).data.length);
	}

	@Test
	public void playlistCarriesTitles() throws Exception {
		bugsMode(true);
		for (String title : new String[] {"첫 노래", "Second"}) {
			ContentValues row = new ContentValues();
			row.put("track_title", title);
			row.put("artist_nm", "Artist of " + title);
			RuntimeEnvironment.getApplication().getContentResolver().insert(BugsPlaylistProvider.PLAYLIST, row);
		}
		// Command 31 starts reading the Bugs playlist, and polling 32 until it returns 1 means the
		// read is done.
		unit.call(31);
		assertEquals(1, unit.poll(32).data[0]);
		// a second read while the first reader waits: it replaces that reader
		unit.call(31);
		assertEquals(1, unit.poll(32).data[0]);
		assertFalse(unit.controller.get().isFinishing());
		// Command 33 returns two files. The first has one length byte per title: "첫 노래" is 10
		// UTF-8 bytes and "Second" is 6. The second file holds the titles back to back.
		List<byte[]> files = unit.call(33).files;
		byte[] first = "첫 노래".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new byte[] {(byte) first.length, 6}, files.get(0));
		assertEquals("첫 노래Second", new String(files.get(1), StandardCharsets.UTF_8));
	}

	@Test
	public void playlistWithoutBugsIsAnError() throws Exception {
		bugsMode(false);
		unit.call(31);
		// When the Bugs package is missing, the playlist read ends with result 2.
		assertEquals(2, unit.poll(32).data[0]);
	}
}
