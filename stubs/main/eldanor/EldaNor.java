/*
 * Stand-in for the AAC stream player library (package eldanor), compiled with the app. It decodes
 * and plays nothing: playAsync() reads the stream from its URL on a thread of its own and reports
 * through the PlayerCallback as the library does; stop() ends the read.
 */
package eldanor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class EldaNor {
	private final PlayerCallback callback;
	private final int audioBufferCapacityMs;
	private volatile boolean stopped = false;

	protected EldaNor(PlayerCallback callback, int audioBufferCapacityMs) {
		this.callback = callback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, "EldaNor").start();
	}

	public void stop() {
		stopped = true;
	}

	private void play(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			callback.playerStarted();
			byte[] buf = new byte[4096];
			while (!stopped && in.read(buf) > 0) {
				callback.playerPCMFeedBuffer(true, audioBufferCapacityMs, audioBufferCapacityMs);
			}
		} catch (IOException e) {
			callback.playerException(e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			callback.playerPCMFeedBuffer(false, 0, audioBufferCapacityMs);
			callback.playerStopped(0);
		}
	}
}
