/*
 * Stand-in for the Runz FS2 head unit, part 2 of 3: Robolectric's BluetoothSocket shadow with both
 * directions of the link as plain byte queues. Its pipes refuse writes once the last thread that
 * read from them has ended (RunzLink reads the link from more than one thread), and wake a writer
 * that waits for room only once a second. A dropped feed fails its reads, as a lost link does.
 */
package www.jchyun.com.RunzLink;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowRunzSocket extends ShadowBluetoothSocket {
	/** From the unit to the app. */
	final Feed feed = new Feed();
	/** From the app to the unit. */
	final Feed sink = new Feed();
	/** The thread that last connected a socket. */
	static volatile Thread connectedOn = null;

	@Implementation
	@Override
	protected void connect() throws IOException {
		connectedOn = Thread.currentThread();
		super.connect();
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return feed;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		// Writes through this stream never fail, even after the socket is closed; Android's
		// Bluetooth socket stream throws IOException once it is closed.
		return new OutputStream() {
			@Override
			public void write(int b) {
				sink.feed(new byte[] {(byte) b});
			}

			@Override
			public void write(byte[] b, int off, int len) {
				sink.feed(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	/** What one side feeds, the other reads. */
	static class Feed extends InputStream {
		private byte[] data = new byte[0];
		private int pos = 0;
		volatile boolean dropped = false;

		synchronized void feed(byte[] b) {
			byte[] next = new byte[data.length - pos + b.length];
			System.arraycopy(data, pos, next, 0, data.length - pos);
			System.arraycopy(b, 0, next, data.length - pos, b.length);
			data = next;
			pos = 0;
			notifyAll();
		}

		@Override
		public synchronized int available() throws IOException {
			if (dropped) throw new IOException("link lost");
			return data.length - pos;
		}

		@Override
		public synchronized int read() throws IOException {
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (available() == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			int n = Math.min(len, available());
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
