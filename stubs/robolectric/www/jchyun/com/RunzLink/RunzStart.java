/*
 * The start: the web, Bugs playlist and Runz FS2 stand-ins, RunzLink launched with Robolectric,
 * then a script of the unit's commands from the file -Dscript=FILE (see the README), each line
 * printed with what came back. Run it with: mvn -q test -Dtest=RunzStart -Dscript=stubs/start.txt
 */
package www.jchyun.com.RunzLink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RunzStart {
	private static final String BUGS_COMMAND = "com.tortara.android.bugs.partner.action.MEDIA_BUTTON";

	private RunzUnit unit;
	private Application app;
	private int requestsSeen = 0;
	private int broadcastsSeen = 0;
	private int toastsSeen = 0;

	@Test
	public void run() throws IOException {
		String script = System.getProperty("script", "stubs/start.txt");
		app = RuntimeEnvironment.getApplication();
		unit = RunzUnit.start(true);
		System.out.println("start: RunzLink connected to the Runz FS2");
		print(unit.open);
		news();
		for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
			int comment = line.startsWith("#") ? 0 : line.indexOf(" #");
			if (comment >= 0) line = line.substring(0, comment);
			line = line.trim();
			if (line.isEmpty()) continue;
			System.out.println("> " + line);
			if (unit.closed) {
				System.out.println("  (the link has ended)");
				continue;
			}
			run(line);
			news();
		}
		System.out.println("> end of script");
		print(null, unit.end());
		news();
	}

	private void run(String line) throws IOException {
		String[] w = line.split("\\s+");
		if (w[0].equals("sms")) {
			unit.sms(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).trim());
			unit.idle(250);
		} else if (w[0].equals("bugs")) {
			Intent i = new Intent("com.tortara.android.bugs." + w[1]);
			for (int k = 2; k < w.length; k++) {
				String key = w[k].substring(0, w[k].indexOf('='));
				String value = w[k].substring(key.length() + 1);
				if (value.equals("true") || value.equals("false")) i.putExtra(key, Boolean.parseBoolean(value));
				else if (value.endsWith("L")) i.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
				else i.putExtra(key, Integer.parseInt(value));
			}
			app.sendBroadcast(i);
			unit.idle(300);
		} else if (w[0].equals("track")) {
			String[] f = line.substring(5).trim().split("\\|", -1);
			ContentValues row = new ContentValues();
			row.put("track_title", f[0]);
			row.put("artist_nm", f.length > 1 ? f[1] : "");
			row.put("album_title", f.length > 2 ? f[2] : "");
			row.put("duration", f.length > 3 ? f[3] : "");
			row.put("album_small_image_url", f.length > 4 ? f[4] : "");
			app.getContentResolver().insert(BugsPlaylistProvider.PLAYLIST, row);
		} else if (w[0].equals("back")) {
			print(null, unit.back(true));
		} else {
			command(w);
		}
	}

	private void command(String[] w) throws IOException {
		int c = Integer.parseInt(w[0]);
		int mode = unit.mode;
		RunzUnit.Reply r;
		boolean radio = mode == RunzUnit.IRADIO || mode == RunzUnit.INEWS;
		if (radio && (c == 30 || c == 60) && w.length > 1 && !w[1].matches("-?\\d+")) {
			r = unit.preset(c, w[1]);
		} else if (c == 81 && mode >= RunzUnit.BUGS) {
			r = unit.userStocks(Arrays.asList(w).subList(1, w.length));
		} else {
			int[] cmd = new int[w.length];
			for (int k = 0; k < w.length; k++) cmd[k] = Integer.parseInt(w[k]);
			int a1 = cmd.length > 1 ? cmd[1] : 0;
			boolean poll = c == 72 && mode >= RunzUnit.BUGS
					|| (c == 21 && mode == RunzUnit.IRADIO || c == 51 && mode == RunzUnit.INEWS) && a1 != 1
					|| c == 32 && mode == RunzUnit.BUGS;
			r = poll ? unit.poll(cmd) : unit.call(cmd);
		}
		print(c, mode, r);
		// playback changes reach the status that the player broadcasts once a second
		boolean playback = radio && Arrays.asList(23, 24, 25, 28, 29, 30).contains(mode == RunzUnit.INEWS ? c - 30 : c);
		unit.idle(playback ? 1500 : 200);
	}

	private static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, Charset.forName("EUC-KR"));
		}
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	private static void print(RunzUnit.Frame f) {
		StringBuilder s = new StringBuilder("  <- " + f.tag());
		if (f.size() > 0) s.append(" size ").append(f.size());
		if (f.tag().equals("OKAY") && RunzUnit.int32(f.bytes, 4) != 0) s.append(" byte4 ").append(f.bytes[4]);
		System.out.println(s);
	}

	private void print(Integer c, RunzUnit.Reply r) {
		print(c, unit.mode, r);
	}

	private void print(Integer c, int mode, RunzUnit.Reply r) {
		for (RunzUnit.Frame f : r.frames) print(f);
		if (r.data != null) printData(c, mode, r.data);
		if (r.lists != null) {
			for (int n = 0; n < r.lists.size(); n++) {
				List<String> entries = new ArrayList<String>();
				for (byte[] e : r.lists.get(n)) entries.add(text(e));
				System.out.println("  list " + (n + 1) + " (" + entries.size() + "): " + String.join(" | ", entries));
			}
			if (r.lists.isEmpty()) System.out.println("  no lists");
		}
		if ((c != null) && (c == 83 || c == 84) && r.files == null && !unit.closed) System.out.println("  (no file yet; the link goes on)");
		if (r.files != null) {
			if (c == 33) {
				// bugsi.dat holds a length byte for each title in bugsd.dat
				List<String> titles = new ArrayList<String>();
				int at = 0;
				for (byte len : r.files.get(0)) {
					titles.add(text(Arrays.copyOfRange(r.files.get(1), at, at + (len & 0xff))));
					at += len & 0xff;
				}
				System.out.println("  playlist: " + String.join(" | ", titles));
			} else {
				for (int n = 0; n < 2; n++) {
					System.out.println("  file " + (n + 1) + ": " + text(r.files.get(n)).trim().replace("\r\n", " | "));
				}
			}
		}
	}

	private static void printData(Integer c, int mode, byte[] d) {
		int sms = -1;
		if (c != null && c == 30 && mode == RunzUnit.BUGS) {
			System.out.println("  index " + u16(d, 0) + ", state " + (d[2] & 0xff) + ", repeat " + d[3] + ", shuffle " + d[4]
					+ ", percent " + d[5] + ", position " + RunzUnit.int32(d, 6) + ", duration " + RunzUnit.int32(d, 10));
			sms = 14;
		} else if (c != null && (c == 26 && mode == RunzUnit.IRADIO || c == 56 && mode == RunzUnit.INEWS)) {
			System.out.println("  genre " + RunzUnit.int32(d, 0) + ", index " + RunzUnit.int32(d, 4) + ", playing "
					+ RunzUnit.int32(d, 8) + ", codec " + RunzUnit.int32(d, 12));
			sms = 16;
		} else if (c != null && c == 40 && mode == RunzUnit.USBSMS) {
			sms = 0;
		} else {
			StringBuilder s = new StringBuilder("  data:");
			for (byte b : d) s.append(' ').append(b & 0xff);
			System.out.println(s);
		}
		if (sms >= 0) {
			int smsLen = u16(d, sms);
			int numberLen = u16(d, sms + 2);
			if (smsLen + numberLen == 0) System.out.println("  no sms");
			else System.out.println("  sms \"" + text(Arrays.copyOfRange(d, sms + 4, sms + 4 + smsLen)) + "\" from "
					+ text(Arrays.copyOfRange(d, sms + 4 + smsLen, sms + 4 + smsLen + numberLen)));
		}
	}

	/** What happened beside the link: web requests, commands to the Bugs player, toasts. */
	private void news() {
		List<String> requests = new ArrayList<String>(unit.web.requests);
		for (; requestsSeen < requests.size(); requestsSeen++) System.out.println("  web: " + requests.get(requestsSeen));
		List<Intent> broadcasts = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
			Intent i = broadcasts.get(broadcastsSeen);
			String command = i.getStringExtra("command");
			if (!BUGS_COMMAND.equals(i.getAction()) || "info".equals(command) || "progress".equals(command)) continue;
			StringBuilder s = new StringBuilder("  to the Bugs player: " + command);
			Bundle extras = i.getExtras();
			for (String key : extras.keySet()) if (!key.equals("command")) s.append(' ').append(key).append('=').append(extras.get(key));
			System.out.println(s);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			ShadowToast toast = Shadow.extract(toasts.get(toastsSeen));
			System.out.println("  toast: " + ReflectionHelpers.getField(toast, "text"));
		}
	}
}
