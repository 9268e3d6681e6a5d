/*
 * Stand-in for the Runz FS2 head unit, part 3 of 3: pairs itself with Robolectric's Bluetooth
 * shadows, launches RunzLink and speaks the unit's side of the protocol over the socket that
 * RunzLink opens. While it waits for RunzLink it idles Robolectric's main looper, as RunzLink's
 * threads post to it. Needs ShadowRunzDevice and ShadowRunzSocket (robolectric.properties).
 */
package www.jchyun.com.RunzLink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class RunzUnit {
	/** The unit's idea of the app's mode: from its last [10 m] and [127]. */
	public static final int SESSION = -1, IDLE = -2, BUGS = 0, IRADIO = 1, USBSMS = 2, INEWS = 3;
	/** A command that no mode knows: it ends the link. */
	public static final int UNKNOWN = 99;
	private static final long TIMEOUT_MS = 20000;
	private static final int NONE = 0, STATUS = 1, LIST = 2, FILES = 3, END = 4;

	public final ActivityController<RunzLink> controller;
	public final WebStandIn web;
	public final Frame open;
	public int mode = SESSION;
	public boolean closed = false;
	private final ShadowRunzSocket.Feed toApp;
	private final ShadowRunzSocket.Feed fromApp;

	/** A 24-byte frame from the app. */
	public static class Frame {
		public final byte[] bytes;

		Frame(byte[] bytes) {
			this.bytes = bytes;
		}

		public String tag() {
			return new String(bytes, 0, 4, StandardCharsets.US_ASCII);
		}

		public int size() {
			return int32(bytes, 12);
		}
	}

	/** What came back for one command. */
	public static class Reply {
		public final List<Frame> frames = new ArrayList<Frame>();
		/** The data of a status frame. */
		public byte[] data = null;
		/** A list transfer's lists, each as its entries. */
		public List<List<byte[]>> lists = null;
		/** A file transfer's two files; stays null when the app sent CLSE instead. */
		public List<byte[]> files = null;

		public String tags() {
			StringBuilder b = new StringBuilder();
			for (Frame f : frames) b.append(b.length() > 0 ? " " : "").append(f.tag());
			return b.toString();
		}
	}

	/** Pairs a Runz FS2, launches RunzLink and reads its OPEN; with bugs, the Bugs app is installed too. */
	public static RunzUnit start(boolean bugs) throws IOException {
		WebStandIn web = WebStandIn.start();
		if (bugs) BugsPlaylistProvider.register(RuntimeEnvironment.getApplication());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Runz FS2");
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
		ShadowRunzDevice.socket = null;
		ActivityController<RunzLink> controller = Robolectric.buildActivity(RunzLink.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			BluetoothSocket socket = ShadowRunzDevice.socket;
			if (socket == null) throw new IOException("RunzLink opened no socket: " + ShadowToast.getTextOfLatestToast());
			return new RunzUnit(web, controller, (ShadowRunzSocket) Shadow.extract(socket));
		} catch (IOException e) {
			controller.pause().stop().destroy();
			throw e;
		}
	}

	private RunzUnit(WebStandIn web, ActivityController<RunzLink> controller, ShadowRunzSocket socket) throws IOException {
		this.web = web;
		this.controller = controller;
		this.toApp = socket.feed;
		this.fromApp = socket.sink;
		this.open = frame();
	}

	static int int32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static byte[] header(String tag) {
		byte[] p = new byte[24];
		for (int i = 0; i < 4; i++) {
			p[i] = (byte) tag.charAt(i);
			p[20 + i] = (byte) (p[i] ^ 0xff);
		}
		return p;
	}

	/** The broadcast that the SMS app sends for each message it passes on. */
	public void sms(String number, String text) {
		Intent i = new Intent("www.jchyun.com.RunzLink.SMS_SEND");
		i.putExtra("number", number);
		i.putExtra("sms", text);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle(50);
	}

	/** The link is lost: RunzLink's reads fail from now on. */
	public void drop() {
		toApp.dropped = true;
		closed = true;
	}

	/** Runs Robolectric's main looper for ms milliseconds. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	private byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (got < n) {
			int available = fromApp.available();
			if (available > 0) {
				got += fromApp.read(b, got, Math.min(available, n - got));
			} else if (System.currentTimeMillis() > deadline) {
				throw new IOException("RunzLink sent " + got + " of " + n + " bytes; last toast: " + ShadowToast.getTextOfLatestToast());
			} else {
				idle(0);
			}
		}
		return b;
	}

	public Frame frame() throws IOException {
		return new Frame(read(24));
	}

	/** Sends a command with its ints, and data after it (or null). */
	public void send(int[] cmd, byte[] data) {
		byte[] p = new byte[48];
		System.arraycopy(header("WRTE"), 0, p, 0, 24);
		p[12] = 24;
		for (int i = 0; i < cmd.length; i++) {
			for (int j = 0; j < 4; j++) p[24 + i * 4 + j] = (byte) (cmd[i] >> (8 * j));
		}
		toApp.feed(p);
		if (data != null) toApp.feed(data);
	}

	public Reply call(int... cmd) throws IOException {
		return call(cmd, null);
	}

	/** Sends a command and reads all that the app answers to it in the current mode. */
	public Reply call(int[] cmd, byte[] data) throws IOException {
		Reply r = new Reply();
		send(cmd, data);
		if (mode == IDLE || closed) return r;
		r.frames.add(frame());
		int c = cmd[0];
		int a1 = cmd.length > 1 ? cmd[1] : 0;
		if (mode == SESSION) {
			if (c == 10) {
				if (a1 == BUGS) r.frames.add(frame());
				mode = (a1 >= BUGS && a1 <= INEWS) ? a1 : IDLE;
			}
			return r;
		}
		if (c == 127) {
			if (mode == USBSMS && a1 == 1) close(r);
			else mode = SESSION;
			return r;
		}
		switch (kind(c, a1)) {
		case STATUS:
			Frame f = frame();
			r.frames.add(f);
			r.data = read(f.size());
			break;
		case LIST:
			r.lists = lists();
			break;
		case FILES:
			r.files = files(r);
			break;
		case END:
			close(r);
			break;
		default:
			break;
		}
		return r;
	}

	private int kind(int c, int a1) {
		if (c == 71 || c == 82) return LIST;
		if (c == 72) return STATUS;
		if (c == 83 || c == 84) return FILES;
		if (c == 70 || c == 80 || c == 81) return NONE;
		switch (mode) {
		case BUGS:
			if (c == 30 || c == 32) return STATUS;
			if (c == 33) return FILES;
			if (c == 12 || (c >= 20 && c <= 26) || c == 31) return NONE;
			break;
		case IRADIO:
			if (c == 22) return LIST;
			if (c == 26 || (c == 21 && a1 != 1)) return STATUS;
			if (c >= 20 && c <= 30) return NONE;
			break;
		case INEWS:
			if (c == 52) return LIST;
			if (c == 56 || (c == 51 && a1 != 1)) return STATUS;
			if (c >= 50 && c <= 60) return NONE;
			break;
		case USBSMS:
			if (c == 40) return STATUS;
			break;
		default:
			break;
		}
		return END;
	}

	/** Repeats a poll until the first byte of its answer is not 0, up to a bound. */
	public Reply poll(int... cmd) throws IOException {
		Reply r = call(cmd);
		for (int i = 0; i < 200 && r.data != null && r.data[0] == 0; i++) {
			idle(50);
			r = call(cmd);
		}
		return r;
	}

	/** Preset play ([30 n] in iRadio, [60 n] in iNews): n bytes follow, a 2-byte URL length and the URL. */
	public Reply preset(int cmd, String url) throws IOException {
		byte[] u = url.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[u.length + 2];
		data[0] = (byte) u.length;
		data[1] = (byte) (u.length >> 8);
		System.arraycopy(u, 0, data, 2, u.length);
		return call(new int[] {cmd, data.length}, data);
	}

	/** [81]: up to 12 six-character stock codes follow as a zero-filled 72-byte block. */
	public Reply userStocks(List<String> codes) throws IOException {
		byte[] data = new byte[72];
		for (int i = 0; i < codes.size() && i < 12; i++) {
			byte[] c = codes.get(i).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(c, 0, data, i * 6, Math.min(6, c.length));
		}
		return call(new int[] {81}, data);
	}

	private void close(Reply r) throws IOException {
		Frame f = frame();
		r.frames.add(f);
		if (!f.tag().equals("CLSE")) throw new IOException("expected CLSE, got " + f.tag());
		closed = true;
	}

	private List<List<byte[]>> lists() throws IOException {
		List<List<byte[]>> pages = new ArrayList<List<byte[]>>();
		pages.add(new ArrayList<byte[]>());
		while (true) {
			Frame f = frame();
			byte[] page = read(f.size());
			toApp.feed(header("OKAY"));
			String tag = new String(page, 0, 4, StandardCharsets.US_ASCII);
			if (tag.equals("STOP")) break;
			if (tag.equals("END-")) pages.add(new ArrayList<byte[]>());
			else pages.get(pages.size() - 1).add(page);
		}
		// index pages hold a 2-byte length for each entry of the data pages that follow them
		List<List<byte[]>> lists = new ArrayList<List<byte[]>>();
		for (int n = 0; n + 2 < pages.size(); n += 2) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (byte[] p : pages.get(n + 1)) data.write(p, 6, fill(p) - 6);
			byte[] all = data.toByteArray();
			List<byte[]> entries = new ArrayList<byte[]>();
			int at = 0;
			for (byte[] p : pages.get(n)) {
				for (int i = 6; i + 1 < fill(p); i += 2) {
					int len = (p[i] & 0xff) | (p[i + 1] & 0xff) << 8;
					byte[] e = new byte[len];
					System.arraycopy(all, at, e, 0, len);
					entries.add(e);
					at += len;
				}
			}
			lists.add(entries);
		}
		return lists;
	}

	private static int fill(byte[] page) {
		return (page[4] & 0xff) | (page[5] & 0xff) << 8;
	}

	private List<byte[]> files(Reply r) throws IOException {
		List<byte[]> files = new ArrayList<byte[]>();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		while (files.size() < 2) {
			Frame f = frame();
			if (f.tag().equals("CLSE")) {
				r.frames.add(f);
				return null;
			}
			if (f.tag().equals("OKAY")) {
				files.add(file.toByteArray());
				file.reset();
			} else {
				file.write(read(f.size()));
				toApp.feed(header("OKAY"));
			}
		}
		return files;
	}

	/** The phone's Back key, then OK or Cancel in the exit dialog; OK ends the link with CLSE. */
	public Reply back(boolean ok) throws IOException {
		controller.get().onBackPressed();
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		Reply r = new Reply();
		if (ok) close(r);
		else idle(50);
		return r;
	}

	/** Ends the link if the app has not (an unknown command in a mode, else Back and OK), then destroys RunzLink. */
	public Reply end() throws IOException {
		Reply r = new Reply();
		try {
			if (!closed) r = (mode >= BUGS) ? call(UNKNOWN) : back(true);
			long deadline = System.currentTimeMillis() + TIMEOUT_MS;
			while (!controller.get().isFinishing() && System.currentTimeMillis() < deadline) idle(10);
		} finally {
			controller.pause().stop().destroy();
			idle(100);
		}
		return r;
	}
}
