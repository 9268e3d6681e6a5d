/*
 * Links this phone to a paired Bluetooth unit over RFCOMM. After an OPEN frame, RunzLinkThread
 * reads 48-byte command frames and acknowledges each valid one with OKAY. A launch command picks a
 * mode (external player control, internet radio, news or SMS relay), and that mode decides how
 * later commands map to broadcasts, helper threads or replies built in data_header. Replies follow
 * a 24-byte header with length and byte sum, and lists go out in 4096-byte blocks, each answered
 * by a reply. ChangeReceiver on the main thread feeds player state and queued SMS to the link
 * thread, and mHandler brings worker notices back to the main thread.
 */
package www.jchyun.com.RunzLink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
 * Nearly all link state is static, so it outlives a single activity instance. onResume opens a
 * link only while btSocket is null, and onDestroy closes the streams and nulls btSocket so that
 * the next resume connects again.
 */
public class RunzLink extends Activity {

	/**
	 * App ids arrive in msg_header[1] of CMD_LAUNCH_MODE. The value is kept in app_mode, and
	 * ChangeReceiver applies PLAYSTATE_INFO to the player fields only when it equals
	 * RUNZLINK_APP_BUGS.
	 */
	private static final int RUNZLINK_APP_BUGS = 0;
	private static final int RUNZLINK_APP_IRADIO = 1;
	private static final int RUNZLINK_APP_USBSMS = 2;
	private static final int RUNZLINK_APP_INEWS = 3;
	
	/**
	 * These are the thread modes entered after a launch. They share the threadMode variable with
	 * RUNZLINK_THREAD_IDLE (0) and RUNZLINK_THREAD_SESSION (1), so the values 10 to 40 keep the
	 * two groups apart. CMD_QUIT returns each of them to SESSION.
	 */
	private static final int RUNZLINK_BUGS_CONNECTED = 10;
	private static final int RUNZLINK_IRADIO_CONNECTED = 20;
	private static final int RUNZLINK_USBSMS_CONNECTED = 30;
	private static final int RUNZLINK_INEWS_CONNECTED = 40;

	//thread mode
	private static final int RUNZLINK_THREAD_IDLE = 0;
	/**
	 * In IDLE the link thread only sleeps in 100 ms steps and reads nothing. In SESSION it reads
	 * frames but acts only on CMD_LAUNCH_MODE.
	 */
	private static final int RUNZLINK_THREAD_SESSION = 1;

	//db thread mode
	private static final int RUNZDB_THREAD_IDLE = 0;
	/**
	 * BugsDBThread modes: IDLE waits, PROCESS exports the playlist to two cache files and drops
	 * back to IDLE, and SEND streams those files to the unit and then ends the thread.
	 */
	private static final int RUNZDB_THREAD_PROCESS = 1;
	private static final int RUNZDB_THREAD_SEND = 2;

	//dialog keys
	private static final int DIALOG_CONNECTING_KEY = 0;
	/**
	 * Ids for showDialog and onCreateDialog. Both dialogs are stored in the single mProgressDialog
	 * field.
	 */
	private static final int DIALOG_QUITTING_KEY = 1;

	/**
	 * Consecutive timed-out reads tolerated by the link loop. g_error rises on each timeout and
	 * the loop gives up once it exceeds 2, that is on the third timeout in a row, about 9 s at the
	 * 3000 ms read timeout.
	 */
	private static final int ERROR_CNT_MAX = 2;

	/**
	 * Total milliseconds packet_read waits for a whole buffer. It is measured from the start of
	 * the call, not from the last byte received.
	 */
	private static final int BT_SPP_READ_TIMEOUT = 3000;

	/**
	 * Values kept in mPlayStatus and sent in byte 2 of the CMD_GET_PLAYSTATUS reply.
	 */
	public static final int BUGS_PAUSE    = 0;
	public static final int BUGS_PLAY = 1;

	/**
	 * Repeat modes. cmdToggleRepeat steps NONE to CURRENT to ALL and back to NONE.
	 */
	public static final int REPEAT_NONE  = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL  = 2;

	/**
	 * Shuffle modes. cmdToggleShuffle flips between these two.
	 */
	public static final int SHUFFLE_NONE  = 0;
	public static final int SHUFFLE_NORMAL = 1;

	/**
	 * Written into RunzPlayerThread.radio_mode when the radio or news mode is launched. The shared
	 * player thread is also created with RADIO_MODE_I_MUSIC.
	 */
	public static final int RADIO_MODE_I_MUSIC = 0;
	public static final int RADIO_MODE_I_NEWS = 1;

	/**
	 * mHandler codes that show msg.obj as a toast. show_toast_msg lets any thread use them,
	 * because the toast itself is then shown on the main thread.
	 */
	private static final int RUNZ_LINK_TOAST_SHORT = 2;
	private static final int RUNZ_LINK_TOAST_LONG = 3;


	/**
	 * Start and finish notices for the link thread and BugsDBThread. The DB pair sets and clears
	 * bRunzDBActive on the main thread.
	 */
	private static final int RUNZ_LINK_THREAD_START = 6;
	private static final int RUNZ_LINK_THREAD_FINISH = 7;
	private static final int RUNZ_LINK_DBTHREAD_START = 8;
	private static final int RUNZ_LINK_DBTHREAD_FINISH = 9;

	/**
	 * Notice codes for helper threads that are given mHandler. On GENRE, STATION and NEWS finish,
	 * an arg1 of 1 makes mHandler write the lists to cache files, and those three finish codes
	 * also clear bRunzDBActive. All START codes are accepted and ignored.
	 */
	public static final int RUNZ_LINK_GENRE_START = 10;
	public static final int RUNZ_LINK_GENRE_FINISH = 11;
	public static final int RUNZ_LINK_STATION_START = 12;
	public static final int RUNZ_LINK_STATION_FINISH = 13;
	public static final int RUNZ_LINK_NEWS_START = 14;
	public static final int RUNZ_LINK_NEWS_FINISH = 15;
	public static final int RUNZPLAYER_START = 16;
	public static final int RUNZPLAYER_FINISH = 17;

	public static final int RUNZ_LINK_WEATHER_START = 18;
	public static final int RUNZ_LINK_WEATHER_FINISH = 19;
	public static final int RUNZ_LINK_STOCK_START = 20;
	public static final int RUNZ_LINK_STOCK_FINISH = 21;

	/**
	 * Test pair; its finish code closes the activity.
	 */
	public static final int RUNZ_LINK_RUNZTEST_START = 90;
	public static final int RUNZ_LINK_RUNZTEST_FINISH = 91;


	/**
	 * Posted by onResume when no socket exists. It is handled on the main thread to find the
	 * bonded unit and start the connection.
	 */
	private static final int RUNZ_LINK_START = 1;

	/**
	 * Command numbers arrive in msg_header[0]. CMD_LAUNCH_MODE is honoured only in SESSION mode,
	 * and it carries the app id in msg_header[1].
	 */
	private static final int CMD_LAUNCH_MODE = 10;
	private static final int CMD_LAUNCH_FINISH = 12;


	/**
	 * Player control commands, acted on only in RUNZLINK_BUGS_CONNECTED. CMD_SET_PLAYINDEX carries
	 * the track position in msg_header[1].
	 */
	private static final int CMD_SET_PLAY = 20;
	private static final int CMD_SET_PAUSE = 21;
	private static final int CMD_SET_NEXT = 22;
	private static final int CMD_SET_PREV = 23;
	private static final int CMD_SET_REPEAT = 24;
	private static final int CMD_SET_SHUFFLE = 25;
	private static final int CMD_SET_PLAYINDEX = 26;

	/**
	 * Status and playlist commands of the player mode. The playlist transfer takes three steps:
	 * START begins an export, STATUS is polled until it reports done, then GET streams the result.
	 */
	private static final int CMD_GET_PLAYSTATUS = 30;
	private static final int CMD_GET_PLAYLIST_START = 31;
	private static final int CMD_GET_PLAYLIST_STATUS = 32;
	private static final int CMD_GET_PLAYLIST = 33;

	/**
	 * The only command specific to the SMS relay mode. It returns the oldest queued message, if
	 * there is one.
	 */
	private static final int CMD_GET_USBSMS_STATUS = 40;

	/**
	 * Radio command numbers reuse 20 to 30 from the player group. They never meet in one switch,
	 * because each group is dispatched only in its own thread mode.
	 */
	private static final int CMD_GET_IRADIOLIST_START = 20;
	private static final int CMD_GET_IRADIOLIST_POLL = 21;
	private static final int CMD_GET_IRADIOLIST = 22;
	private static final int CMD_SET_IRADIO_PLAY = 23;
	private static final int CMD_SET_IRADIO_STOP = 24;
	private static final int CMD_SET_IRADIO_TOGGLE = 25;
	private static final int CMD_GET_IRADIO_STATUS = 26;
	private static final int CMD_GET_IRADIO_STATION_INFO = 27;
	private static final int CMD_SET_IRADIO_NEXT = 28;
	private static final int CMD_SET_IRADIO_PREV = 29;
	private static final int CMD_SET_IRADIO_PRESET_PLAY = 30;

	/**
	 * News commands mirror the radio ones, shifted to 50 to 60, and are dispatched only in
	 * RUNZLINK_INEWS_CONNECTED.
	 */
	private static final int CMD_GET_INEWSLIST_START = 50;
	private static final int CMD_GET_INEWSLIST_POLL = 51;
	private static final int CMD_GET_INEWSLIST = 52;
	private static final int CMD_SET_INEWS_PLAY = 53;
	private static final int CMD_SET_INEWS_STOP = 54;
	private static final int CMD_SET_INEWS_TOGGLE = 55;
	private static final int CMD_GET_INEWS_STATUS = 56;
	private static final int CMD_GET_INEWS_STATION_INFO = 57;
	private static final int CMD_SET_INEWS_NEXT = 58;
	private static final int CMD_SET_INEWS_PREV = 59;
	private static final int CMD_SET_INEWS_PRESET_PLAY = 60;

//for weather & stock
	private static final int CMD_DOWN_WEATHER_INFO = 70;
	/**
	 * Weather and stock commands are handled the same way in all four connected modes.
	 */
	private static final int CMD_GET_WEATHER_INFO = 71;
	private static final int CMD_GET_WEATHER_STATUS = 72;

	/**
	 * CMD_DOWN_USER_STOCK is followed on the link by a 72-byte block of stock codes.
	 * CMD_GET_KOSPI_INFO and CMD_GET_KOSDAQ_INFO stream cached xfer files.
	 */
	private static final int CMD_DOWN_STOCK_INFO = 80;
	private static final int CMD_DOWN_USER_STOCK = 81;
	private static final int CMD_GET_USER_STOCK = 82;
	private static final int CMD_GET_KOSPI_INFO = 83;
	private static final int CMD_GET_KOSDAQ_INFO = 84;

	/**
	 * Leaves the current mode for SESSION. In SMS relay mode an msg_header[1] of 1 also ends the
	 * link thread.
	 */
	private static final int CMD_QUIT = 127;

	/**
	 * Broadcast action whose sms and number extras ChangeReceiver queues. The receiver filter of
	 * every launch mode includes it.
	 */
	private static final String SERVICE_SMS_SEND = "www.jchyun.com.RunzLink.SMS_SEND";

	/**
	 * Application context, set in onCreate. It is static so that helper threads and handlers
	 * created by this class can reach it.
	 */
	private static Context context = null;

// bt setting    
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Chosen from the bonded devices by an exact match of getName() against RUNZ_DEVICE_NAME.
	 */
	private static BluetoothDevice mBluetoothDevice = null;
	private static String RUNZ_DEVICE_NAME = "Runz FS2";
	/**
	 * Shared link objects. While btSocket stays non-null, onResume does not reconnect. The two
	 * streams are used by the link thread, BugsDBThread and the main thread.
	 */
	private static BluetoothSocket btSocket = null;
	private static InputStream mmInStream = null;
	private static OutputStream mmOutStream = null;

	/**
	 * Worker thread handles. mHandler clears most of them on their finish notices; the weather and
	 * stock handles are cleared once CMD_GET_WEATHER_STATUS has reported them.
	 */
	private static RunzLinkThread mRunzLinkThread = null;
	private static GenreThread mGenreThread = null;
	private static StationThread mStationThread = null;	
	private static NewsThread mNewsThread = null;
	private static WeatherThread mWeatherThread = null;
	private static StockThread mStockThread = null;
	private static RunzPlayerThread mRunzPlayer = null;

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Timer pairs. mTimerConn delays shutdown after the exit dialog, mTimer drives progress
	 * requests while the player plays, and mTimerPlayStatus drives info requests once the link is
	 * up.
	 */
	private static Timer mTimerConn = null;    
	private static TimerTask mTimerTaskConn = null;
	private static Timer mTimer = null;    
	private static TimerTask mTimerTask = null;    
	private static Timer mTimerPlayStatus = null;    
	private static TimerTask mTimerTaskPlayStatus = null;

	/**
	 * Count of consecutive timed-out reads. It is reset by read_bytes on a good frame and by
	 * onResume.
	 */
	private static int g_error = 0;  

	/**
	 * Holds whichever progress dialog onCreateDialog built last.
	 */
	private ProgressDialog mProgressDialog = null;
	long        timestamp = 0;

/////////////////////////////////////////////////////////////////////////////////////////////
///////// app for bugs
/////////////////////////////////////////////////////////////////////////////////////////////    
	private ContentResolver mResolver = null;    
	/**
	 * Content resolver and playlist cursor used by BugsDBThread. onDestroy and CMD_QUIT close the
	 * cursor if it is still open.
	 */
	private Cursor mCursor = null;    

	/**
	 * Playlist provider queried by BugsDBThread for five columns, of which only the first (the
	 * track title) is exported.
	 */
	private static final String CONTENT_URI ="content://com.tortara.android.bugs.provider";
	private static final String CONTENT_URI_PLAYLIST ="content://com.tortara.android.bugs.provider/playlist";

	/**
	 * Broadcast actions from the external player, matched by ChangeReceiver. Which of them are
	 * registered depends on the launched mode.
	 */
	private static final String META_CHANGED = "com.tortara.android.bugs.metachanged";
	private static final String BUFFERING_CHANGED = "com.tortara.android.bugs.bufferingchanged";
	private static final String QUEUE_CHANGED = "com.tortara.android.bugs.queuechanged";
	private static final String PLAYSTATE_CHANGED = "com.tortara.android.bugs.playstatechanged";
	private static final String REPEATMODE_CHANGED = "com.tortara.android.bugs.repeatmodechanged";
	private static final String SHUFFLEMODE_CHANGED = "com.tortara.android.bugs.shufflemodechanged";
	private static final String ASYNC_OPEN_START = "com.tortara.android.bugs.asyncopenstart";
	private static final String ASYNC_OPEN_COMPLETE = "com.tortara.android.bugs.asyncopencomplete";
	private static final String PLAYSTATE_INFO = "com.tortara.android.bugs.playstateinfo";
	private static final String PROGRESS_INFO = "com.tortara.android.bugs.progressinfo";
	/**
	 * Action of every command the cmd* methods send; the command name goes in the "command" extra.
	 */
	private static final String ACTION = "com.tortara.android.bugs.partner.action.MEDIA_BUTTON";

	/**
	 * Player state written by ChangeReceiver on the main thread and read by the link thread when
	 * it builds the CMD_GET_PLAYSTATUS reply. mPlayTime is a 0 to 100 percentage.
	 */
	private int mPlayIndex = 0;
	private int mPlayStatus = 0;
	private int mRepeatMode = 0;
	private int mShuffleMode = 0;
	private int mPlayTime = 0;

	private int mProgressPos = 0;
	private int mProgressDur = 0;

	/**
	 * Busy flag shared by BugsDBThread and the genre, station and news threads. While it is set,
	 * new radio or news list requests are refused with radio_error 1.
	 */
	private boolean bRunzDBActive = false;
	/**
	 * Set by a QUEUE_CHANGED broadcast. It is reported once, as 128 added to the status byte, and
	 * then cleared.
	 */
	private boolean bQueueChanged = false;
	/**
	 * Each flag is set when a stock or weather thread starts and cleared by its finish notice.
	 * CMD_GET_WEATHER_STATUS reads them to report completion.
	 */
	private boolean bStockActive = false;
	private boolean bWeatherActive = false;
	/**
	 * Set once the user confirms the exit dialog, so later back presses do nothing.
	 */
	private boolean bExiting = false;
	/**
	 * Last app id from CMD_LAUNCH_MODE, kept even for unknown ids that leave the thread idle.
	 */
	private int app_mode = 0;
	/**
	 * Genre or category of the current station list, echoed in the radio and news status replies.
	 */
	private int iradio_genre = 0;
	/**
	 * Result of a list request, polled by the unit: 0 for ok, 1 when refused because a list thread
	 * was busy, 2 when the news category was out of range. Any nonzero value makes the poll answer
	 * 3.
	 */
	private int radio_error = 0;
	/**
	 * Weather area index from CMD_DOWN_WEATHER_INFO; 0 to 13 are accepted, and any other value
	 * sets weather_error to 1.
	 */
	private int weather_idx = 0;
	private int weather_error = 0;

	/**
	 * Stream details from RUNZPLAYER_UPDATE_STATUS broadcasts. Only codec_type and radio_status
	 * reach the status replies.
	 */
	private String codec_type = null;
	private String song_title = null;
	private String station_url = null;
	private boolean radio_status = false;
	/**
	 * True when the player package is not installed. It is sent inverted as byte 4 of the launch
	 * reply.
	 */
	private boolean f_bugs_ninstalled = false;
	private int rssi = -1;
	/**
	 * Set when an SMS is queued, and cleared once a status reply has taken the last queued
	 * message.
	 */
	private boolean f_got_sms = false;    

//temp objects
	private StationInfo mStationInfo = null;
	/**
	 * Data holders created once in onResume and dropped in onDestroy. The list threads fill them
	 * and the send_* methods stream them.
	 */
	private StockInfo mStockInfo = null;
	private WeatherInfo mWeatherInfo = null;

	/**
	 * Paired queues: entry n of listPhone belongs to entry n of listSMS. They are synchronized
	 * lists because ChangeReceiver adds on the main thread while the link thread reads and
	 * removes.
	 */
	private List<String> listSMS = null;
	private List<String> listPhone = null;

/////////////////////////////////////////////////////////////////////////////////////////////
//for player
/////////////////////////////////////////////////////////////////////////////////////////////
	private Handler mRunzPlayerHandler = new Handler() {
		// Given to RunzPlayerThread. Each message sleeps in 100 ms steps on this handler's thread
		// until RunzPlayerThread.mode is back to RUNZPLAYER_IDLE, then writes the requested mode,
		// so the player is handed one request at a time.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RunzPlayerThread.RUNZPLAYER_MSG_PLAY:
			{
				// The URL is stored before the wait, so it is already in place when PLAY is set.
				RunzPlayerThread.url = (String) msg.obj;
				Log.d("RunzLink", "mRunzPlayerHandler " + RunzPlayerThread.url);   

				// wait until the player is idle
				while (RunzPlayerThread.mode != RunzPlayerThread.RUNZPLAYER_IDLE)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends the wait early, and the new mode is written anyway.
						break;
					}
				}
				RunzPlayerThread.mode = RunzPlayerThread.RUNZPLAYER_PLAY;
			}
			break;

			case RunzPlayerThread.RUNZPLAYER_MSG_TOGGLE:
				while (RunzPlayerThread.mode != RunzPlayerThread.RUNZPLAYER_IDLE)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				RunzPlayerThread.mode = RunzPlayerThread.RUNZPLAYER_TOGGLE;
			break;

			case RunzPlayerThread.RUNZPLAYER_MSG_STOP:
				while (RunzPlayerThread.mode != RunzPlayerThread.RUNZPLAYER_IDLE)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}   
				}				
				RunzPlayerThread.mode = RunzPlayerThread.RUNZPLAYER_STOP;
			break;

			default:
			break;
			}
		}
	};

/////////////////////////////////////////////////////////////////////////////////////////////
//for Bluetooth
/////////////////////////////////////////////////////////////////////////////////////////////
	private final Handler mHandler = new Handler() {
		// Runs on the main thread. It builds the link on RUNZ_LINK_START, shows toasts posted by
		// other threads, and tracks which worker threads are still running.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RUNZ_LINK_START:
				// Every failure in this branch shows a toast and closes the activity. The unit
				// must already be paired and Bluetooth enabled, because nothing here enables
				// Bluetooth or pairs a device.
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(context, "No available bluetooth devices!", Toast.LENGTH_SHORT).show();
					finish();
				}
				else {   
					if (!mBluetoothAdapter.isEnabled()) {
						Toast.makeText(context, "bt is not enabled!", Toast.LENGTH_SHORT).show();
						finish();
						break;
					}

					boolean bfind = false;
					// Only already bonded devices are searched; no discovery scan is run.
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {
						// Loop through paired devices
						for (BluetoothDevice device : pairedDevices) {
							// The first bonded device whose name matches is used.
							if(RUNZ_DEVICE_NAME.equals(device.getName()))
							{
								mBluetoothDevice = device;
								bfind = true;
								break;
							}
						}
						if (!bfind) {
							Toast.makeText(context, "No Runz FS2 found!", Toast.LENGTH_SHORT).show();
							finish();
						}
						else {
							try {
								// If socket creation fails, the activity ends before any connect
								// is attempted.
								btSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
							} catch (IOException e1) {
								Toast.makeText(context, "fail to connect bt 1.", Toast.LENGTH_SHORT).show();
								finish();
								break;
							}
							// Discovery is cancelled before connect(), because a running inquiry
							// competes with the connection attempt.
							mBluetoothAdapter.cancelDiscovery();
							// connecting blocks for seconds: the link comes up off the UI thread, and its toasts go through mHandler
							new Thread() {
							@Override
							public void run() {
							try {
								// On any failure from here on this thread calls finish() and
								// returns. onDestroy then closes the unconnected socket and clears
								// btSocket.
								btSocket.connect();
							} catch (IOException e) {
								mHandler.obtainMessage(RUNZ_LINK_TOAST_SHORT, "fail to connect bt 2.").sendToTarget();
								finish();
								return;
							} 
							try {
								mmInStream = btSocket.getInputStream();
								mmOutStream = btSocket.getOutputStream();
							} catch (IOException e) {
								mHandler.obtainMessage(RUNZ_LINK_TOAST_SHORT, "fail to connect bt 3.").sendToTarget();
								finish();
								return;
							}            

							// OPEN frame: 24 bytes with the tag in bytes 0 to 3, zeros in 4 to 19,
							// and each tag byte XORed with 0xff in 20 to 23. For example 'O'
							// (0x4F) gives 0xB0. Every frame in this class uses this layout.
							byte[] p = new byte[24];
							for (int i = 0; i < 24; i++) p[i] = 0;
							p[0] = 'O';
							p[1] = 'P';
							p[2] = 'E';
							p[3] = 'N';
							p[20] = (byte)(p[0] ^ 0xff); 
							p[21] = (byte)(p[1] ^ 0xff); 
							p[22] = (byte)(p[2] ^ 0xff); 
							p[23] = (byte)(p[3] ^ 0xff); 
							try {
								mmOutStream.write(p, 0, 24);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.obtainMessage(RUNZ_LINK_TOAST_SHORT, "fail to connect bt 4.").sendToTarget();
								finish();
								return;             
							}    	

							// No reply to OPEN is read here. The next read on the link is the link
							// thread's first command frame.
							mHandler.obtainMessage(RUNZ_LINK_TOAST_SHORT, "runz connected ok.").sendToTarget();

							// The player thread is static and created once. A later connection
							// reuses it unless RUNZPLAYER_FINISH has cleared it.
							if (mRunzPlayer == null) {
								mRunzPlayer = new RunzPlayerThread(context, RunzLink.this.mHandler, mRunzPlayerHandler, RADIO_MODE_I_MUSIC);
								mRunzPlayer.start();
							}							
							
							// The link thread starts in IDLE. set_mode moves it to SESSION, which
							// it picks up after at most one 100 ms sleep.
							if (mRunzLinkThread == null) {
								mRunzLinkThread = new RunzLinkThread(context);
								mRunzLinkThread.start();
								mRunzLinkThread.set_mode(RUNZLINK_THREAD_SESSION);
							}							

							// Starts the one-second info requests to the external player. Their
							// answers are handled only after a launch mode registers
							// ChangeReceiver.
							startGetPlayStatus();
							}
							}.start();
						}          	            	
					}    
					else {
						Toast.makeText(context, "No paired device found.", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			break;
			
			case RUNZ_LINK_TOAST_SHORT:
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;

			case RUNZ_LINK_TOAST_LONG:
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;

			// Start notices need no action.
			case RUNZ_LINK_THREAD_START:
			case RUNZ_LINK_GENRE_START:
			case RUNZ_LINK_STATION_START:
			case RUNZ_LINK_NEWS_START:
			case RUNZPLAYER_START:
			case RUNZ_LINK_WEATHER_START:
			case RUNZ_LINK_STOCK_START:
			case RUNZ_LINK_RUNZTEST_START:
			break;

			// The link thread has left its loop. A CLSE frame is sent if the output stream still
			// exists, and the activity closes.
			case RUNZ_LINK_THREAD_FINISH:
				mRunzLinkThread = null;  	

				send_close();
				finish();
			break;

			// DB thread notices keep bRunzDBActive in step with the thread's life;
			// CMD_GET_PLAYLIST_START and CMD_GET_PLAYLIST sleep until it clears.
			case RUNZ_LINK_DBTHREAD_START:
				bRunzDBActive = true;
			break;

			case RUNZ_LINK_DBTHREAD_FINISH:
				bRunzDBActive = false;
			break;

			// An arg1 of 1 marks a finished list to cache. With any other value the cache files
			// keep their previous contents.
			case RUNZ_LINK_GENRE_FINISH:
				mGenreThread = null;
				if (msg.arg1 == 1) save_genre();
				bRunzDBActive = false;
			break;
			case RUNZ_LINK_STATION_FINISH:
				mStationThread = null;
				if (msg.arg1 == 1) save_station();
				bRunzDBActive = false;
			break;
			// News lists use the same station lists, so they are written to the station cache
			// files.
			case RUNZ_LINK_NEWS_FINISH:
				mNewsThread = null;
				if (msg.arg1 == 1) save_station();
				bRunzDBActive = false;
			break;
			// Clearing the handle lets the next connection create a new player thread.
			case RUNZPLAYER_FINISH:
				mRunzPlayer = null;
			break;
			// Clearing these flags is what lets CMD_GET_WEATHER_STATUS report the weather or stock
			// thread as done.
			case RUNZ_LINK_WEATHER_FINISH:
				bWeatherActive = false;
			break;
			case RUNZ_LINK_STOCK_FINISH:
				bStockActive = false;
			break;

			case RUNZ_LINK_RUNZTEST_FINISH:
				finish();
			break;
			            		            		            		            		           
			// Any code without a case here shows an error toast.
			default:
				Toast.makeText(context, "Unknown state message", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	
	/**
	 * Only the layout and the static application context are set up here; the link is started from
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		context = getApplicationContext();        	
	}

	/**
	 * Builds the connecting or the quitting dialog. Both are indeterminate and not cancelable, and
	 * an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		
		switch (id) {
		case DIALOG_CONNECTING_KEY:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("connecting ..");
			mProgressDialog.setMessage("Please wait while connect to Runz...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			ret = mProgressDialog;            		
		break;

		case DIALOG_QUITTING_KEY:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Quiting ..");
			mProgressDialog.setMessage("Please wait to complete...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			ret = mProgressDialog;            		
		break;
		
		default:
			break;
		}

		return ret;
	}    	
		
	/**
	 * Runs on every resume. It makes sure the holders and queues exist, resets g_error and empties
	 * the SMS queues, and it starts a connection only when no socket exists yet.
	 */
	@Override
	protected void onResume() {
		super.onResume();

// class obj create
		if (mStationInfo == null) mStationInfo = new StationInfo();
		if (mStockInfo == null) mStockInfo = new StockInfo();
		if (mWeatherInfo == null) mWeatherInfo = new WeatherInfo();			
		if (listSMS == null) listSMS = Collections.synchronizedList(new LinkedList<String>());	
		if (listPhone == null) listPhone = Collections.synchronizedList(new LinkedList<String>());	

		g_error = 0;       	        	
		// Messages queued before the pause are discarded on each resume.
		listSMS.clear();
		listPhone.clear();

		// Cached genre and station lists are loaded into mStationInfo before connecting, so
		// get_station_url can answer play commands from earlier downloads.
		if (btSocket == null) {
			load_genre();
			load_station();

			mHandler.obtainMessage(RUNZ_LINK_START, 0, 0).sendToTarget();
		}

		// Starts a service in another package by explicit component name, on every resume.
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("www.jchyun.com.SmartRunz2","www.jchyun.com.SmartRunz2.SmsReceiverService"));
		startService(intent);		
	}  

	/**
	 * Sends the 24-byte CLSE frame if the output stream exists. A write error is only logged, and
	 * the result is always 0.
	 */
	private int send_close() {
		if (mmOutStream != null) {
			byte p[] = new byte[24];
			for (int i = 0; i < 24; i++) p[i] = 0;
			
			p[0] = 'C';
			p[1] = 'L';
			p[2] = 'S';
			p[3] = 'E';
			p[20] = (byte)(p[0] ^ 0xff); 
			p[21] = (byte)(p[1] ^ 0xff); 
			p[22] = (byte)(p[2] ^ 0xff); 
			p[23] = (byte)(p[3] ^ 0xff); 
			try {
				mmOutStream.write(p, 0, 24);
				mmOutStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			p = null;
		}

		return 0;
	}

	/**
	 * Shows the exit dialog until the user confirms once; after that bExiting blocks the dialog
	 * from appearing again.
	 */
	@Override
	public void onBackPressed() {   
		if (!bExiting) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.exit_warning))
			.setMessage(getString(R.string.exit_message))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {
					bExiting = true;
					showDialog(DIALOG_QUITTING_KEY);

					// Shutdown order: CLSE is sent at once, then 2000 ms later this task dismisses
					// the dialog, stops and joins the link thread, and closes the activity.
					mTimerConn = new Timer();
					mTimerTaskConn = new TimerTask() {
						@Override
						public void run () {
							// The task cancels its own timer on its first run, so the 1000 ms
							// period never produces a second run.
							if (mTimerTaskConn != null) {
								mTimerTaskConn.cancel();
								mTimerTaskConn = null;
							}
							if (mTimerConn != null) {
								mTimerConn.cancel();
								mTimerConn = null;
							}
							
							mProgressDialog.dismiss();
							mProgressDialog = null;  	    					   	        	

							// cancel() only clears the loop flag, so join() waits for the thread's
							// current pass, such as a pending read of up to 3000 ms.
							if (mRunzLinkThread != null) {
								mRunzLinkThread.cancel();
								try {
									mRunzLinkThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mRunzLinkThread = null;
							}
			
							finish();
						}
					};	    					      
					
					send_close();
					mTimerConn.schedule(mTimerTaskConn, 2000, 1000);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int w) {	    					   	            	
				}
			})
			.show(); 
		}
	}       	
		
	/**
	 * Stops the worker threads first, then closes the cursor, the receiver, the streams and the
	 * socket, stops both timers and drops the holders.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Threads are joined before the streams are closed below, so neither is still reading or
		// writing when they close. Each join may wait for a pending 3000 ms read.
		if (mRunzLinkThread != null) {
			mRunzLinkThread.cancel();
			try {
				mRunzLinkThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mRunzLinkThread = null;
		}
		
		if (mRunzPlayer != null) {
			mRunzPlayer.cancel();
			try {
				mRunzPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((mCursor != null) && !mCursor.isClosed()) {
			mCursor.close();
			mCursor = null;
		}

		// Removes the receiver registered by a launch mode, if the quit or error paths of the link
		// thread did not already remove it.
		if (mChangeReceiver != null) {
			unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		
		// Output, input and socket are closed in that order. An IOException on one skips the rest
		// of this block.
		try {
			if (mmOutStream != null) mmOutStream.close();
			mmOutStream = null;

			if (mmInStream != null) mmInStream.close();
			mmInStream = null;
			
			if (btSocket != null) btSocket.close();
			btSocket = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// Both timer pairs are cancelled, so no progress or info broadcasts are sent after the
		// activity is destroyed.
		stopProgress();
		stopGetPlayStatus();

		if (mProgressDialog != null) mProgressDialog.dismiss();
		mProgressDialog = null;

		mStationInfo = null;
		mStockInfo = null;
		mWeatherInfo = null;

		// The SMS queues are emptied and dropped; onResume builds new ones.
		listSMS.clear();
		listPhone.clear();	        	

		listSMS = null;
		listPhone = null;	
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }			   	        	

//////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////    

private void write_file(String filename, List<String> list)
{
		// Writes each list entry as one line and overwrites the file. I/O errors are swallowed, so
		// a failed save can leave a partial or old file. An entry that contains a newline comes
		// back as two entries when loaded.
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
			fw = new FileWriter(filename, false);
			bw = new BufferedWriter(fw);

			for (int i = 0; i < list.size(); i++) {
				String tmp = list.get(i);
				bw.append(tmp).append('\n');
			}
		} catch ( IOException e) {
		} finally {
			try {
				if (bw != null) bw.close();
			} catch ( IOException e) {
			}
	
			try {
				if (fw != null) fw.close();
			} catch ( IOException e) {
			}
		}
}    

private void read_file(String filename, List<String> list)
{
		// Appends every line of the file to list without clearing it first. A missing or
		// unreadable file leaves the list as it was.
		FileReader fr = null;
		BufferedReader br = null;

		try {
			fr = new FileReader(filename);
			br = new BufferedReader(fr);
			
			while (true) {
				String tmp = br.readLine();
				if (tmp == null) break;
				
				list.add(tmp);
			}
		} catch ( IOException e) {
		} finally {
			try {
				if (br != null) br.close();
			} catch ( IOException e) {
			}
	
			try {
				if (fr != null) fr.close();
			} catch ( IOException e) {
			}
		}
}    

private void save_genre()
{
	// Genre ids and names go to two files and pair up again by line number when loaded.
	write_file(getCacheDir() + "/runzlink_genre", mStationInfo.listGenre);
	write_file(getCacheDir() + "/runzlink_genre_name", mStationInfo.listGenreName);
}    

private void load_genre()
{
	// Lines are appended, so loading into lists that already hold entries repeats them.
	read_file(getCacheDir() + "/runzlink_genre", mStationInfo.listGenre);
	read_file(getCacheDir() + "/runzlink_genre_name", mStationInfo.listGenreName);
}    

private void save_station()
{
	// The URL, name and bps lists are kept as three parallel files matched by line index, and
	// get_station_url relies on the URL file keeping that order.
	write_file(getCacheDir() + "/runzlink_station_url", mStationInfo.listStationUrl);
	write_file(getCacheDir() + "/runzlink_station_name", mStationInfo.listStationName);
	write_file(getCacheDir() + "/runzlink_station_bps", mStationInfo.listStationBps);
}    

private void load_station()
{
	read_file(getCacheDir() + "/runzlink_station_url", mStationInfo.listStationUrl);
	read_file(getCacheDir() + "/runzlink_station_name", mStationInfo.listStationName);
	read_file(getCacheDir() + "/runzlink_station_bps", mStationInfo.listStationBps);
}    

//////////////////////////////////////////////////////////////////////////////////////////////
//tools
//////////////////////////////////////////////////////////////////////////////////////////////      
	private void startProgress() {
		// Any running progress timer is stopped first, so repeated play notices never leave two
		// timers running.
		stopProgress();

		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				cmdProgress();       				
			}
		};	    					      

		// The first progress request goes out immediately, then one per second until stopProgress.
		mTimer.schedule(mTimerTask, 0, 1000);
	}    
	
	/**
	 * Does nothing when no timer runs. The task is cancelled before its timer.
	 */
	private void stopProgress() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;			
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;			
		}
	}    

	/**
	 * Restarts the info request timer: one request at once, then one per second.
	 */
	private void startGetPlayStatus() {
		stopGetPlayStatus();
		
		mTimerPlayStatus = new Timer();
		mTimerTaskPlayStatus = new TimerTask() {
			@Override
			public void run() {
				cmdInfo();        	        	        	        		
			}
		};	    					      
			
		mTimerPlayStatus.schedule(mTimerTaskPlayStatus, 0, 1000);
	}    
	
	private void stopGetPlayStatus() {
		if (mTimerTaskPlayStatus != null) {
			mTimerTaskPlayStatus.cancel();
			mTimerTaskPlayStatus = null;			
		}

		if (mTimerPlayStatus != null) {
			mTimerPlayStatus.cancel();
			mTimerPlayStatus = null;			
		}
	}    
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//msg tools
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void show_toast_msg(String msg, boolean duration) {
		// true selects the short toast and false the long one. Both post to mHandler, so this can
		// be called from any thread.
		if (duration) {
			mHandler.obtainMessage(RUNZ_LINK_TOAST_SHORT, msg).sendToTarget();
		}
		else {
			mHandler.obtainMessage(RUNZ_LINK_TOAST_LONG, msg).sendToTarget();
		}
	}

//////////////////////////////////////////////////////////////////////////////////////////////
//runzlink thread
//////////////////////////////////////////////////////////////////////////////////////////////
	private class RunzLinkThread extends Thread {
		/**
		 * threadMode is the dispatch state. The loop ends once mRun is cleared by cancel(), by a
		 * read error or by an unknown command.
		 */
		private int threadMode = 0;
		private boolean mRun = false;
		/**
		 * in_packet holds one 48-byte command frame, and out_packet the 24-byte OKAY
		 * acknowledgement.
		 */
		private byte[] in_packet = null;
		private byte[] out_packet = null;
		/**
		 * Current playlist export thread, replaced on each CMD_GET_PLAYLIST_START.
		 */
		private BugsDBThread mBugsDB = null;
		/**
		 * A full wake lock with ACQUIRE_CAUSES_WAKEUP, held from the start of run() until the loop
		 * ends. It keeps the screen on and turns it on when acquired.
		 */
		private PowerManager.WakeLock wakeLock;		
		/**
		 * msg_header receives the six ints of a command frame: [0] is the command and [1] and [2]
		 * its arguments. data_header is the reusable 4096-byte reply buffer.
		 */
		private int[] msg_header;
		private byte[] data_header;

        /**
         * Resets radio_error and allocates the buffers. The thread stays in IDLE until set_mode is
         * called.
         */
        public RunzLinkThread(Context ctx) {
            super("RunzLinkThread");
            wakeLock = ((PowerManager) ctx
                    .getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | 
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "BugsManager");
            in_packet = new byte[48];
            out_packet = new byte[24];   
            msg_header = new int[6];
            data_header = new byte[4096];
            threadMode = RUNZLINK_THREAD_IDLE;
            radio_error = 0;
            mRun = true;
        }

        /**
         * Little-endian decode: byte i is shifted left by 8*i. For example {0x18, 0x00, 0x00,
         * 0x00} gives 24 and {0x00, 0x10, 0x00, 0x00} gives 4096.
         */
        private int byteToInt(byte b[]) {
            int dwRet = 0;

            for( int i = 0, j = 0 ; i < b.length ; i++,j++ )
                    dwRet += (b[i] & 0Xff) << (j*8) ;                  

            return dwRet;
        }

	/**
	 * Accepts every header, so every frame that read_bytes accepted is dispatched.
	 */
	private boolean checkHeader(int buffer[]) 
	{
		return true;
	}

        /**
         * Reads one 48-byte frame, checks it, unpacks six little-endian ints into buffer and
         * acknowledges with OKAY. A timeout counts in g_error; a bad tag or length returns false
         * without counting, so such frames are skipped silently.
         */
        private boolean read_bytes(int buffer[]) throws IOException  
        {	        	
			int i;
			byte[] tmp = new byte[4];
			
			for (i = 0; i < 48; i++) in_packet[i] = 0;
			
			if (packet_read(in_packet, 48) == false) {
				g_error++;        					
				tmp =null; 
				return false;
			}
        	
			// A valid frame starts with WRTE and repeats the tag complemented in bytes 20 to 23;
			// for example 'W' (0x57) must be matched there by 0xA8.
			boolean cmd_valid = ((in_packet[0] == 'W') && (in_packet[1] == 'R')
				&& (in_packet[2] == 'T') && (in_packet[3] == 'E'));

			if (cmd_valid) {
				cmd_valid = ((in_packet[20] == (byte)(in_packet[0] ^ 0xff)) && (in_packet[21] == (byte)(in_packet[1] ^ 0xff))
				&& (in_packet[22] == (byte)(in_packet[2] ^ 0xff)) && (in_packet[23] == (byte)(in_packet[3] ^ 0xff)));
			}
            	
			if (!cmd_valid) {
				tmp =null; 
				return false;
			}
            	
			// payload length, little endian
			tmp[0] = in_packet[12];
			tmp[1] = in_packet[13];
			tmp[2] = in_packet[14];
			tmp[3] = in_packet[15];
			int len = byteToInt(tmp);
			
			// The header length must be exactly 24, the size of the six ints in bytes 24 to 47.
			if (len != 24) {
				tmp =null; 
				return false;
			}

			// Int i comes from bytes 24+4i to 27+4i, so the command is in bytes 24 to 27 and its
			// first argument in bytes 28 to 31.
			for (i = 0; i < 6; i++) {
				tmp[0] = in_packet[i*4 + 24];
				tmp[1] = in_packet[i*4 + 24 + 1];
				tmp[2] = in_packet[i*4 + 24 + 2];
				tmp[3] = in_packet[i*4 + 24 + 3];
				buffer[i] = byteToInt(tmp);
			}

			// The OKAY acknowledgement goes out before the command is acted on, so receipt is
			// confirmed even for commands that write no reply.
			for (i = 0; i < 24; i++) out_packet[i] = 0;
			
			out_packet[0] = 'O';
			out_packet[1] = 'K';
			out_packet[2] = 'A';
			out_packet[3] = 'Y';
			out_packet[20] = (byte)(out_packet[0] ^ 0xff); 
			out_packet[21] = (byte)(out_packet[1] ^ 0xff); 
			out_packet[22] = (byte)(out_packet[2] ^ 0xff); 
			out_packet[23] = (byte)(out_packet[3] ^ 0xff); 
			mmOutStream.write(out_packet, 0, 24);
			mmOutStream.flush();	

			tmp =null; 			
			// A good frame resets the count of consecutive timeouts.
			g_error = 0;        					
			return true;        		
    	}
    
    	/**
    	 * Main loop: each pass reads at most one frame and handles it according to threadMode.
    	 * When mRun is cleared it releases the wake lock and posts RUNZ_LINK_THREAD_FINISH.
    	 */
    	@Override
    	public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            wakeLock.acquire();
            mHandler.obtainMessage(RUNZ_LINK_THREAD_START, 0, 0).sendToTarget();
            
            while (mRun) {
                switch (threadMode) {
                case RUNZLINK_THREAD_IDLE:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mRun = false;
                    }
                    
                break;

                case RUNZLINK_THREAD_SESSION:
					try {        		
						// A false return below the error limit just retries. Past ERROR_CNT_MAX
						// the thrown IOException lands in the catch below, which ends the loop.
						if (!read_bytes(msg_header)) {
							if (g_error > ERROR_CNT_MAX) throw new IOException("Read packet time out!");
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						mRun = false;
						continue;
					} catch (NullPointerException e1) {
						// A NullPointerException, for example from a null mmOutStream while
						// acknowledging, ends the loop the same way.
						e1.printStackTrace();
						mRun = false;
						continue;
					}
            	
					// Only the launch command is acted on in SESSION; any other command is ignored
					// here.
					if (checkHeader(msg_header)) {
						switch (msg_header[0]) {
						case CMD_LAUNCH_MODE:
							app_mode = msg_header[1];
							switch(msg_header[1]) {

							case RUNZLINK_APP_BUGS:
							{
								// Installation is checked by looking the player package up in
								// PackageManager. NameNotFoundException marks it missing, but the
								// mode is entered either way.
								f_bugs_ninstalled = false;
					
								PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("com.tortara.android.bugs", PackageManager.GET_META_DATA);
								} catch (PackageManager.NameNotFoundException e) {
									f_bugs_ninstalled = true;
								}

								// A new receiver is registered for the player broadcasts plus SMS.
								// CMD_QUIT or a read error in this mode unregisters it.
								mChangeReceiver = new ChangeReceiver();			     
								IntentFilter f = new IntentFilter();
								f.addAction(PLAYSTATE_CHANGED);
								f.addAction(META_CHANGED);
								f.addAction(BUFFERING_CHANGED);
								f.addAction(QUEUE_CHANGED);
								f.addAction(ASYNC_OPEN_START);
								f.addAction(ASYNC_OPEN_COMPLETE);	
								f.addAction(PLAYSTATE_INFO);
								f.addAction(SHUFFLEMODE_CHANGED);
								f.addAction(REPEATMODE_CHANGED);
								f.addAction(PROGRESS_INFO);
								f.addAction(SERVICE_SMS_SEND);
								registerReceiver(mChangeReceiver, new IntentFilter(f)); 	    				    				

								threadMode = RUNZLINK_BUGS_CONNECTED; 
    						
								// The launch reply is an OKAY frame with byte 4 set to 1 when the
								// player is installed and 0 when it is not. It is written in
								// addition to the OKAY already sent by read_bytes.
								byte p[] = new byte[24];
								for (int i = 0; i < 24; i++) p[i] = 0;
								
								// byte 4 tells whether bugs is installed
								if (f_bugs_ninstalled) {
									p[4] = 0;		    				
								}
								else{
									p[4] = 1;		    			
								}
								
								p[0] = 'O';
								p[1] = 'K';
								p[2] = 'A';
								p[3] = 'Y';
								p[20] = (byte)(p[0] ^ 0xff); 
								p[21] = (byte)(p[1] ^ 0xff); 
								p[22] = (byte)(p[2] ^ 0xff); 
								p[23] = (byte)(p[3] ^ 0xff); 
								try {
									mmOutStream.write(p, 0, 24);
									mmOutStream.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}    	        				
							}
							break;
        					
							// Radio mode listens for player status updates, SMS and
							// PLAYSTATE_INFO. The last one lets ChangeReceiver pause the external
							// player, since app_mode is not RUNZLINK_APP_BUGS here.
							case RUNZLINK_APP_IRADIO:
							{
								mChangeReceiver = new ChangeReceiver();			     
								IntentFilter f = new IntentFilter();
								f.addAction(RunzPlayerThread.RUNZPLAYER_UPDATE_STATUS);
								f.addAction(SERVICE_SMS_SEND);
								f.addAction(PLAYSTATE_INFO);
								registerReceiver(mChangeReceiver, new IntentFilter(f)); 	    				    				
	            					    						    		
								// Switches the shared player thread to music mode through its
								// static radio_mode.
								RunzPlayerThread.radio_mode = RADIO_MODE_I_MUSIC;
								threadMode = RUNZLINK_IRADIO_CONNECTED; 	
							}
							break;

							case RUNZLINK_APP_INEWS:
							{
								mChangeReceiver = new ChangeReceiver();			     
								IntentFilter f = new IntentFilter();
								f.addAction(RunzPlayerThread.RUNZPLAYER_UPDATE_STATUS);
								f.addAction(SERVICE_SMS_SEND);
								f.addAction(PLAYSTATE_INFO);
								registerReceiver(mChangeReceiver, new IntentFilter(f)); 	    				    				
								
								RunzPlayerThread.radio_mode = RADIO_MODE_I_NEWS;		    				
								threadMode = RUNZLINK_INEWS_CONNECTED; 	
							}
							break;
        	    				
							// SMS relay mode registers only for SMS and PLAYSTATE_INFO.
							case RUNZLINK_APP_USBSMS:
							{
								mChangeReceiver = new ChangeReceiver();			     
								IntentFilter f = new IntentFilter();
								f.addAction(SERVICE_SMS_SEND);
								f.addAction(PLAYSTATE_INFO);
								registerReceiver(mChangeReceiver, new IntentFilter(f)); 	    				    				

								threadMode = RUNZLINK_USBSMS_CONNECTED; 	
							}
							break;
        					
							// An unknown app id drops the thread to IDLE, where no further frames
							// are read.
							default:
								threadMode = RUNZLINK_THREAD_IDLE; 	
							break;
							}            			
						}
					}
					break;

				// External player mode: each frame is one control or query. On a read failure the
				// receiver is unregistered before the loop ends.
				case RUNZLINK_BUGS_CONNECTED:
					try {
						if (!read_bytes(msg_header)) {
							if (g_error > ERROR_CNT_MAX) throw new IOException("Read packet time out!");
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						mRun = false;
						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}							
						continue;
					} catch (NullPointerException e1) {
						e1.printStackTrace();
						mRun = false;
						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}				
						continue;
					}
                	
					if (checkHeader(msg_header)) {
						switch (msg_header[0]) {
						case CMD_LAUNCH_FINISH:
						break;

						// Play and pause both send togglepause, so the result depends on the
						// player's current state.
						case CMD_SET_PLAY:
							cmdToggle();
						break;

						case CMD_SET_PAUSE:
							cmdToggle();
						break;

						case CMD_SET_NEXT:
							cmdNext();
						break;

						case CMD_SET_PREV:
							cmdPrev();
						break;
    					
						case CMD_SET_REPEAT:
							cmdToggleRepeat();        				
						break;

						case CMD_SET_SHUFFLE:
							cmdToggleShuffle();        				
						break;

						// Asks the player to open the track at position msg_header[1].
						case CMD_SET_PLAYINDEX:
							cmdOpen(msg_header[1]);
						break;

						// Reply layout: 0-1 play index, low byte first; 2 play status, plus 128
						// once after a queue change; 3 repeat; 4 shuffle; 5 percent played; 6-9
						// position; 10-13 duration; 14-15 SMS byte count; 16-17 number byte count;
						// then the message and its number. With 5 SMS bytes and 11 number bytes
						// that is 18 + 5 + 11 = 34 bytes, the message at 18 to 22 and the number
						// at 23 to 33.
						case CMD_GET_PLAYSTATUS:
						{
							int len = 0;
    	    				
							// For example, index 300 is sent as 0x2C, then 0x01.
							data_header[0] = (byte)mPlayIndex;
							data_header[1] = (byte)((mPlayIndex >> 8) & 0xff);
							if (bQueueChanged) data_header[2] = (byte)(mPlayStatus + 128);
							else data_header[2] = (byte)mPlayStatus;
							bQueueChanged = false;
							data_header[3] = (byte)mRepeatMode;
							data_header[4] = (byte)mShuffleMode;
							data_header[5] = (byte)mPlayTime;
							data_header[6] = (byte)(mProgressPos & 0xff);
							data_header[7] = (byte)((mProgressPos >> 8) & 0xff);
							data_header[8] = (byte)((mProgressPos >> 16) & 0xff);
							data_header[9] = (byte)((mProgressPos >> 24) & 0xff);
							data_header[10] = (byte)(mProgressDur & 0xff);
							data_header[11] = (byte)((mProgressDur >> 8) & 0xff);
							data_header[12] = (byte)((mProgressDur >> 16) & 0xff);
							data_header[13] = (byte)((mProgressDur >> 24) & 0xff);

							//sms / phone length
							data_header[14] = 0;
							data_header[15] = 0;
							data_header[16] = 0;
							data_header[17] = 0;

							// At most one queued message is attached per reply. The oldest pair is
							// taken and removed, and f_got_sms stays set while more remain.
							if (f_got_sms) {
								int sms_len = 0;
								int phone_len = 0;
								
								if(listSMS.size() > 0)
								{
									String s = listSMS.get(0);
									String p = listPhone.get(0);
	    	    				    						
									byte[] sms = null;
									try {
										sms  = s.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										// If encoding fails, continue skips this reply and goes
										// back to reading the next frame; the pair stays queued.
										continue;
									}
									byte[] phone = null;
									try {
										phone  = p.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}	    	    						
	    	    				    						
									sms_len = sms.length;
									phone_len = phone.length;
	    	    				    						
									data_header[14] = (byte)(sms_len & 0xff);
									data_header[15] = (byte)((sms_len >> 8) & 0xff);
									data_header[16] = (byte)(phone_len & 0xff);
									data_header[17] = (byte)((phone_len >> 8) & 0xff);
	    	    					    	    		
									int j;	
									for (j = 0; j < sms_len; j++) {
										data_header[j + 18] = sms[j];
									}
									for (j = 0; j < phone_len; j++) {
										data_header[j + 18 + sms_len] = phone[j];
									}	    			    								    	    						
	    	    						
									sms = null;    	    				    						
									phone  = null;
	    	    				    	    	    				    						
									// The pair is removed only after both strings have been copied
									// into the reply.
									listSMS.remove(0);
									listPhone.remove(0);
								}
	    	    				    	    	
								len = len + sms_len + phone_len;
	    	    								    	    					
								if(listSMS.size() == 0) f_got_sms = false;
							}
		    				
							len = len + 18;
    	    					
							// The WRTE header announces len and the byte sum, then the payload
							// itself follows.
							doWriteSend(data_header, len);
							try {
								mmOutStream.write(data_header, 0, len);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
    					
						// Starts a new playlist export. A running DB thread is cancelled, and this
						// thread sleeps until that thread's finish notice clears bRunzDBActive.
						case CMD_GET_PLAYLIST_START:
							if (bRunzDBActive) {
								mBugsDB.cancel();
								while (bRunzDBActive)
								{
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}   
								}	    								
							} 
							
							// The new DB thread starts idle and is switched to PROCESS right after
							// start().
							mBugsDB = new BugsDBThread(context);
							mBugsDB.start();
							mBugsDB.mode = RUNZDB_THREAD_PROCESS;
						break;

						// Status byte: 0 while exporting, 1 when the export is done, 2 when it
						// gave up after repeated failed queries, in which case the DB thread is
						// also cancelled.
						case CMD_GET_PLAYLIST_STATUS:
						{
							if (mBugsDB.mode == RUNZDB_THREAD_IDLE) {
								if (mBugsDB.error_cnt > 3) {
									data_header[0] = 2;        					    						
									mBugsDB.cancel();
								}      					    						
								else{
									data_header[0] = 1;        					    						
								}
							}
							else{
								data_header[0] = 0;        					    						
							}
    	    				
							doWriteSend(data_header, 1);
							try {
								mmOutStream.write(data_header, 0, 1);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						// The DB thread now streams the export files. This thread sleeps until the
						// finish notice, so meanwhile only the DB thread reads the unit's replies
						// from mmInStream.
						case CMD_GET_PLAYLIST:
							mBugsDB.mode = RUNZDB_THREAD_SEND;
    						
							while (bRunzDBActive)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						break;

						// An index of 0 to 13 starts a WeatherThread on mWeatherInfo. Any other
						// value, such as 14, sets weather_error and starts nothing.
						case CMD_DOWN_WEATHER_INFO:      						
							weather_idx = msg_header[1];
   						
							if ((weather_idx < 0) || (weather_idx > 13)) {
								bWeatherActive = false;
								weather_error = 1;
							}
							else {
								if (mWeatherInfo != null) {
									mWeatherThread = new WeatherThread(context, mWeatherInfo, mHandler, weather_idx);
									mWeatherThread.start();
									bWeatherActive = true; 
									weather_error = 0;        								
								}   							
							}        							    						
						break;

						case CMD_GET_WEATHER_INFO:
							send_weather_packets();
						break;

						// Completion flags: bit 0 means weather done, bit 1 stock done, sent as
						// two little-endian bytes. A finished thread is reported once, because its
						// handle is then nulled. Both done gives 0x03, 0x00.
						case CMD_GET_WEATHER_STATUS:
						{
							int weather_flag = 0;

							if ((mWeatherThread != null) && (bWeatherActive == false)) {
								weather_flag = weather_flag | 0x01;
								mWeatherThread = null;        					                    					
							}
							if ((mStockThread != null) && (bStockActive == false)) {
								weather_flag = weather_flag | 0x02;
								mStockThread = null;        					                    					
							}
							data_header[0] = (byte)(weather_flag & 0xff);
							data_header[1] = (byte)((weather_flag >> 8) & 0xff);
							doWriteSend(data_header, 2);
							try {
								mmOutStream.write(data_header, 0, 2);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						// Starts a StockThread with argument 0. CMD_DOWN_USER_STOCK starts one
						// with 1 after filling mStockInfo.price.
						case CMD_DOWN_STOCK_INFO:       						
							mStockThread = new StockThread(context, mStockInfo, mHandler, 0);
							mStockThread.start();
							bStockActive = true;        							    						
						break;

						// Reads 72 more bytes from the unit: 12 slots of six ASCII characters.
						// Slot j is bytes 6j to 6j+5, so slot 2 is bytes 12 to 17. A slot with any
						// zero byte is skipped, so empty slots drop out of mStockInfo.price.
						case CMD_DOWN_USER_STOCK:
						{
							// 12 stock codes of 6 ascii chars each
							byte[] item = new byte[72];
							byte[] tmp_str = new byte[6];
							String tmp = null;    				
							// On a timeout the unread part of item stays zero, so those slots are
							// skipped below.
							packet_read(item, 72);				    					
	    					
							mStockInfo.price.clear();				    					
							for (int j = 0; j < 12; j++) {
								tmp_str[0] = item[j*6 + 0];
								tmp_str[1] = item[j*6 + 1];
								tmp_str[2] = item[j*6 + 2];
								tmp_str[3] = item[j*6 + 3];
								tmp_str[4] = item[j*6 + 4];
								tmp_str[5] = item[j*6 + 5];				    						
				    		
								if ((tmp_str[0] != 0) && (tmp_str[1] != 0) && (tmp_str[2] != 0) && 
									(tmp_str[3] != 0) && (tmp_str[4] != 0) && (tmp_str[5] != 0)) {		    							
									try {
										tmp = new String(tmp_str, "US-ASCII");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									mStockInfo.price.add(tmp);
								}				    							
							}
    								
							mStockThread = new StockThread(context, mStockInfo, mHandler, 1);
							mStockThread.start();
							bStockActive = true;        							    						
							item = null;
							tmp_str = null;
						}
						break;

						case CMD_GET_USER_STOCK:
							send_stock_data();
						break;

						case CMD_GET_KOSPI_INFO:
							send_kospi_data();
						break;

						case CMD_GET_KOSDAQ_INFO:
							send_kosdaq_data();
						break;

						// Quit stops the external player, closes the cursor, drops the receiver
						// and the progress timer, and returns to SESSION to wait for the next
						// launch command.
						case CMD_QUIT:   	
							cmdStop();
        					
							if ((mCursor != null) && !mCursor.isClosed()) {
								mCursor.close();
								mCursor = null;
							}

							if (mChangeReceiver != null) {
								unregisterReceiver(mChangeReceiver);
								mChangeReceiver = null;
							}

							stopProgress();        					

							f_bugs_ninstalled = false;        
							threadMode = RUNZLINK_THREAD_SESSION;
						break;	        					

						// An unknown command number ends the link thread.
						default:
							mRun = false;
						}	        			
					}
					break;
                    
				// Radio mode. On a read failure, pending player requests are dropped and the genre
				// and station threads are cancelled and joined before the loop ends.
				case RUNZLINK_IRADIO_CONNECTED:        	
					try {
						if (!read_bytes(msg_header)) {
							if (g_error > ERROR_CNT_MAX) throw new IOException("Read packet time out!");
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						// drop pending play / toggle / stop requests
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_PLAY);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_TOGGLE);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_STOP);
					
						if (mGenreThread != null) {
							mGenreThread.cancel();
							try {
								mGenreThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}

						if (mStationThread != null) {
							mStationThread.cancel();
							try {
								mStationThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}						

						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}		
						mRun = false;
						continue;
					} catch (NullPointerException e1) {
						e1.printStackTrace();
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_PLAY);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_TOGGLE);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_STOP);
					
						if (mGenreThread != null) {
							mGenreThread.cancel();
							try {
								mGenreThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}

						if (mStationThread != null) {
							mStationThread.cancel();
							try {
								mStationThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}						

						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}										    								    					
						mRun = false;
						continue;
					}
    
					if (checkHeader(msg_header)) {
						switch (msg_header[0]) {
						// An msg_header[1] of 1 starts a genre download, and 2 a station download
						// for genre msg_header[2]. Both are refused with radio_error 1 while
						// another list thread runs.
						case CMD_GET_IRADIOLIST_START:
							if (msg_header[1] == 1) {
								if (bRunzDBActive) {
									radio_error = 1;
								}
								else {
									//start genre thread
									mGenreThread = new GenreThread(context, mStationInfo, mHandler);
									mGenreThread.start();
									// The flag is set here, before the thread posts anything, so
									// the next poll already sees the busy state.
									bRunzDBActive = true;
									radio_error = 0;
								}
							}
							else if (msg_header[1] == 2) {
								if (bRunzDBActive) {
									radio_error = 1;
								}
								else{
									//start station thread
									iradio_genre = msg_header[2];
									mStationThread = new StationThread(context, mStationInfo, mHandler, iradio_genre);
									mStationThread.start();
									bRunzDBActive = true;
									radio_error = 0;
								}
							}
						break;
        					
						// An msg_header[1] of 1 cancels a station download. Otherwise the reply
						// byte is 3 on error, 1 when no list thread is busy and 0 while one runs.
						case CMD_GET_IRADIOLIST_POLL:
							if (msg_header[1] == 1) {
								if (mStationThread != null) {
									mStationThread.cancel();
								}
							} else{
								if (radio_error > 0) {
									data_header[0] = 3;
								}
								else if (bRunzDBActive == false) {
									data_header[0] = 1; 
								}
								else{
									data_header[0] = 0; 	
								}

								doWriteSend(data_header, 1);
								try {
									mmOutStream.write(data_header, 0, 1);
									mmOutStream.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						break;
        					
						// Streams the station list blocks, then resets the play index to 0 for the
						// new list.
						case CMD_GET_IRADIOLIST:
							send_packets();
							mPlayIndex = 0;
						break;
        					
						// Plays station msg_header[1] of genre msg_header[2]. An index at or past
						// the list end finds no URL, so playback is left as it is, although
						// mPlayIndex and iradio_genre are still updated.
						case CMD_SET_IRADIO_PLAY:
						{
							mPlayIndex = msg_header[1];
							iradio_genre = msg_header[2];
							String url = get_station_url(mPlayIndex);
							if (url != null) {
								set_stop_radio();
								set_play_radio(url);
							}
						}
						break;

						case CMD_SET_IRADIO_STOP:
							set_stop_radio();
						break;

						case CMD_SET_IRADIO_TOGGLE:
							set_toggle_radio();
						break;

						// Reply layout: 0-3 genre, 4-7 play index, 8-11 playing flag, 12-15 codec
						// (1 for audio/aacp, else 0), 16-17 SMS bytes, 18-19 number bytes, then
						// the message, the number and one zero byte. With 5 and 11 bytes the
						// length is 20 + 16 + 1 = 37.
						case CMD_GET_IRADIO_STATUS:
						{
							int len = 0;
							int status = 0;
							int codec = 0;
    	    				
							data_header[0] = (byte)(iradio_genre & 0xff);
							data_header[1] = (byte)((iradio_genre >> 8) & 0xff);
							data_header[2] = (byte)((iradio_genre >> 16) & 0xff);
							data_header[3] = (byte)((iradio_genre >> 24) & 0xff);
							data_header[4] = (byte)(mPlayIndex & 0xff);
							data_header[5] = (byte)((mPlayIndex >> 8) & 0xff);
							data_header[6] = (byte)((mPlayIndex >> 16) & 0xff);
							data_header[7] = (byte)((mPlayIndex >> 24) & 0xff);

							if (radio_status == true) {
								status = 1;
								data_header[8] = (byte)(status & 0xff);
								data_header[9] = (byte)((status >> 8) & 0xff);
								data_header[10] = (byte)((status >> 16) & 0xff);
								data_header[11] = (byte)((status >> 24) & 0xff);

								// The codec value is chosen the same way whether or not the stream
								// is playing.
								if (codec_type != null) {
									if (codec_type.equals("audio/aacp")) {
										codec = 1;
										data_header[12] = (byte)(codec & 0xff);
										data_header[13] = (byte)((codec >> 8) & 0xff);
										data_header[14] = (byte)((codec >> 16) & 0xff);
										data_header[15] = (byte)((codec >> 24) & 0xff);
									}
									else{
										codec = 0;
										data_header[12] = (byte)(codec & 0xff);
										data_header[13] = (byte)((codec >> 8) & 0xff);
										data_header[14] = (byte)((codec >> 16) & 0xff);
										data_header[15] = (byte)((codec >> 24) & 0xff);
									}
								} else{
									codec = 0;
									data_header[12] = (byte)(codec & 0xff);
									data_header[13] = (byte)((codec >> 8) & 0xff);
									data_header[14] = (byte)((codec >> 16) & 0xff);
									data_header[15] = (byte)((codec >> 24) & 0xff);
								}
							}
							else{
								status = 0;
								data_header[8] = (byte)(status & 0xff);
								data_header[9] = (byte)((status >> 8) & 0xff);
								data_header[10] = (byte)((status >> 16) & 0xff);
								data_header[11] = (byte)((status >> 24) & 0xff);

								if (codec_type != null) {
									if (codec_type.equals("audio/aacp")) {
										codec = 1;
										data_header[12] = (byte)(codec & 0xff);
										data_header[13] = (byte)((codec >> 8) & 0xff);
										data_header[14] = (byte)((codec >> 16) & 0xff);
										data_header[15] = (byte)((codec >> 24) & 0xff);
									}
									else{
										codec = 0;
										data_header[12] = (byte)(codec & 0xff);
										data_header[13] = (byte)((codec >> 8) & 0xff);
										data_header[14] = (byte)((codec >> 16) & 0xff);
										data_header[15] = (byte)((codec >> 24) & 0xff);
									}
								}
								else{
									codec = 0;
									data_header[12] = (byte)(codec & 0xff);
									data_header[13] = (byte)((codec >> 8) & 0xff);
									data_header[14] = (byte)((codec >> 16) & 0xff);
									data_header[15] = (byte)((codec >> 24) & 0xff);
								}
							}
    	  		    				
							data_header[16] = 0;
							data_header[17] = 0;
							data_header[18] = 0;
							data_header[19] = 0;
	    	    				
							if (f_got_sms) {
								int sms_len = 0;
								int phone_len = 0;
    	    									    	    						
								if (listSMS.size() > 0) {
									String s = listSMS.get(0);
									String p = listPhone.get(0);
 	    	    				    						
									byte[] sms = null;
									try {
										sms  = s.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}
									byte[] phone = null;
									try {
										phone  = p.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}	    	    						
	    	    				    						
									sms_len = sms.length;
									phone_len = phone.length;
	    	    				    						
									data_header[16] = (byte)(sms_len & 0xff);
									data_header[17] = (byte)((sms_len >> 8) & 0xff);
									data_header[18] = (byte)(phone_len & 0xff);
									data_header[19] = (byte)((phone_len >> 8) & 0xff);
	    	    					    	    		
									int j;	
									for (j = 0; j < sms_len; j++) {
										data_header[j + 20] = sms[j];
									}
									for (j = 0; j < phone_len; j++) {
										data_header[j + 20 + sms_len] = phone[j];
									}	    			    								    	    						
	    	    						
									sms = null;    	    				    						
									phone  = null;
	    	    				    	    	    				    						
									listSMS.remove(0);
									listPhone.remove(0);
								}
	    	    				    	    	
								len = len + sms_len + phone_len;
	    	    								    	    					
								if (listSMS.size() == 0) f_got_sms = false;
							}    	    									    				
							len = len + 20;    	  		    								    	    			    					

							// A trailing zero byte ends the payload. Without a message it sits at
							// offset 20, which makes a 21-byte reply.
							data_header[len] = 0;
							len++;
    	    				
							doWriteSend(data_header, len);
							try {
								mmOutStream.write(data_header, 0, len);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						case CMD_GET_IRADIO_STATION_INFO:
						break;

						// Next wraps past the end: with 5 stations, index 4 goes to 0. With no
						// stations the index is reset to 0 and nothing plays.
						case CMD_SET_IRADIO_NEXT:
						{
							int cnt = mStationInfo.listStationName.size();
							if (cnt > 0) {
								mPlayIndex = mPlayIndex + 1;
								if (mPlayIndex >= cnt) mPlayIndex = 0;
	        				    	
								String url = get_station_url(mPlayIndex);
								if (url != null) {
									set_stop_radio();
									set_play_radio(url);
								}
							} else {
								mPlayIndex = 0;
							}
						}
						break;    					

						// Previous wraps below zero: with 5 stations, index 0 goes to 4.
						case CMD_SET_IRADIO_PREV:
						{
							int cnt = mStationInfo.listStationName.size();
							if (cnt > 0) {
								mPlayIndex = mPlayIndex - 1;
								if (mPlayIndex < 0) mPlayIndex = (cnt - 1);
		    						
								String url = get_station_url(mPlayIndex);
								if (url != null) {
									set_stop_radio();
									set_play_radio(url);
								}
							} else {
								mPlayIndex = 0;
							}
						}
						break;    					

						// msg_header[1] more bytes follow the frame: a two-byte little-endian URL
						// length, then the URL. For example, 0x12 0x00 gives 18 URL bytes from
						// offset 2. A length outside the buffer skips the command.
						case CMD_SET_IRADIO_PRESET_PLAY:
						{
							int len = msg_header[1];
							byte url_bytes[];
							if ((len < 0) || (len > data_header.length)) break;
							// The first length is checked against data_header before reading, so
							// the read stays inside the buffer.
							packet_read(data_header, len);
							// url length, little endian
							len = data_header[0] & 0xff;
							len = len | ((data_header[1] & 0xff) << 8);
							if (len > (data_header.length - 2)) break;
							url_bytes = new byte[len + 1];
							for (int i = 0 ; i < (len + 1) ; i++) url_bytes[i] = 0;
							for (int i = 0 ; i < len ; i++) url_bytes[i] = data_header[i + 2];
							// url_bytes holds one extra zero byte, so the decoded String ends with
							// a NUL character. It is decoded with the platform default charset.
							String preset_url = new String(url_bytes);
							set_stop_radio();
							set_play_radio(preset_url);
						}
						break;

						// Weather and stock commands behave exactly as in the player mode.
						case CMD_DOWN_WEATHER_INFO:        						
							weather_idx = msg_header[1];
   						
							if (weather_idx < 0 || weather_idx > 13) {
								bWeatherActive = false;
								weather_error = 1;
							}
							else {
								if (mWeatherInfo != null) {
									mWeatherThread = new WeatherThread(context, mWeatherInfo, mHandler, weather_idx);
									mWeatherThread.start();
									bWeatherActive = true;  
									weather_error = 0;        						
								}   							
							}        							    						
						break;

						case CMD_GET_WEATHER_INFO:
							send_weather_packets();
						break;

						case CMD_GET_WEATHER_STATUS:
						{
							int weather_flag = 0;

							if ((mWeatherThread != null) && (bWeatherActive == false)) {
								weather_flag = weather_flag | 0x01;
								mWeatherThread = null;        					                    					
							}
							if	((mStockThread != null) && (bStockActive == false)) {
								weather_flag = weather_flag | 0x02;
								mStockThread = null;        					                    					
							}
							data_header[0] = (byte)(weather_flag & 0xff);
							data_header[1] = (byte)((weather_flag >> 8) & 0xff);
							doWriteSend(data_header, 2);
							try {
								mmOutStream.write(data_header, 0, 2);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						case CMD_DOWN_STOCK_INFO:       						
							mStockThread = new StockThread(context, mStockInfo, mHandler, 0);
							mStockThread.start();
							bStockActive = true;        							    						
						break;

						case CMD_DOWN_USER_STOCK:
						{
							byte[] item = new byte[72];
							byte[] tmp_str = new byte[6];
							String tmp = null;    				
							packet_read(item, 72);				    					
    	    					
							mStockInfo.price.clear();				    					
							for (int j = 0; j < 12; j++) {
								tmp_str[0] = item[j*6 + 0];
								tmp_str[1] = item[j*6 + 1];
								tmp_str[2] = item[j*6 + 2];
								tmp_str[3] = item[j*6 + 3];
								tmp_str[4] = item[j*6 + 4];
								tmp_str[5] = item[j*6 + 5];				    						
			    		
								if ((tmp_str[0] != 0) && (tmp_str[1] != 0) && (tmp_str[2] != 0) && 
									(tmp_str[3] != 0) && (tmp_str[4] != 0) && (tmp_str[5] != 0)) {		    							
									try {
										tmp = new String(tmp_str, "US-ASCII");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									mStockInfo.price.add(tmp);
								}				    							
							}
									
							mStockThread = new StockThread(context, mStockInfo, mHandler, 1);
							mStockThread.start();
							bStockActive = true;        							    						
							item = null;
							tmp_str = null;
						}
						break;

						case CMD_GET_USER_STOCK:
							send_stock_data();
						break;

						case CMD_GET_KOSPI_INFO:
							send_kospi_data();
						break;

						case CMD_GET_KOSDAQ_INFO:
							send_kosdaq_data();
						break;

						// Quit stops the stream, cancels and joins the genre and station threads,
						// drops the receiver and returns to SESSION.
						case CMD_QUIT:	        					
							set_stop_radio();

							if (mGenreThread != null) {
								mGenreThread.cancel();
								try {
									mGenreThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (mStationThread != null) {
								mStationThread.cancel();
								try {
									mStationThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						
							if (mChangeReceiver != null) {
								unregisterReceiver(mChangeReceiver);
								mChangeReceiver = null;
							}

							threadMode = RUNZLINK_THREAD_SESSION;
						break;

						default:
							mRun = false;
						}
					}
					break;
                
				// News mode mirrors radio mode. It uses NewsThread for the lists and the same
				// station lists for playback.
				case RUNZLINK_INEWS_CONNECTED:
					try {
						if (!read_bytes(msg_header)) {
							if (g_error > ERROR_CNT_MAX) throw new IOException("Read packet time out!");
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_PLAY);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_TOGGLE);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_STOP);
					
						if (mNewsThread != null) {
							mNewsThread.cancel();
							try {
								mNewsThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}

						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}		
						mRun = false;
						continue;
					} catch (NullPointerException e1) {
						e1.printStackTrace();
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_PLAY);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_TOGGLE);
						mRunzPlayerHandler.removeMessages(RunzPlayerThread.RUNZPLAYER_MSG_STOP);
					
						if (mNewsThread != null) {
							mNewsThread.cancel();
							try {
								mNewsThread.join();
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}

						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}

						mRun = false;
						continue;
					}
					if (checkHeader(msg_header)) {
						switch (msg_header[0]) {
						case CMD_GET_INEWSLIST_START:
							// Only an msg_header[1] of 2 starts a list; other values are ignored.
							if (msg_header[1] == 2) {
								if (bRunzDBActive) {
									radio_error = 1;
								}
								else {
									//start news thread
									iradio_genre = msg_header[2];
									// Only categories below 87 start a NewsThread. Others set
									// radio_error 2, which the next poll reports as 3.
									if (iradio_genre < 87){
										mNewsThread = new NewsThread(context, mStationInfo, mHandler, iradio_genre);
										mNewsThread.start();
										bRunzDBActive = true;
										radio_error = 0;
									} else radio_error = 2;
								}
							}
						break;
        					
						case CMD_GET_INEWSLIST_POLL:
							if (msg_header[1] == 1) {
								if (mNewsThread != null) {
									mNewsThread.cancel();
								}
							} else{
								if (radio_error > 0) {
									data_header[0] = 3;
								}            						
								else if (bRunzDBActive == false) {
									data_header[0] = 1; 
								}
								else{
									data_header[0] = 0; 	
								}

								doWriteSend(data_header, 1);
								try {
									mmOutStream.write(data_header, 0, 1);
									mmOutStream.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						break;
        					
						case CMD_GET_INEWSLIST:
							send_packets();
							mPlayIndex = 0;
						break;
        					
						case CMD_SET_INEWS_PLAY:
						{
							mPlayIndex = msg_header[1];
							iradio_genre = msg_header[2];

							String url = get_station_url(mPlayIndex);
							if (url != null) {
								set_stop_radio();
								set_play_radio(url);
							}
						}
						break;

						case CMD_SET_INEWS_STOP:
							set_stop_radio();
						break;

						case CMD_SET_INEWS_TOGGLE:
							set_toggle_radio();
						break;

						// Same layout as the radio status reply, except that the codec field is
						// always 0.
						case CMD_GET_INEWS_STATUS:
						{
							int len = 0;
							int status = 0;
							int codec = 0;
  	    	    				
							data_header[0] = (byte)(iradio_genre & 0xff);
							data_header[1] = (byte)((iradio_genre >> 8) & 0xff);
							data_header[2] = (byte)((iradio_genre >> 16) & 0xff);
							data_header[3] = (byte)((iradio_genre >> 24) & 0xff);
							data_header[4] = (byte)(mPlayIndex & 0xff);
							data_header[5] = (byte)((mPlayIndex >> 8) & 0xff);
							data_header[6] = (byte)((mPlayIndex >> 16) & 0xff);
							data_header[7] = (byte)((mPlayIndex >> 24) & 0xff);
  	    								  	    			    					
							if (radio_status == true) {
								status = 1;
								data_header[8] = (byte)(status & 0xff);
								data_header[9] = (byte)((status >> 8) & 0xff);
								data_header[10] = (byte)((status >> 16) & 0xff);
								data_header[11] = (byte)((status >> 24) & 0xff);
								codec = 0;
								data_header[12] = (byte)(codec & 0xff);
								data_header[13] = (byte)((codec >> 8) & 0xff);
								data_header[14] = (byte)((codec >> 16) & 0xff);
								data_header[15] = (byte)((codec >> 24) & 0xff);
							}
							else{
								status = 0;
								data_header[8] = (byte)(status & 0xff);
								data_header[9] = (byte)((status >> 8) & 0xff);
								data_header[10] = (byte)((status >> 16) & 0xff);
								data_header[11] = (byte)((status >> 24) & 0xff);
								codec = 0;
								data_header[12] = (byte)(codec & 0xff);
								data_header[13] = (byte)((codec >> 8) & 0xff);
								data_header[14] = (byte)((codec >> 16) & 0xff);
								data_header[15] = (byte)((codec >> 24) & 0xff);
							}
   	    								    					
							data_header[16] = 0;
							data_header[17] = 0;
							data_header[18] = 0;
							data_header[19] = 0;
  	    	    				
							if (f_got_sms) {
								int sms_len = 0;
								int phone_len = 0;
  	    									    	    						
								if (listSMS.size() > 0) {
									String s = listSMS.get(0);
									String p = listPhone.get(0);
  	    	    				    						
									byte[] sms = null;
									try {
										sms  = s.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}
									byte[] phone = null;
									try {
										phone  = p.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}	    	    						
	    	    				    						
									sms_len = sms.length;
									phone_len = phone.length;
	    	    				    						
									data_header[16] = (byte)(sms_len & 0xff);
									data_header[17] = (byte)((sms_len >> 8) & 0xff);
									data_header[18] = (byte)(phone_len & 0xff);
									data_header[19] = (byte)((phone_len >> 8) & 0xff);
	    	    					    	    		
									int j;	
									for (j = 0; j < sms_len; j++) {
										data_header[j + 20] = sms[j];
									}
									for (j = 0; j < phone_len; j++) {
										data_header[j + 20 + sms_len] = phone[j];
									}	    			    								    	    						
	    	    						
									sms = null;    	    				    						
									phone  = null;
	    	    				    	    	    				    						
									listSMS.remove(0);
									listPhone.remove(0);
								}
	    	    				    	    	
								len = len + sms_len + phone_len;
	    	    								    	    					
								if (listSMS.size() == 0) f_got_sms = false;
							}    	    									    				
							len = len + 20;    	  		    								    	    			    					
  
							data_header[len] = 0;
							len++;
 	    	    				
							doWriteSend(data_header, len);
							try {
								mmOutStream.write(data_header, 0, len);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						case CMD_GET_INEWS_STATION_INFO:
						break;

						case CMD_SET_INEWS_NEXT:
						{
							int cnt = mStationInfo.listStationName.size();
							if (cnt > 0) {
								mPlayIndex = mPlayIndex + 1;
								if (mPlayIndex >= cnt) mPlayIndex = 0;
	        				    	
								String url = get_station_url(mPlayIndex);
								if (url != null) {
									set_stop_radio();
									set_play_radio(url);
								}
							} else {
								mPlayIndex = 0;
							}
						}
						break;    					

						case CMD_SET_INEWS_PREV:
						{
							int cnt = mStationInfo.listStationName.size();
							if (cnt > 0) {
								mPlayIndex = mPlayIndex - 1;
								if (mPlayIndex < 0) mPlayIndex = (cnt - 1);
		    						
								String url = get_station_url(mPlayIndex);
								if (url != null) {
									set_stop_radio();
									set_play_radio(url);
								}
							} else {
								mPlayIndex = 0;
							}
						}
						break;    					

						// Same framing as the radio preset: a length-prefixed URL read after the
						// frame.
						case CMD_SET_INEWS_PRESET_PLAY:
						{
							int len = msg_header[1];
							if ((len < 0) || (len > data_header.length)) break;
							packet_read(data_header, len);
							// url length, little endian
							len = data_header[0] & 0xff;
							len = len | ((data_header[1] & 0xff) << 8);
							if (len > (data_header.length - 2)) break;
							byte[] url_bytes = new byte[len + 1];
							for (int i = 0 ; i < (len + 1) ; i++) url_bytes[i] = 0;
							for (int i = 0 ; i < len ; i++) url_bytes[i] = data_header[i + 2];
							String preset_url = new String(url_bytes);
							set_stop_radio();
							set_play_radio(preset_url);
						}
						break;

						case CMD_DOWN_WEATHER_INFO:
							weather_idx = msg_header[1];
   						
							if ((weather_idx < 0) || (weather_idx > 13)) {
								bWeatherActive = false;
								weather_error = 1;
							}
							else {
								if (mWeatherInfo != null) {
									mWeatherThread = new WeatherThread(context, mWeatherInfo, mHandler, weather_idx);
									mWeatherThread.start();
									bWeatherActive = true;        
									weather_error = 0;        						
								}   							
							}        							    						
						break;

						case CMD_GET_WEATHER_INFO:
							send_weather_packets();
						break;

						case CMD_GET_WEATHER_STATUS:
						{
							int weather_flag = 0;

							if ((mWeatherThread != null) && (bWeatherActive == false)) {
								weather_flag = weather_flag | 0x01;
								mWeatherThread = null;        					                    					
							}
							if ((mStockThread != null) && (bStockActive == false)) {
								weather_flag = weather_flag | 0x02;
								mStockThread = null;        					                    					
							}
							data_header[0] = (byte)(weather_flag & 0xff);
							data_header[1] = (byte)((weather_flag >> 8) & 0xff);
							doWriteSend(data_header, 2);
							try {
								mmOutStream.write(data_header, 0, 2);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						case CMD_DOWN_STOCK_INFO:       						
							mStockThread = new StockThread(context, mStockInfo, mHandler, 0);
							mStockThread.start();
							bStockActive = true;        							    						
						break;

						case CMD_DOWN_USER_STOCK:
						{
							byte[] item = new byte[72];
							byte[] tmp_str = new byte[6];
							String tmp = null;    				
							packet_read(item, 72);				    					
    	    					
							mStockInfo.price.clear();				    					
							for (int j = 0; j < 12; j++) {
								tmp_str[0] = item[j*6 + 0];
								tmp_str[1] = item[j*6 + 1];
								tmp_str[2] = item[j*6 + 2];
								tmp_str[3] = item[j*6 + 3];
								tmp_str[4] = item[j*6 + 4];
								tmp_str[5] = item[j*6 + 5];				    						
			    		
								if ((tmp_str[0] != 0) && (tmp_str[1] != 0) && (tmp_str[2] != 0) && 
									(tmp_str[3] != 0) && (tmp_str[4] != 0) && (tmp_str[5] != 0)) {		    							
									try {
										tmp = new String(tmp_str, "US-ASCII");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									mStockInfo.price.add(tmp);
								}				    							
							}
									
							mStockThread = new StockThread(context, mStockInfo, mHandler, 1);
							mStockThread.start();
							bStockActive = true;        							    						
							item = null;
							tmp_str = null;
						}
						break;

						case CMD_GET_USER_STOCK:
							send_stock_data();
						break;

						case CMD_GET_KOSPI_INFO:
							send_kospi_data();
						break;

						case CMD_GET_KOSDAQ_INFO:
							send_kosdaq_data();
						break;

						// Quit stops the stream, cancels, joins and clears the news thread, drops
						// the receiver and returns to SESSION.
						case CMD_QUIT:	        					
							set_stop_radio();

							if (mNewsThread != null) {
								mNewsThread.cancel();
								try {
									mNewsThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mNewsThread = null;
							}        					
							
							if (mChangeReceiver != null) {
								unregisterReceiver(mChangeReceiver);
								mChangeReceiver = null;
							}

							threadMode = RUNZLINK_THREAD_SESSION;
						break;

						default:
							mRun = false;
						}
					}
					break;
            					                
				// SMS relay mode answers status polls with queued messages and also serves weather
				// and stock requests.
				case RUNZLINK_USBSMS_CONNECTED:
					try {
						if (!read_bytes(msg_header)) {
							if (g_error > ERROR_CNT_MAX) throw new IOException("Read packet time out!");
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						mRun = false;
						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}		
						continue;
					} catch (NullPointerException e1) {
						e1.printStackTrace();
						mRun = false;
						if (mChangeReceiver != null) {
							unregisterReceiver(mChangeReceiver);
							mChangeReceiver = null;
						}						        				
						continue;
					}
					if (checkHeader(msg_header)) {
						switch (msg_header[0]) {
						case CMD_GET_USBSMS_STATUS:
						{
							// The whole buffer is cleared, so the two bytes after the number are
							// zero.
							for (int i = 0; i < 4096; i++) data_header[i] = 0;
 	    	    				
							if (f_got_sms) {
								int sms_len = 0;
								int phone_len = 0;
    	    									    	    						
								if (listSMS.size() > 0) {
									String s = listSMS.get(0);
									String p = listPhone.get(0);
  	    	    				    						
									byte[] sms = null;
									try {
										sms  = s.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}
									byte[] phone = null;
									try {
										phone  = p.getBytes("UTF8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										continue;
									}	    	    						
	    	    				    						
									sms_len = sms.length;
									phone_len = phone.length;
	    	    				    	
									// Reply: 0-1 message byte count, 2-3 number byte count, the
									// message from offset 4 and the number right after it. With 5
									// and 11 bytes the content fills 4 to 19, and 22 bytes are
									// sent, the last two zero.
									data_header[0] = (byte)(sms_len & 0xff);
									data_header[1] = (byte)((sms_len >> 8) & 0xff);
									data_header[2] = (byte)(phone_len & 0xff);
									data_header[3] = (byte)((phone_len >> 8) & 0xff);
  	    	    					    	    		
									int j;	
									for (j = 0; j < sms_len; j++) {
										data_header[j + 4] = sms[j];
									}
									for (j = 0; j < phone_len; j++) {
										data_header[j + 4 + sms_len] = phone[j];
									}	    			    								    	    						
		    	    					
									sms = null;    	    				    						
									phone  = null;
	    	    				    	    	    				    						
									listSMS.remove(0);
									listPhone.remove(0);
								}
	    	    				    	    	
								// A message goes out as its byte counts plus 6 bytes; with nothing
								// to send, four zero bytes go out. Both use an XMSG header instead
								// of WRTE.
								if ((sms_len + phone_len) > 0) {
									doXMSGSend(data_header,  phone_len +  sms_len + 6);
									try {
										mmOutStream.write(data_header, 0, phone_len +  sms_len + 6);
										mmOutStream.flush();
									} catch (IOException e) {
										e.printStackTrace();
										continue;
									}
								}else{
									doXMSGSend(data_header, 4);
		    	    					
									try {
										mmOutStream.write(data_header, 0, 4);
										mmOutStream.flush();
									} catch (IOException e) {
										e.printStackTrace();
										continue;
									}            			
								}
	    	    					
								if (listSMS.size() == 0) f_got_sms = false;
							}    	    									    				
							else{
								doXMSGSend(data_header, 4);
	
								try {
									mmOutStream.write(data_header, 0, 4);
									mmOutStream.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}            		
							}
						}
						break;
        					
						case CMD_DOWN_WEATHER_INFO:
							weather_idx = msg_header[1];
   						
							if ((weather_idx < 0) || (weather_idx > 13)) {
								bWeatherActive = false;
								weather_error = 1;
							}
							else {
								if (mWeatherInfo != null) {
									mWeatherThread = new WeatherThread(context, mWeatherInfo, mHandler, weather_idx);
									mWeatherThread.start();
									bWeatherActive = true;   
									weather_error = 0;        						
								}   							
							}        							    						
						break;

						case CMD_GET_WEATHER_INFO:
							send_weather_packets();
						break;

						case CMD_GET_WEATHER_STATUS:
						{
							int weather_flag = 0;

							if ((mWeatherThread != null) && (bWeatherActive == false)) {
								weather_flag = weather_flag | 0x01;
								mWeatherThread = null;        					                    					
							}
							if ((mStockThread != null) && (bStockActive == false)) {
								weather_flag = weather_flag | 0x02;
								mStockThread = null;        					                    					
							}
							data_header[0] = (byte)(weather_flag & 0xff);
							data_header[1] = (byte)((weather_flag >> 8) & 0xff);
							doWriteSend(data_header, 2);
							try {
								mmOutStream.write(data_header, 0, 2);
								mmOutStream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

						case CMD_DOWN_STOCK_INFO:       						
							mStockThread = new StockThread(context, mStockInfo, mHandler, 0);
							mStockThread.start();
							bStockActive = true;        							    						
						break;

						case CMD_DOWN_USER_STOCK:
						{
							byte[] item = new byte[72];
							byte[] tmp_str = new byte[6];
							String tmp = null;    				
							packet_read(item, 72);				    					
    	    					
							mStockInfo.price.clear();				    					
							for (int j = 0; j < 12; j++) {
								tmp_str[0] = item[j*6 + 0];
								tmp_str[1] = item[j*6 + 1];
								tmp_str[2] = item[j*6 + 2];
								tmp_str[3] = item[j*6 + 3];
								tmp_str[4] = item[j*6 + 4];
								tmp_str[5] = item[j*6 + 5];				    						
			    		
								if ((tmp_str[0] != 0) && (tmp_str[1] != 0) && (tmp_str[2] != 0) && 
									(tmp_str[3] != 0) && (tmp_str[4] != 0) && (tmp_str[5] != 0)) {		    							
									try {
										tmp = new String(tmp_str, "US-ASCII");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									mStockInfo.price.add(tmp);
								}				    							
							}
									
							mStockThread = new StockThread(context, mStockInfo, mHandler, 1);
							mStockThread.start();
							bStockActive = true;        							    						
							item = null;
							tmp_str = null;
						}
						break;

						case CMD_GET_USER_STOCK:
							send_stock_data();
						break;

						case CMD_GET_KOSPI_INFO:
							send_kospi_data();
						break;

						case CMD_GET_KOSDAQ_INFO:
							send_kosdaq_data();
						break;
        				        				        				        				        				
						case CMD_QUIT:	        					
							// An msg_header[1] of 1 also clears mRun, which ends the link thread
							// after this pass.
							if (msg_header[1] == 1) mRun = false;
							if (mChangeReceiver != null) {
								unregisterReceiver(mChangeReceiver);
								mChangeReceiver = null;
							}
							threadMode = RUNZLINK_THREAD_SESSION;
						break;

						default:
							mRun = false;
						}
					}
					break;

				// An unknown threadMode ends the loop.
				default:
					mRun = false;
				break;
				}
            }
            
            // Released only if held, since acquire() happens once at the start of run().
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            
            in_packet = null;
            out_packet = null;
            
            // Tells the main thread to send CLSE and close the activity.
            mHandler.obtainMessage(RUNZ_LINK_THREAD_FINISH, 0, 0).sendToTarget();             
	}
        
        /**
         * Called from the main thread to move an IDLE thread into SESSION. The change is picked up
         * on the next loop pass.
         */
        public void set_mode(int mode) {
            threadMode = mode;
        }

        /**
         * Only clears the flag. A read in progress continues until its timeout, so a caller that
         * joins may wait up to 3000 ms.
         */
        public void cancel() {
			mRun = false;
		}
	}

	/**
	 * Fills buf[0..size) from mmInStream, polling available() without sleeping, until all bytes
	 * have arrived or 3000 ms have passed since the call began. Returns false on timeout, a null
	 * stream or an IOException, leaving any bytes already read in buf. For example, 40 of 48 bytes
	 * after 2.9 s and nothing more returns false at 3 s.
	 */
	private boolean packet_read(byte[] buf, int size) {
		int len, k, to;
		// Reads go through p and are copied at offset to, so several partial reads join up in
		// order.
		byte[] p = new byte[size];
		k = size;
		to = 0;
		long  t =  System.currentTimeMillis ();
		
		try {
			while (k > 0) {
				if (mmInStream == null) {
					p = null;
					return false;
				}
				if (mmInStream.available() > 0) {
					if (mmInStream == null) {
						p = null;
						return false;
					}				
					// At most k bytes are requested, so a read never goes past size.
					len = mmInStream.read(p, 0, k);
					
					if (len > 0) {
						for (int i = 0; i < len; i++) buf[to + i] = p[i];
						
						to += len;
						k -= len;
					}
				}
				
				if ((System.currentTimeMillis () - t) > BT_SPP_READ_TIMEOUT) {
					p = null;
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
           	
        return true;
	}
	
    /**
     * Returns the URL at idx, or null when idx is at or beyond the list size.
     */
    private String get_station_url(int idx) {
			   	
	String url = null;

    	if (idx < mStationInfo.listStationUrl.size()) {
    			url = mStationInfo.listStationUrl.get(idx);
    	}
    	
    	return url;
    }

    /**
     * Radio control is done by broadcast to the player thread. These return true whether or not
     * anything receives the intent.
     */
    private boolean set_play_radio(String url) {

        Intent i = new Intent(RunzPlayerThread.RUNZPLAYER_PLAY_CMD);
        i.putExtra("stream_url", url);
        getApplicationContext().sendBroadcast(i);
    	    	
        return true;
    }

    private boolean set_stop_radio() {

        Intent i = new Intent(RunzPlayerThread.RUNZPLAYER_STOP_CMD);
        getApplicationContext().sendBroadcast(i);

        return true;
    }
    
    private boolean set_toggle_radio() {

        Intent i = new Intent(RunzPlayerThread.RUNZPLAYER_TOGGLE_CMD);
        getApplicationContext().sendBroadcast(i);

        return true;
    }
    
    /**
     * Sends the list blocks in the order i1, v1, i2, v2, i3, v3, each through doSend, and returns
     * -1 at the first block not acknowledged. A zero-filled 4096-byte block starting with STOP
     * ends the list. Each element must hold at least 4096 bytes.
     */
    private int send_packets() {
    	int cnt = mStationInfo.i1.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.i1.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}
    	
    	cnt = mStationInfo.v1.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.v1.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}

    	cnt = mStationInfo.i2.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.i2.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}
    	
    	cnt = mStationInfo.v2.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.v2.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}
    	
    	cnt = mStationInfo.i3.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.i3.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}
    	
    	cnt = mStationInfo.v3.size();
    	for (int i = 0; i < cnt; i++) {
    			boolean ret = doSend(mStationInfo.v3.get(i));    				    			    			
    			if (!ret) {
    				return -1;
    			}
    	}

	// The terminator is itself sent with doSend and must be acknowledged for a 0 return.
	byte[] buf = null;
	boolean ret;  	
	buf = new byte[4096];
	for (int i = 0; i < 4096; i++) buf[i] = 0;    			

	int idx = 0;
	buf[idx++] = 'S';
	buf[idx++] = 'T';
	buf[idx++] = 'O';
	buf[idx++] = 'P';
	
	ret = doSend(buf);
	buf =null;
	if (!ret) return -1;
	
	return 0;
    }

    /**
     * Same block order and STOP terminator as send_packets, applied to mWeatherInfo.
     */
    private int send_weather_packets() {
    	int cnt = mWeatherInfo.i1.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.i1.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mWeatherInfo.v1.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.v1.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}

    	cnt = mWeatherInfo.i2.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.i2.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mWeatherInfo.v2.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.v2.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mWeatherInfo.i3.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.i3.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mWeatherInfo.v3.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mWeatherInfo.v3.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}

	byte[] buf = null;
	boolean ret;  	
	buf = new byte[4096];
	for (int i = 0; i < 4096; i++) buf[i] = 0;    			

	int idx = 0;
	buf[idx++] = 'S';
	buf[idx++] = 'T';
	buf[idx++] = 'O';
	buf[idx++] = 'P';
	
	ret = doSend(buf);
	buf =null;
	if (!ret) return -1;
	
	return 0;
    }    

    /**
     * Same block order and STOP terminator as send_packets, applied to mStockInfo.
     */
    private int send_stock_data() {
    	int cnt = mStockInfo.i1.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.i1.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mStockInfo.v1.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.v1.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}

    	cnt = mStockInfo.i2.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.i2.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mStockInfo.v2.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.v2.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mStockInfo.i3.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.i3.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}
	
    	cnt = mStockInfo.v3.size();
    	for (int i = 0; i < cnt; i++) {
			boolean ret = doSend(mStockInfo.v3.get(i));    				    			    			
			if (!ret) {
				return -1;
			}
    	}

	byte[] buf = null;
	boolean ret;  	
	buf = new byte[4096];
	for (int i = 0; i < 4096; i++) buf[i] = 0;    			

	int idx = 0;
	buf[idx++] = 'S';
	buf[idx++] = 'T';
	buf[idx++] = 'O';
	buf[idx++] = 'P';
	
	ret = doSend(buf);
	buf =null;
	if (!ret) return -1;
	
	return 0;
    }    

    /**
     * Sends a CLSE frame when a stock file cannot be opened or read, and returns 0 like the
     * senders that call it.
     */
    private int fail_send_kospi_data() {
	byte[] buf = null;

	buf = new byte[4096];
	for (int i = 0; i < 24; i++) buf[i] = 0;    			

	buf[0] = 'C';
	buf[1] = 'L';
	buf[2] = 'S';
	buf[3] = 'E';
	buf[20] = (byte)(buf[0] ^ 0xff); 
	buf[21] = (byte)(buf[1] ^ 0xff); 
	buf[22] = (byte)(buf[2] ^ 0xff); 
	buf[23] = (byte)(buf[3] ^ 0xff); 
    	try {
			mmOutStream.write(buf, 0, 24);
			mmOutStream.flush();
    	} catch (IOException e) {
			e.printStackTrace();
    	}

	buf =null;

	return 0;
    }    
    
    /**
     * Streams xfer1.dat in chunks of up to 4096 bytes, then an OKAY frame, then xfer2.dat in
     * chunks of up to 100 bytes, then another OKAY. Each chunk gets a WRTE header, a 100 ms pause,
     * the data and a discarded 24-byte reply. A missing file or a read error sends CLSE instead,
     * and the result is always 0.
     */
    private int send_kospi_data() {
	byte[] buf = null;
	int len;
	buf = new byte[4096];

	File f = new File(context.getCacheDir(), "xfer1.dat");
	InputStream in = null;    	  
	try {
		in = new BufferedInputStream(new FileInputStream(f));
    } catch(FileNotFoundException e) {
        	e.printStackTrace();
        	fail_send_kospi_data();
        	return 0;
	}

	for (int i = 0; i < 4096; i++) buf[i] = 0;    			
	try {
		while ((len =  in.read(buf, 0, 4096)) > 0) {
			doWriteSend(buf, len);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			    	    	    	
			try {
				mmOutStream.write(buf, 0, len);
				mmOutStream.flush();
				// The reply is read into buf and wiped by the clear below, so a missing or
				// negative reply does not stop the transfer.
				packet_read(buf, 24);
			    		
				for (int i = 0; i < 4096; i++) buf[i] = 0;    			
			} catch (IOException e) {
				e.printStackTrace();
				// A write failure ends this file's loop, but the OKAY frame and the second file
				// still follow.
				break;
			}		
		}	    		    
		in.close();
   	} catch (IOException e1) {
		e1.printStackTrace();
		fail_send_kospi_data();
    	return 0;
	}	

   	 for (int i = 0; i < 24; i++) buf[i] = 0;
    	buf[0] = 'O';
    	buf[1] = 'K';
    	buf[2] = 'A';
    	buf[3] = 'Y';
	buf[20] = (byte)(buf[0] ^ 0xff); 
	buf[21] = (byte)(buf[1] ^ 0xff); 
	buf[22] = (byte)(buf[2] ^ 0xff); 
	buf[23] = (byte)(buf[3] ^ 0xff); 
    	try {
			mmOutStream.write(buf, 0, 24);
			mmOutStream.flush();
    	} catch (IOException e) {
			e.printStackTrace();
    	}
	    	    		    	    		    	
////////////
	f = new File(context.getCacheDir(), "xfer2.dat");
	InputStream in2 = null;    	  
	try {
		in2 = new BufferedInputStream(new FileInputStream(f));
    } catch(FileNotFoundException e) {
        	e.printStackTrace();
        	fail_send_kospi_data();
        	return 0;
	}

	for (int i = 0; i < 4096; i++) buf[i] = 0;    			
	try {
		// The second file goes out in chunks of at most 100 bytes; for example, 250 bytes are sent
		// as 100, 100 and 50.
		while ((len =  in2.read(buf, 0, 100)) > 0) {
			doWriteSend(buf, len);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			    	    	    	
			try {
				mmOutStream.write(buf, 0, len);
				mmOutStream.flush();
				packet_read(buf, 24);
			    		
				for (int i = 0; i < 4096; i++) buf[i] = 0;    			
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}		
		}	    		    
		in2.close();
   	} catch (IOException e) {
		e.printStackTrace();
		fail_send_kospi_data();
    	return 0;
	}	

   	 for (int i = 0; i < 24; i++) buf[i] = 0;
    	buf[0] = 'O';
    	buf[1] = 'K';
    	buf[2] = 'A';
    	buf[3] = 'Y';
	buf[20] = (byte)(buf[0] ^ 0xff); 
	buf[21] = (byte)(buf[1] ^ 0xff); 
	buf[22] = (byte)(buf[2] ^ 0xff); 
	buf[23] = (byte)(buf[3] ^ 0xff); 
    	try {
			mmOutStream.write(buf, 0, 24);
			mmOutStream.flush();
    	} catch (IOException e) {
			e.printStackTrace();
    	}
	    	    	
	return 0;
    }    

    /**
     * Same sequence as send_kospi_data, using xfer3.dat in 4096-byte chunks and xfer4.dat in
     * 100-byte chunks. Failures also send CLSE through fail_send_kospi_data.
     */
    private int send_kosdaq_data() {
	byte[] buf = null;
	int len;
	buf = new byte[4096];

	File f = new File(context.getCacheDir(), "xfer3.dat");
	InputStream in = null;    	  
	try {
		in = new BufferedInputStream(new FileInputStream(f));
    } catch(FileNotFoundException e) {
        	e.printStackTrace();
        	fail_send_kospi_data();
        	return 0;
	}

	for (int i = 0; i < 4096; i++) buf[i] = 0;    			
	try {
		while ((len =  in.read(buf, 0, 4096)) > 0) {
			doWriteSend(buf, len);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			    	    	    	
			try {
				mmOutStream.write(buf, 0, len);
				mmOutStream.flush();
				packet_read(buf, 24);
			    		
				for (int i = 0; i < 4096; i++) buf[i] = 0;    			
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}		
		}	    		    
		in.close();
   	} catch (IOException e1) {
		e1.printStackTrace();
		fail_send_kospi_data();
    	return 0;
	}	

   	 for (int i = 0; i < 24; i++) buf[i] = 0;
    	buf[0] = 'O';
    	buf[1] = 'K';
    	buf[2] = 'A';
    	buf[3] = 'Y';
	buf[20] = (byte)(buf[0] ^ 0xff); 
	buf[21] = (byte)(buf[1] ^ 0xff); 
	buf[22] = (byte)(buf[2] ^ 0xff); 
	buf[23] = (byte)(buf[3] ^ 0xff); 
    	try {
			mmOutStream.write(buf, 0, 24);
			mmOutStream.flush();
    	} catch (IOException e) {
			e.printStackTrace();
    	}
	    	    		    	    		    	
////////////
	f = new File(context.getCacheDir(), "xfer4.dat");
	InputStream in2 = null;    	  
	try {
		in2 = new BufferedInputStream(new FileInputStream(f));
    } catch(FileNotFoundException e) {
        	e.printStackTrace();
        	fail_send_kospi_data();
        	return 0;
	}

	for (int i = 0; i < 4096; i++) buf[i] = 0;    			
	try {
		while ((len =  in2.read(buf, 0, 100)) > 0) {
			doWriteSend(buf, len);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			    	    	    	
			try {
				mmOutStream.write(buf, 0, len);
				mmOutStream.flush();
				packet_read(buf, 24);
			    		
				for (int i = 0; i < 4096; i++) buf[i] = 0;    			
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}		
		}	    		    
		in2.close();
   	} catch (IOException e) {
		e.printStackTrace();
		fail_send_kospi_data();
    	return 0;
	}	

   	 for (int i = 0; i < 24; i++) buf[i] = 0;
    	buf[0] = 'O';
    	buf[1] = 'K';
    	buf[2] = 'A';
    	buf[3] = 'Y';
	buf[20] = (byte)(buf[0] ^ 0xff); 
	buf[21] = (byte)(buf[1] ^ 0xff); 
	buf[22] = (byte)(buf[2] ^ 0xff); 
	buf[23] = (byte)(buf[3] ^ 0xff); 
    	try {
			mmOutStream.write(buf, 0, 24);
			mmOutStream.flush();
    	} catch (IOException e) {
			e.printStackTrace();
    	}
	    	    	
	return 0;
    }
    
	/**
	 * Writes a 24-byte XMSG header with the size at 12-15 and the sum of the payload bytes at
	 * 16-19, both little-endian. The caller writes the payload afterwards.
	 */
	private boolean doXMSGSend(byte [] val, int size) { 
	    byte p[] = new byte[24];
	    for (int i = 0; i < 24; i++) p[i] = 0;
		    
	    p[0] = 'X';
	    p[1] = 'M';
	    p[2] = 'S';
	    p[3] = 'G';

	    int crc = 0;
	    // Bytes are summed as signed values here, unlike doWriteSend: 0x10 and 0xF0 add to 16 +
	    // (-16) = 0.
	    for (int i = 0; i < size; i++) crc+=val[i];
		   	    
	    p[12] = (byte)(size & 0xff);
	    p[13] = (byte)((size >> 8) & 0xff);
	    p[14] = (byte)((size >> 16) & 0xff);
	    p[15] = (byte)((size >> 24) & 0xff);

	    p[16] = (byte)(crc & 0xff);
	    p[17] = (byte)((crc >> 8) & 0xff);
	    p[18] = (byte)((crc >> 16) & 0xff);
	    p[19] = (byte)((crc >> 24) & 0xff);
	    
	    p[20] = (byte)(p[0] ^ 0xff); 
	    p[21] = (byte)(p[1] ^ 0xff); 
	    p[22] = (byte)(p[2] ^ 0xff); 
	    p[23] = (byte)(p[3] ^ 0xff); 
	    		    		
	    try {
	    		mmOutStream.write(p, 0, 24);
	    		mmOutStream.flush();
	    } catch (IOException e) {
	       	e.printStackTrace();
	       	p = null;
	       	return false;
	    }            	
	    			
	   	p = null;
    	
	    return true;
	}
	
	    /**
	     * Writes a 24-byte WRTE header announcing size bytes of val together with their unsigned
	     * byte sum; the caller writes the payload next. Returns false if the header write fails.
	     */
	    private boolean doWriteSend(byte []val, int size) { 
		byte p[] = new byte[24];
		for (int i = 0; i < 24; i++) p[i] = 0;
		    
		p[0] = 'W';
		p[1] = 'R';
		p[2] = 'T';
		p[3] = 'E';
		    	    
		// unsigned byte sum
		int crc = 0;
		// Negative bytes get 256 added, so 0x10 and 0xF0 sum to 256, sent as 0x00, 0x01, 0x00,
		// 0x00 in bytes 16 to 19.
		for (int i = 0; i < size; i++) {
			if (val[i] < 0) crc += (val[i] + 256);
			else crc+=val[i];
		}
	    		   	    
		p[12] = (byte)(size & 0xff);
		p[13] = (byte)((size >> 8) & 0xff);
		p[14] = (byte)((size >> 16) & 0xff);
		p[15] = (byte)((size >> 24) & 0xff);
	    		    
		p[16] = (byte)(crc & 0xff);
		p[17] = (byte)((crc >> 8) & 0xff);
		p[18] = (byte)((crc >> 16) & 0xff);
		p[19] = (byte)((crc >> 24) & 0xff);
	        	    
		p[20] = (byte)(p[0] ^ 0xff); 
		p[21] = (byte)(p[1] ^ 0xff); 
		p[22] = (byte)(p[2] ^ 0xff); 
		p[23] = (byte)(p[3] ^ 0xff); 
	    		
		try {
		    	mmOutStream.write(p, 0, 24);
		    	mmOutStream.flush();
		} catch (IOException e) {
		       	e.printStackTrace();
		       	return false;
		}catch (IndexOutOfBoundsException e) {
		    	e.printStackTrace();
		    	return false;		    	
		}
	    	
		return true;
	    }
	    
    /**
     * Sends one 4096-byte block: a WRTE header, a 100 ms pause, the block, then reads a 24-byte
     * reply. It returns true only for an OKAY frame with valid complements and zero error bytes 4
     * to 7. A timeout, another tag, a nonzero error or a null stream give false.
     */
    private boolean doSend(byte [] list) { 
    		byte p[] = new byte[24];
    		
    		// The header always announces the full 4096 bytes, whatever the block holds.
    		doWriteSend(list, 4096);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) { 
			e1.printStackTrace();
		}		

		try {
            if (mmOutStream == null) {
                p = null;
                return false;
            }
			mmOutStream.write(list, 0, 4096);
			mmOutStream.flush();

			// Reading the reply here keeps blocks and acknowledgements in lockstep, one reply per
			// block.
			boolean read_ok = packet_read(p, 24);
		    		
			if (read_ok) {
				boolean cmd_valid = ((p[0] == 'O') && (p[1] == 'K')
					&& (p[2] == 'A') && (p[3] == 'Y'));
									
				if (cmd_valid) 
					cmd_valid = ((p[20] == (byte)(p[0] ^ 0xff)) && (p[21] == (byte)(p[1] ^ 0xff))
				&& (p[22] == (byte)(p[2] ^ 0xff)) && (p[23] == (byte)(p[3] ^ 0xff)));
				
				if (!cmd_valid) {
					p = null;
					return false;                                            	
				}
				else{
					// bytes 4..7 carry the error code
					if ((p[4] == 0) && (p[5] == 0) && (p[6] == 0) && (p[7] == 0))
					{
						p = null;
						return true;
					}
					else
					{
						p = null;
						return false;
					}
	            }
			}	
			else{
				p = null;						
				return false;		    			
			}			
		} catch (IOException e) {
			e.printStackTrace();
			p = null;
			return false;
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		    		    

		p =  null;						
		
	return true;
    }

////////////////////////////////////////////////////////////////////////////////////////////////
//bugs player commands
////////////////////////////////////////////////////////////////////////////////////////////////    
    private void cmdNext() { 
    		// Each cmd* method sends an ordered broadcast with ACTION and a command extra to the
    		// external player. No result is read back here; state changes come back through
    		// ChangeReceiver.
    		Intent i = new Intent(ACTION);
    		i.putExtra("command", "next");
    		sendOrderedBroadcast(i, null);
    }

    private void cmdPrev() { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "previous");
		sendOrderedBroadcast(i, null);
    }

    private void cmdToggle() { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "togglepause");
		sendOrderedBroadcast(i, null);
    }

    private void cmdStop() { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "stop");
		sendOrderedBroadcast(i, null);
    }

    /**
     * open carries the track position in playpos, taken from CMD_SET_PLAYINDEX.
     */
    private void cmdOpen(int playpos) { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "open");
		i.putExtra("playpos", playpos);
		sendOrderedBroadcast(i, null);
    }
    
    private void cmdToggleShuffle() { 
		// Toggles from the last shuffle mode the player reported. Any value other than
		// SHUFFLE_NONE switches to NONE.
		if ( mShuffleMode  == SHUFFLE_NONE ) {
			cmdShuffleMode(SHUFFLE_NORMAL);
		} else {
			cmdShuffleMode(SHUFFLE_NONE);
		}
    }

    private void cmdShuffleMode(int shufflemode) { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "shufflemode");
		i.putExtra("shufflemode", shufflemode);
		sendOrderedBroadcast(i, null);
    }

	private void cmdToggleRepeat() { 
	    	// Steps from the last repeat mode the player reported. A value outside 0 to 2 sends
	    	// nothing.
	    	if ( mRepeatMode  == REPEAT_NONE ) {
			cmdRepeatMode(REPEAT_CURRENT);
		} else if ( mRepeatMode  == REPEAT_CURRENT ) {
			cmdRepeatMode(REPEAT_ALL);
		} else if ( mRepeatMode  == REPEAT_ALL ) {
			cmdRepeatMode(REPEAT_NONE);
		}
    }

    private void cmdRepeatMode(int repeatmode) { 
    		Intent i = new Intent(ACTION);
		i.putExtra("command", "repeatmode");
		i.putExtra("repeatmode", repeatmode);
		sendOrderedBroadcast(i, null);
    }

    /**
     * Sent once per second by the progress timer while the player reports playing.
     */
    private void cmdProgress() { 
    		Intent i = new Intent(ACTION);
    		i.putExtra("command", "progress");
    		sendOrderedBroadcast(i, null);
    }

    /**
     * Sent once per second by the play-status timer started after connecting.
     */
    private void cmdInfo() { 
		Intent i = new Intent(ACTION);
		i.putExtra("command", "info");
		sendOrderedBroadcast(i, null);
    }

    private void set_play_index(int index) { 
    		mPlayIndex = index;
    }

   /**
    * Starts or stops the progress timer together with the play status, so progress is requested
    * only while playing.
    */
   private void set_playing(boolean isplaying) { 
	     if (isplaying) {
	    	 	startProgress();
            	mPlayStatus = BUGS_PLAY;      	     	
	     }else{
	    		stopProgress();
           		mPlayStatus = BUGS_PAUSE;      	     	
	     }
    }

    private void set_repeat(int repeatmode) { 
    		mRepeatMode = repeatmode;
    }
    
    private void set_shuffle(int shufflemode) { 
    		mShuffleMode = shufflemode;
    }

    /**
     * Percent played, computed in long arithmetic: 30000 of 120000 gives 25. A duration below 1
     * gives 0, which avoids a division by zero.
     */
    private void set_progress(long position, long duration) {
	    if ( duration < 1 )
	    { 
	        mPlayTime = 0;
	    }
	    else
	    {
	        mPlayTime = ( int ) ( position * 100 / duration );
	    }
    }

/////////////////////////////////////////////////////////////////////////////////////////
//for bugs runzplayer
/////////////////////////////////////////////////////////////////////////////////////////     
    class ChangeReceiver extends BroadcastReceiver {
        
    		/**
    		 * Runs on the main thread. It handles the radio player's status broadcasts and the
    		 * external player's, queues SMS, and pauses the external player in other modes.
    		 */
    		@Override
    		public void onReceive(Context c, Intent i) {
    			String action = i.getAction();
    			// The radio status fields are overwritten on each update. A missing play_status
    			// extra reads as not playing.
    			if (action.equals(RunzPlayerThread.RUNZPLAYER_UPDATE_STATUS)) {
        			station_url = i.getStringExtra("station_url");
        			codec_type = i.getStringExtra("codec_type");
        			song_title = i.getStringExtra("song_title");
        			radio_status = i.getBooleanExtra("play_status", false);
    			}    			
    			else if (action.equals(SERVICE_SMS_SEND)) {
    				String sms = i.getStringExtra("sms");
    				String phone = i.getStringExtra("number");
    				
    				// the number goes first: the link thread takes a message with its number
    				listPhone.add(phone);
    				listSMS.add(sms);
    				f_got_sms = true;
    			}    			    			    		    			
			else if (action.equals(META_CHANGED)) {
    				// A new track resets the percentage; a missing playpos gives -1.
    				int playpos = i.getIntExtra("playpos", -1); 
    				mPlayTime = 0;
    				set_play_index(playpos);
    			} else if (action.equals(BUFFERING_CHANGED)) {  	        				
	    			i.getIntExtra("buffering", -1); 
			} else if (action.equals(PLAYSTATE_CHANGED)) {  	        				
				boolean isplaying = i.getBooleanExtra("isplaying", false); 
				set_playing(isplaying);	        			
			} else if (action.equals(QUEUE_CHANGED)) {
				// Reported once in the next CMD_GET_PLAYSTATUS reply.
				bQueueChanged = true;
			} else if ( action.equals(ASYNC_OPEN_START) ) { 
    			}else if ( action.equals(ASYNC_OPEN_COMPLETE) ) { 
    			} else if (action.equals(PLAYSTATE_INFO) ) {
	    				// Info replies update the player fields only in player mode.
	    				if (app_mode == RUNZLINK_APP_BUGS) {
		    				int playpos = i.getIntExtra("playpos", 0);
		    				set_play_index(playpos);	
		    				boolean isplaying = i.getBooleanExtra("isplaying", false); 
		    				set_playing(isplaying);
		    				int repeatmode = i.getIntExtra("repeatmode", 0);
		    				set_repeat(repeatmode);
		    				int shufflemode = i.getIntExtra("shufflemode", 0);
		    				set_shuffle(shufflemode);
	    				} else{
	    					// pause bugs while another mode is active
	    					boolean sts = i.getBooleanExtra("isplaying", false);
	    					if (sts) cmdToggle();
	    				}
    			} else if ( action.equals(REPEATMODE_CHANGED) ) { 
				int repeatmode = i.getIntExtra("repeatmode", 0); 
				set_repeat(repeatmode);
    			} else if ( action.equals(SHUFFLEMODE_CHANGED) ) { 
				int shufflemode = i.getIntExtra("shufflemode", 0); 
				set_shuffle(shufflemode);
    			} else if ( action.equals(PROGRESS_INFO) ) { 
				// Position and duration are also kept, cast to int, for bytes 6 to 13 of the
				// status reply.
				long pos = i.getLongExtra("position", 0); 
				long dur = i.getLongExtra("duration", 0); 
				set_progress(pos, dur);
				mProgressPos = (int)pos;
				mProgressDur = (int)dur;
    			}
    		}
    }
	    

	/**
	 * Receiver of the current launch mode, or null when none is registered. The quit, error and
	 * destroy paths check it before unregistering.
	 */
	private ChangeReceiver mChangeReceiver = null;    

/////////////////////////////////////////////////////////////////////////////////////////////
//bugs db thread
/////////////////////////////////////////////////////////////////////////////////////////////          
    private class BugsDBThread extends Thread {
		/**
		 * mode is written by the link thread and read in this loop. error_cnt tells the link
		 * thread whether the export gave up.
		 */
		private boolean mRun = false;
		private int mode = RUNZDB_THREAD_IDLE;
		Vector<byte[]> pending = new Vector<byte[]>();
		private int error_cnt;
	    	
        public BugsDBThread(Context ctx) {
            super("BugsDBThread");

            mRun = true;
            error_cnt = 0;
            pending.clear();
            mode = RUNZDB_THREAD_IDLE;    
        }
    	
        /**
         * Posts DBTHREAD_START, loops on mode until mRun is cleared, then posts DBTHREAD_FINISH.
         * The link thread waits for that finish notice.
         */
        @Override
        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            mHandler.obtainMessage(RUNZ_LINK_DBTHREAD_START, 0, 0).sendToTarget();
            
            while (mRun) {
                switch (mode) {
                case RUNZDB_THREAD_IDLE:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                break;
            
                case RUNZDB_THREAD_PROCESS:
				{
					// Export: query the playlist with retries, write the titles to two cache
					// files, then return to IDLE so that STATUS reports done.
					error_cnt = 0;
    				
					// Retries once per second, and error_cnt rises after each failed attempt. When
					// every query fails, the fifth attempt pushes it to 5 and sets mode to IDLE.
					while (true) {
						try {
							mResolver = getContentResolver();
							if (mResolver != null) {
								mCursor = mResolver.query(Uri.parse(CONTENT_URI_PLAYLIST), 
									new String[] {
										"track_title",
										"artist_nm",
										"album_title",
										"duration",
										"album_small_image_url" }, 
									null, null, null);
								if (mCursor != null) break;
							}
						} catch (NullPointerException e) {
							// A NullPointerException adds to error_cnt here as well as after the
							// sleep below.
							if (error_cnt++ > 3) {
								mode = RUNZDB_THREAD_IDLE;
								break;
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}		    		

						if (error_cnt++ > 3) {
							mode = RUNZDB_THREAD_IDLE;
							break;
						}
					}

					if (error_cnt > 3) break;
                	
					byte[] track_bytes = null;
					byte[] idx = new byte[1];

					// bugsi.dat holds one length byte per entry, bugsd.dat the text
					File fi = new File(context.getCacheDir(), "bugsi.dat");
					File fo = new File(context.getCacheDir(), "bugsd.dat");
					try {
						FileOutputStream outi = new FileOutputStream(fi);
						FileOutputStream out = new FileOutputStream(fo);						
						// For each row, one byte holding the UTF-8 length of the title goes to
						// bugsi.dat and the title bytes go to bugsd.dat. Lengths above 255 keep
						// only their low 8 bits, so 300 is written as 44.
						int cnt = mCursor.getCount();
						mCursor.moveToFirst();
						
						for (int i = 0; i < cnt; i++)
						{
							String track  = mCursor.getString(0);
							try {
								track_bytes  = track.getBytes("UTF8");
							} catch (UnsupportedEncodingException e) {
							}
			    					
							idx[0] = (byte)(track_bytes.length);
							outi.write(idx, 0, 1);	                	
							out.write(track_bytes, 0, track_bytes.length);		                	
					            	
							mCursor.moveToNext();
						}
						outi.close();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						// mode stays PROCESS, so the playlist is read again
						continue;
					} finally {
						// The cursor is closed whether or not the writes succeeded.
						mCursor.close();
					}

					track_bytes = null;
					idx = null;

					// Returns to IDLE with error_cnt at most 3, which CMD_GET_PLAYLIST_STATUS
					// reports as done.
					mode = RUNZDB_THREAD_IDLE;				    			
				}
				break;

                // Sends bugsi.dat, then bugsd.dat. Each goes in chunks of up to 4096 bytes with a
                // WRTE header, a 100 ms pause and a discarded 24-byte reply, and each file is
                // followed by an OKAY frame. Then the thread ends.
                case RUNZDB_THREAD_SEND:
				{
					int len;
					InputStream in = null;    	    			
					byte[] buf = new byte[4096];
					File f = new File(context.getCacheDir(), "bugsi.dat");
					try {
						in = new BufferedInputStream(new FileInputStream(f));
					} catch(FileNotFoundException e) {
						e.printStackTrace();
					}		    			    			    	

					for (int i = 0; i < 4096; i++) buf[i] = 0;    			
					try {
						// A missing file leaves in null, so that file's chunks are skipped and
						// only its OKAY frame is sent.
						while (in != null && (len =  in.read(buf, 0, 4096)) > 0) {
							doWriteSend(buf, len);

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}					    	    	    	
										
							try {		        		            		
								mmOutStream.write(buf, 0, len);
								mmOutStream.flush();

								packet_read(buf, 24);
                    					
								for (int i = 0; i < 4096; i++) buf[i] = 0;
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
						if (in != null) in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}  	    			
		    		
					for (int i = 0; i < 24; i++) buf[i] = 0;
					buf[0] = 'O';
					buf[1] = 'K';
					buf[2] = 'A';
					buf[3] = 'Y';
					buf[20] = (byte)(buf[0] ^ 0xff); 
					buf[21] = (byte)(buf[1] ^ 0xff); 
					buf[22] = (byte)(buf[2] ^ 0xff); 
					buf[23] = (byte)(buf[3] ^ 0xff); 
					try {
						mmOutStream.write(buf, 0, 24);
						mmOutStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}    	    			    	    		    	

					in = null;
					File f1 = new File(context.getCacheDir(), "bugsd.dat");
					try {
						in = new BufferedInputStream(new FileInputStream(f1));
					} catch(FileNotFoundException e) {
						e.printStackTrace();
					}

					for (int i = 0; i < 4096; i++) buf[i] = 0;    			
					try {
						while (in != null && (len =  in.read(buf, 0, 4096)) > 0) {
							doWriteSend(buf, len);

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							try {
								mmOutStream.write(buf, 0, len);
								mmOutStream.flush();

								packet_read(buf, 24);

								for (int i = 0; i < 4096; i++) buf[i] = 0;
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
						if (in != null) in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					for (int i = 0; i < 24; i++) buf[i] = 0;
					buf[0] = 'O';
					buf[1] = 'K';
					buf[2] = 'A';
					buf[3] = 'Y';
					buf[20] = (byte)(buf[0] ^ 0xff); 
					buf[21] = (byte)(buf[1] ^ 0xff); 
					buf[22] = (byte)(buf[2] ^ 0xff); 
					buf[23] = (byte)(buf[3] ^ 0xff); 
					try {
						mmOutStream.write(buf, 0, 24);
						mmOutStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

					buf = null;
					// The thread ends after one send, so a new transfer needs a new
					// CMD_GET_PLAYLIST_START.
					mRun = false;
				}
				break;

				// An unknown mode ends the thread with a toast.
				default:
					show_toast_msg("Unknown db thread mode", true);
					mRun = false;
				break;
            }
        }
        
        // This notice clears bRunzDBActive, which releases the link thread's wait in
        // CMD_GET_PLAYLIST.
        mHandler.obtainMessage(RUNZ_LINK_DBTHREAD_FINISH, 0, 0).sendToTarget();
	}

        /**
         * Only clears the flag; the thread finishes its current step first.
         */
        public void cancel() {
		mRun = false;
	}        
    }

    /**
     * Station data. i1/v1 to i3/v3 hold 4096-byte blocks that send_packets sends in that order.
     * The genre and station lists are parallel lists matched by index and cached by save_genre and
     * save_station.
     */
    class StationInfo {
        public Vector<byte[]> v1 = new Vector<byte[]>();
        public Vector<byte[]> v2 = new Vector<byte[]>();
        public Vector<byte[]> v3 = new Vector<byte[]>();
        public Vector<byte[]> i1 = new Vector<byte[]>();
        public Vector<byte[]> i2 = new Vector<byte[]>();
        public Vector<byte[]> i3 = new Vector<byte[]>();
        public List<String> listGenre = new LinkedList<String>();
        public List<String> listGenreName = new LinkedList<String>();
        public List<String> listStationUrl = new LinkedList<String>();
        public List<String> listStationName = new LinkedList<String>();
        public List<String> listStationBps = new LinkedList<String>();

        public StationInfo() {
            v1.clear();
            v2.clear();
            v3.clear();
            i1.clear();
            i2.clear();
            i3.clear();
            listGenre.clear();
            listGenreName.clear();
            listStationUrl.clear();
            listStationName.clear();
            listStationBps.clear();
        }
    }

    /**
     * Stock data. Holds the same six block vectors, sent by send_stock_data. price is filled with
     * the user stock codes from CMD_DOWN_USER_STOCK before a StockThread with argument 1 starts.
     */
    class StockInfo {
        public Vector<byte[]> v1 = new Vector<byte[]>();
        public Vector<byte[]> v2 = new Vector<byte[]>();
        public Vector<byte[]> v3 = new Vector<byte[]>();
        public Vector<byte[]> i1 = new Vector<byte[]>();
        public Vector<byte[]> i2 = new Vector<byte[]>();
        public Vector<byte[]> i3 = new Vector<byte[]>();
        public List<String> price = new LinkedList<String>();
        public List<String> price_fluc = new LinkedList<String>();
        public List<String> rate_fluc = new LinkedList<String>();

        public StockInfo() {
            v1.clear();
            v2.clear();
            v3.clear();
            i1.clear();
            i2.clear();
            i3.clear();
            price.clear();
            price_fluc.clear();
            rate_fluc.clear();
        }
    }

    /**
     * Weather data. Holds the same six block vectors, sent by send_weather_packets.
     */
    class WeatherInfo {
        public Vector<byte[]> v1 = new Vector<byte[]>();
        public Vector<byte[]> v2 = new Vector<byte[]>();
        public Vector<byte[]> v3 = new Vector<byte[]>();
        public Vector<byte[]> i1 = new Vector<byte[]>();
        public Vector<byte[]> i2 = new Vector<byte[]>();
        public Vector<byte[]> i3 = new Vector<byte[]>();
        public List<String> area = new LinkedList<String>();
        public List<String> img = new LinkedList<String>();
        public List<String> date = new LinkedList<String>();

        public WeatherInfo() {
            v1.clear();
            v2.clear();
            v3.clear();
            i1.clear();
            i2.clear();
            i3.clear();
            area.clear();
            img.clear();
            date.clear();
        }
    }
    
}
