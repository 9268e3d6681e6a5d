/*
 * Runs a background radio player thread that turns a station link into a stream address and plays
 * it through an EldaNor instance. Other code sets the public static mode and url fields, and run()
 * polls mode every pass: PLAY resolves the stream and starts playback, TOGGLE pauses or resumes
 * it, and STOP releases it. While idle, the thread broadcasts the station metadata about once a
 * second. A broadcast receiver forwards play, toggle and stop intents as messages to a Handler
 * given by the caller. The PlayerCallback methods update volatile flags, and every stop path polls
 * these flags until playback has ended.
 */
package www.jchyun.com.RunzLink;

import eldanor.EldaNor;
import eldanor.ArrayEldaNor;
import eldanor.ArrayDecoder;
import eldanor.PlayerCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import www.jchyun.com.RunzLink.stream.M3uParser;
import www.jchyun.com.RunzLink.stream.PlaylistParser;
import www.jchyun.com.RunzLink.stream.PlsParser;

/**
 * All state is static, so a second instance replaces the receiver, the handlers and the player
 * that the first instance used.
 */
public class RunzPlayerThread extends Thread implements PlayerCallback {
	/**
	 * Action of the status broadcast that send_radio_meta sends with the station_url, codec_type,
	 * song_title and play_status extras.
	 */
	public static final String RUNZPLAYER_UPDATE_STATUS = "www.jchyun.com.RunzLink.UPDATE_STATUS";

	public static final String RUNZPLAYER_TOGGLE_CMD = "www.jchyun.com.RunzLink.TOGGLE";
	public static final String RUNZPLAYER_PLAY_CMD = "www.jchyun.com.RunzLink.PLAY";
	public static final String RUNZPLAYER_STOP_CMD = "www.jchyun.com.RunzLink.STOP";

	/**
	 * Values of mode that run() dispatches on; any other value is reset to RUNZPLAYER_IDLE.
	 */
	public static final int RUNZPLAYER_IDLE = 0;
	public static final int RUNZPLAYER_PLAY = 1;
	public static final int RUNZPLAYER_TOGGLE = 2;
	public static final int RUNZPLAYER_STOP = 3;

	/**
	 * Message codes that the receiver sends to mHandler; they have the same numbers as the mode
	 * values, for example PLAY is 1 in both.
	 */
	public static final int RUNZPLAYER_MSG_IDLE = 0;
	public static final int RUNZPLAYER_MSG_PLAY = 1;
	public static final int RUNZPLAYER_MSG_TOGGLE = 2;
	public static final int RUNZPLAYER_MSG_STOP = 3;

	private Context ctx = null;
	private static RunzPlayerReceiver mRunzPlayerReceiver = null;
	private static Handler mRunzLinkHandler = null;
	private static Handler mHandler = null;

	/**
	 * Written from outside and read on every pass of run(); volatile so the loop sees the new
	 * value without locking.
	 */
	public static volatile int mode = 0;
	public static volatile int radio_mode;
	public static volatile String url = null;
	/**
	 * Cleared only by cancel(); the network helpers check it between blocking steps so that they
	 * can give up early.
	 */
	private static volatile boolean mRun = false;
	private static boolean radio_status = false;
	/**
	 * Counts 100 ms idle ticks; it is reset to 0 after play and toggle, so the next status
	 * broadcast comes about one second later.
	 */
	private static int delay = 0;
	private static String codec_type = null;
	private static String song_title = null;
	private static String station_url = null;
	private static EldaNor eldaNor = null;
	/**
	 * Set only by the PlayerCallback methods; the stop-wait loops spin until both flags are false.
	 */
	private static volatile boolean aac_play_status = false;
	private static volatile boolean aac_pcm_status = false;
	private static boolean bFirst = false;

	/**
	 * The caller must call start() after construction; the constructor only stores the handlers,
	 * resets the mode and registers the receiver.
	 */
	public RunzPlayerThread(Context ct, Handler link_handler, Handler handler, int rd_mode) {
		super("RunzPlayerThread");

		ctx = ct;
		mRunzLinkHandler = link_handler;
		mHandler = handler;
		mRun = true;
		delay = 0;

		mode = RUNZPLAYER_IDLE;
		url = "new";
		mRunzPlayerReceiver = new RunzPlayerReceiver();
		radio_mode = rd_mode;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RUNZPLAYER_PLAY_CMD);
		intentFilter.addAction(RUNZPLAYER_TOGGLE_CMD);
		intentFilter.addAction(RUNZPLAYER_STOP_CMD);
		// The receiver stays registered until run() leaves its loop, where it is unregistered.
		ctx.registerReceiver(mRunzPlayerReceiver, new IntentFilter(intentFilter));
	}

	@Override
	public void playerStarted() {
		aac_play_status = true;
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		// Mirrors isPlaying, so the stop-wait loops also wait while buffered PCM still plays; the
		// buffer sizes are ignored.
		aac_pcm_status = isPlaying;
	}

	@Override
	public void playerStopped(int perf) {
		aac_play_status = false;
	}

	@Override
	public void playerException(Throwable t) {
		// Clears the play flag on an error so that a stop-wait loop cannot wait forever for a stop
		// callback.
		if (aac_play_status) playerStopped(0);
	}

	/**
	 * Matches a trimmed line that starts with "<param name=" and contains "URL" anywhere; an empty
	 * line is rejected.
	 */
	private boolean is_tag_url(String line) {
		String t_line = line.trim();
		if (t_line.length() > 0) {
			if (t_line.startsWith("<param name=") == true) {
				if (t_line.indexOf("URL") >= 0) return true;
			}
		}
		return false;
	}

	/**
	 * The http and mms checks differ only in the scheme they look for after a "<ref href=" prefix.
	 */
	private boolean is_tag_http(String line) {
		String t_line = line.trim();
		if (t_line.length() > 0) {
			if (t_line.startsWith("<ref href=") == true) {
				if (t_line.indexOf("http:") >= 0) return true;
			}
		}
		return false;
	}

	private boolean is_tag_mms(String line) {
		String t_line = line.trim();
		if (t_line.length() > 0) {
			if (t_line.startsWith("<ref href=") == true) {
				if (t_line.indexOf("mms:") >= 0) return true;
			}
		}
		return false;
	}

	/**
	 * Resolves in two stages: it downloads the link and takes the first URL param ending in
	 * "sc=PCWEB", then downloads that page and returns the first ref href that does not end in
	 * ".asx". It returns null when cancelled, on no match or on an I/O error.
	 */
	private String get_stream_url(String link) {
		try {
			String line = null;
			int bytesRead = 0;
			byte[] buffer = new byte[16384];
			File pls_fp = null;
			BufferedReader reader = null;
			URLConnection urlConn = null;
			InputStream inputStream = null;
			FileOutputStream outputStream = null;

			bFirst = false;

			// Both stages reuse one cache file, and each download overwrites the previous
			// contents.
			pls_fp = new File(ctx.getCacheDir(), "playlist_data");
			if (mRun == false) return null;

			URL url = new URL(link);

			urlConn = url.openConnection();
			if (mRun == false) return null;

			urlConn.connect();
			if (mRun == false) return null;

			inputStream = urlConn.getInputStream();
			if (inputStream == null) return null;

			outputStream = new FileOutputStream(pls_fp);

			// read thru input stream and write to file stream; both are closed however it ends
			try {
				do {
					bytesRead = inputStream.read(buffer);
					// A read of -1 at the end of the stream, or 0, ends the copy.
					if (bytesRead <= 0) break;

					outputStream.write(buffer, 0, bytesRead);
				} while (mRun == true);
			} finally {
				inputStream.close();
				outputStream.close();
			}
			if (mRun == false) return null;

			reader = new BufferedReader(new FileReader(pls_fp), 1024);

			do {
				line = reader.readLine();
				if (line == null) break;

				if (is_tag_url(line) == true) {
					String t_line = line.trim();
					int index = -1;
					int index1 = -1;

					index = t_line.indexOf("http:");
					if (index >= 0) {
						index1 = t_line.indexOf("sc=PCWEB");
						if (index1 >= 0) {
							line = t_line.substring(index, (index1 + 8));
							bFirst = true;
							break;
						}
					}
				}
			} while (mRun == true);
			reader.close();

			// With no matching param line there is no second page to fetch.
			if (bFirst == false) return null;

			do {
				pls_fp = new File(ctx.getCacheDir(), "playlist_data");
				if (mRun == false) return null;

				url = new URL(line);
				urlConn = url.openConnection();
				if (mRun == false) return null;

				urlConn.connect();
				if (mRun == false) return null;

				inputStream = urlConn.getInputStream();
				if (inputStream == null) return null;

				outputStream = new FileOutputStream(pls_fp);

				// read thru input stream and write to file stream; both are closed however it ends
				try {
					do {
						bytesRead = inputStream.read(buffer);
						if (bytesRead <= 0) break;
						outputStream.write(buffer, 0, bytesRead);
					} while (mRun == true);
				} finally {
					inputStream.close();
					outputStream.close();
				}
				if (mRun == false) return null;

				reader = new BufferedReader(new FileReader(pls_fp), 1024);

				do {
					line = reader.readLine();
					if (line == null) break;

					if (is_tag_http(line) == true) {
						String t_line = line.trim();
						int index = -1;
						int index1 = -1;

						index = t_line.indexOf("http:");
						if (index >= 0) {
							index1 = t_line.indexOf("/>");
							if (index1 >= 0) {
								line = t_line.substring(index, (index1 - 2));

								// Links ending in ".asx" are skipped, and the scan goes on to the
								// next ref line.
								if (line.endsWith(".asx") == false) {
									reader.close();
									return line;
								}
							}
						}
					} else if (is_tag_mms(line) == true) {
						String t_line = line.trim();
						int index = -1;
						int index1 = -1;

						index = t_line.indexOf("mms:");
						if (index >= 0) {
							index1 = t_line.indexOf("/>");
							if (index1 >= 0) {
								line = t_line.substring(index, (index1 - 2));

								if (line.endsWith(".asx") == false) {
									reader.close();
									return line;
								}
							}
						}
					}
				} while (mRun == true);
				reader.close();
			} while (mRun == true);
		} catch (MalformedURLException ex) {
			// Each failure puts the loop back to idle and falls through to return null.
			ex.printStackTrace();
			mode = RUNZPLAYER_IDLE;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			mode = RUNZPLAYER_IDLE;
		} catch (IOException e) {
			e.printStackTrace();
			mode = RUNZPLAYER_IDLE;
		}

		return null;
	}

	/**
	 * Downloads a playlist with a 10 second connect timeout and returns its first entry, which is
	 * also stored in station_url; it returns null on any failure or when cancelled.
	 */
	private String get_stream_url_imusic(String link) {
		try {
			int bytesRead = 0;
			int read_cnt = 0;
			byte[] buffer = new byte[16384];
			File pls_fp = null;
			URLConnection urlConn = null;
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			PlaylistParser parser = null;

			pls_fp = new File(ctx.getCacheDir(), "playlist_data");
			if (mRun == false) return null;

			URL url = new URL(link);

			urlConn = url.openConnection();
			if (mRun == false) return null;
			urlConn.setConnectTimeout(10000);

			urlConn.connect();
			if (mRun == false) return null;

			inputStream = urlConn.getInputStream();
			if (inputStream == null) return null;

			outputStream = new FileOutputStream(pls_fp);

			// read thru input stream and write to file stream; both are closed however it ends
			try {
				do {
					bytesRead = inputStream.read(buffer);

					// The playlist is parsed only once the stream has ended, after both streams
					// are closed so that the parser reads the complete file.
					if (bytesRead <= 0) {
						inputStream.close();
						outputStream.close();

						if (mRun == false) return null;

						// The parser is chosen from the link text, and "m3u" is checked first: for
						// example, ".../list.pls" uses PlsParser, while a link containing neither
						// string returns null.
						if (link.indexOf("m3u") > -1) {
							parser = new M3uParser(pls_fp);
						} else if (link.indexOf("pls") > -1) {
							parser = new PlsParser(pls_fp);
						} else {
							return null;
						}

						List<String> pls_list = parser.getUrls();
						if (pls_list.size() > 0) {
							station_url = pls_list.get(0);
							bFirst = true;
							return station_url;
						}
						return null;
					}

					outputStream.write(buffer, 0, bytesRead);

					// Caps the download at three non-empty reads of up to 16384 bytes each; a
					// third chunk is written and then the method returns null without parsing.
					if ((++read_cnt) > 2) return null;

				} while (mRun == true);
			} finally {
				inputStream.close();
				outputStream.close();
			}
		} catch (ConnectException ex) {
			ex.printStackTrace();
			return null;
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			return null;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return null;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		return null;
	}


	//-------------------------------------------------------
	//	Public Methods
	//-------------------------------------------------------

	@Override
	public void run() {
		// Background priority keeps the polling loop and the network work from competing with the
		// UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// notify the link handler that the player thread has started
		mRunzLinkHandler.obtainMessage(RunzLink.RUNZPLAYER_START, 0, 0).sendToTarget();

		while (mRun == true) {
			switch (mode) {
				case RUNZPLAYER_IDLE:
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						mRun = false;
						continue;
					}
					// With a 100 ms sleep, every tenth tick sends the status broadcast, about once
					// a second.
					delay++;
					if ((delay % 10) == 0) {
						send_radio_meta();
					}
					break;
				case RUNZPLAYER_PLAY:
					bFirst = false;
					if (url == null) {
						mode = RUNZPLAYER_IDLE;
						continue;
					}

					// The radio mode chosen at construction selects playlist parsing or the
					// two-stage page scraping.
					if (radio_mode == RunzLink.RADIO_MODE_I_MUSIC) {
						station_url = get_stream_url_imusic(url);
					} else {
						station_url = get_stream_url(url);
					}

					// A failed lookup leaves any current player running and only returns to idle.
					if (station_url == null) {
						mode = RUNZPLAYER_IDLE;
						continue;
					}

					// a station that still plays is stopped first
					if (eldaNor != null) {
						eldaNor.stop();

						// Polls every 10 ms until the callbacks report no playback and no PCM
						// output; an interrupt ends the wait early.
						while ((aac_pcm_status == true) || (aac_play_status == true)) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
								aac_play_status = false;
								break;
							}
						}
					}

					eldaNor = new ArrayEldaNor(ArrayDecoder.create(1), this, 1500, 700);
					eldaNor.playAsync(station_url);

					// A short pause after the asynchronous start before the status is changed.
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}

					radio_status = true;
					bFirst = false;
					// Playback always gets the "audio/aacp" codec type, and toggle and stop act
					// only on that codec.
					codec_type = "audio/aacp";
					delay = 0;
					mode = RUNZPLAYER_IDLE;
					break;
				case RUNZPLAYER_TOGGLE:
					// Toggle needs a station that was started by PLAY; a stopped station has its
					// codec and URL cleared, so toggling it does nothing.
					if (codec_type != null && station_url != null) {
						if (codec_type.equals("audio/aacp")) {
							if (radio_status == true) {
								if (eldaNor != null) {
									eldaNor.stop();

									while ((aac_pcm_status == true) || (aac_play_status == true)) {
										try {
											Thread.sleep(10);
										} catch (InterruptedException ex) {
											ex.printStackTrace();
											aac_play_status = false;
											break;
										}
									}

									eldaNor = null;
								}
							} else {
								eldaNor = new ArrayEldaNor(ArrayDecoder.create(1), this, 1500, 700);
								eldaNor.playAsync(station_url);

								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
						}

						// The flag flips even when no player instance exists, so the next
						// broadcast shows the new state.
						if (radio_status == true) radio_status = false;
						else radio_status = true;
					}
					delay = 0;
					mode = RUNZPLAYER_IDLE;
					break;
				case RUNZPLAYER_STOP:
					if (codec_type != null) {
						if (codec_type.equals("audio/aacp")) {
							if (eldaNor != null) {
								eldaNor.stop();

								while ((aac_pcm_status == true) || (aac_play_status == true)) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
										aac_play_status = false;
										break;
									}
								}

								eldaNor = null;
							}
						}
					}

					// Clearing the metadata makes the next broadcast report no station and a
					// play_status of false.
					codec_type = null;
					song_title = null;
					station_url = null;
					radio_status = false;
					mode = RUNZPLAYER_IDLE;
					break;
				default:
					mode = RUNZPLAYER_IDLE;
					break;
			}
		}

		// Cleanup runs only after cancel() or an interrupt during idle has cleared mRun.
		if (mRunzPlayerReceiver != null)
			ctx.unregisterReceiver(mRunzPlayerReceiver);

		mRunzPlayerReceiver = null;

		// A paused station already has a null player, so this block stops only one that is still
		// playing.
		if (radio_status == true) {
			if (codec_type != null) {
				if (codec_type.equals("audio/aacp") && eldaNor != null) {
					eldaNor.stop();

					while ((aac_pcm_status == true) || (aac_play_status == true)) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
							aac_play_status = false;
							break;
						}
					}

					eldaNor = null;
				}
			}
		}

		// notify the link handler that the player thread has ended
		mRunzLinkHandler.obtainMessage(RunzLink.RUNZPLAYER_FINISH, 1, 0).sendToTarget();
	}

	/**
	 * The loop sees the cleared flag at its next check; a blocking network read can delay this
	 * until that read returns.
	 */
	public void cancel() {
		mRun = false;
	}

	/**
	 * Broadcasts the current values, which may be null before the first play or after a stop.
	 */
	private void send_radio_meta() {
		Intent intent = new Intent(RUNZPLAYER_UPDATE_STATUS);
		intent.putExtra("station_url", station_url);
		intent.putExtra("codec_type", codec_type);
		intent.putExtra("song_title", song_title);
		intent.putExtra("play_status", radio_status);
		ctx.sendBroadcast(intent);
	}

	//-------------------------------------------------------
	//	Private RunzPlayerReceiver Class
	//-------------------------------------------------------

	// Handles the RunzLink player intents.
	class RunzPlayerReceiver extends BroadcastReceiver {
		/**
		 * The receiver only forwards a command to mHandler and does not change mode itself; the
		 * play URL is passed as the message object.
		 */
		@Override
		public void onReceive(Context ctx, Intent int_data) {
			String action = int_data.getAction();
			if (action.equals(RUNZPLAYER_PLAY_CMD)) {
				String stream_url = int_data.getStringExtra("stream_url");
				mHandler.obtainMessage(RUNZPLAYER_MSG_PLAY, stream_url).sendToTarget();
			} else if (action.equals(RUNZPLAYER_TOGGLE_CMD)) {
				mHandler.obtainMessage(RUNZPLAYER_MSG_TOGGLE, null).sendToTarget();
			} else if (action.equals(RUNZPLAYER_STOP_CMD)) {
				mHandler.obtainMessage(RUNZPLAYER_MSG_STOP, null).sendToTarget();
			}
		}
	}
}
