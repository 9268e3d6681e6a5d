/*
 * Downloads one weather page chosen by a tab index and pulls location names, per-location values
 * and, on tabs 6 to 13, date labels out of its HTML lines. It then packs each list into fixed
 * 4096-byte packets for the caller. The constructor points static fields at the lists and vectors
 * of the caller's RunzLink.WeatherInfo, so run fills the caller's own objects and every instance
 * shares these fields. run calls download_url, then the parser matched to m_idx, which fills the
 * lists through the is_*_tag predicates and get_loc_name, then the packing loops. Progress goes to
 * the Handler, and cancel stops the work at the next check of mRun.
 */
package www.jchyun.com.RunzLink;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

public class WeatherThread extends Thread{
	/**
	 * These fields are static and are reassigned by every constructor call, so building a second
	 * thread re-points them for all instances, including one that is already running.
	 */
	static private List<String> locationNames = null;
	static private List<String> conditionTexts = null;
	static private List<String> dateLabels = null;
	static private Handler mHandler = null;
	/**
	 * After a run that packs, each packet vector holds zero or more CONT packets followed by
	 * exactly one END- packet.
	 */
	static private Vector<byte[]> locationPackets = null;
	static private Vector<byte[]> conditionPackets = null;
	static private Vector<byte[]> datePackets = null;
	/**
	 * Each index packet pairs with the data vector above it and stores one 2-byte little-endian
	 * byte length per list entry, in list order.
	 */
	static private Vector<byte[]> locationIndexes = null;
	static private Vector<byte[]> conditionIndexes = null;
	static private Vector<byte[]> dateIndexes = null;
	/**
	 * Only this flag is per instance, and volatile makes a write from cancel on another thread
	 * visible to the loops in run and the parsers.
	 */
	private volatile boolean mRun = true;
	static private Context ctx = null;
	/**
	 * Tab index in the range 0..13; get_tab maps it to a URL and run uses it to pick a parser and
	 * a text encoding.
	 */
	static private int m_idx = 0;

	static final private String[] loc_classes = {
		"po_seoul2", "po_incheon2", "po_suwon2", "po_chuncheon2", "po_gangreung2",
		"po_dokdo2", "po_baengnyeongdo2", "po_daejeoun2", "po_seosan2", "po_chungju2",
		"po_jeonju2", "po_gwangju2", "po_yeosu2", "po_mokpo2", "po_daegu2",
		"po_andong2", "po_pohang2", "po_uljin2", "po_ulsan2", "po_busan2",
		"po_masan2", "po_jeju2", "po_munsan2", "po_seogwipo2", "po_jeju3"
	};
	static final private String[] loc_names = {
		"서울", "인천", "수원", "춘천", "북강릉", 
		"울릉도,독도", "백령도", "대전", "서산", "청주",
		"전주", "광주", "여수", "목포", "대구", 
		"안동", "포항", "울진", "울산", "부산", 
		"창원", "제주", "문산", "서귀포", "제주"
	};
	/**
	 * Tabs 0 to 5, in array order.
	 */
	static final private String[] now_weather= {
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=1",
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=6",
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=2",
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=3",
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=4",
		"http://www.kma.go.kr/weather/index-now-weather_all.jsp?gubun=5"
	};
	/**
	 * Tabs 6 to 8, reached through idx-6 in get_tab.
	 */
	static final private String[] forcast_weather = {
		"http://www.kma.go.kr/weather/index-now-forecast_all.jsp?efnum=0",
		"http://www.kma.go.kr/weather/index-now-forecast_all.jsp?efnum=1",
		"http://www.kma.go.kr/weather/index-now-forecast_all.jsp?efnum=2"
	};
	/**
	 * Tabs 9 to 13, reached through idx-9 in get_tab.
	 */
	static final private String[] weekly_weather = {
		"http://www.kma.go.kr/weather/index-weekly-forecast.jsp?efnum=0",
		"http://www.kma.go.kr/weather/index-weekly-forecast.jsp?efnum=1",
		"http://www.kma.go.kr/weather/index-weekly-forecast.jsp?efnum=2",
		"http://www.kma.go.kr/weather/index-weekly-forecast.jsp?efnum=3",
		"http://www.kma.go.kr/weather/index-weekly-forecast.jsp?efnum=4"
	};

	/**
	 * Stores references only, with no copying, so the caller sees the results in its own
	 * WeatherInfo objects. An out-of-range index such as 14 or -1 falls back to tab 0.
	 */
	public WeatherThread(Context context, RunzLink.WeatherInfo sinfo, Handler h, int idx) {
		super("WeatherThread");

		ctx = context;
		locationNames = sinfo.area;
		conditionTexts = sinfo.img;
		dateLabels = sinfo.date;
		locationPackets = sinfo.v1;
		conditionPackets = sinfo.v2;
		datePackets = sinfo.v3;
		locationIndexes = sinfo.i1;
		conditionIndexes = sinfo.i2;
		dateIndexes = sinfo.i3;
		mHandler = h;
		m_idx = idx;
		if (m_idx < 0 || m_idx > 13) {
			m_idx = 0;
		}
	}

	/**
	 * Like the other is_*_tag predicates, this checks only the start of the trimmed line, so a tag
	 * that is not the first thing on its line is not recognised.
	 */
	private boolean is_icon_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dd><a href=")) {
			return true;
		}
		return false;
	}

	private boolean is_area_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dl class=")) {
			return true;
		}
		return false;
	}

	private boolean is_area_end_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("</dl>")) {
			return true;
		}
		return false;
	}

	/**
	 * The quoted class name must appear after the "<dd class=" prefix. indexOf > 0 is enough
	 * because the prefix already takes position 0.
	 */
	private boolean is_rainfall_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dd class=")) {
			if (url.indexOf("\"rainfall\"")>0) return true;
		}
		return false;
	}

	private boolean is_date_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<li><a")) {
			return true;
		}
		return false;
	}

	/**
	 * Used only by parse_icon_tab, as the marker where parsing starts.
	 */
	private boolean is_seoul_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dl class=")) {
			if (url.indexOf("po_seoul2")>0) return true;
		}
		return false;
	}

	private boolean is_degree_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dd class=")) {
			if (url.indexOf("\"degree\"")>0) return true;
		}
		return false;
	}

	private boolean is_wind_tag(String url) {
		url = url.trim();
		if (url.length() > 0 && url.startsWith("<dd class=")) {
			if (url.indexOf("\"wind\"")>0) return true;
		}
		return false;
	}

	/**
	 * Streams the response into file through a 16 KB buffer. Returns false on a connect timeout, a
	 * bad URL, any I/O error, a null stream or a cancel during the read.
	 */
	private boolean download_url(File file, String url, String filename) {
		URLConnection cn;
		FileOutputStream out = null;
		InputStream stream = null;
		byte b[] =  new byte[16384];
		int read = 0;
		
		try {
			cn = new URL(url).openConnection();
			// The 10000 ms bound covers establishing the connection.
			cn.setConnectTimeout(10000); //10sec timeout
			cn.connect();
			stream = cn.getInputStream();
			if (stream != null) {
				out = new FileOutputStream(file);
			} else {
				return false;
			}
			// On cancel, both streams are closed and false is returned. Bytes already written stay
			// in the file, but run stops without reading it.
			while((read = stream.read(b)) > 0) {
				if (!mRun) {
					stream.close();
					out.close();
					return false;
				}
				out.write(b, 0, read);
			}
			stream.close();
			out.close();
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
			return false;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			try {
				out.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
			return false;
		} catch (IOException ee) {
			ee.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException eee) {
					eee.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException eee) {
					eee.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Maps the "po_..." class of a location line to a display name. One entry is always appended,
	 * " " when unknown, so locationNames stays aligned with conditionTexts. loc_classes and
	 * loc_names are parallel, 25 entries each.
	 */
	private boolean get_loc_name(String url) {
		url = url.trim();
		// Example: for `<dl class="po_seoul2">`, substr1 is `po_seoul2">`, '>' sits at index 10,
		// and substring(0, 9) drops the closing quote, leaving `po_seoul2`.
		int startPos = url.indexOf("po_");
		String substr1 = url.substring(startPos);
		int endPos = substr1.indexOf(">");
		String substr2 = substr1.substring(0, endPos-1);
		// Linear search over the 25 entries; the first match wins.
		for (int i=0; i<25; i++) {
			if (substr2.equals(loc_classes[i])) {
				locationNames.add(loc_names[i]);
				return true;
			}
		}
		locationNames.add(" ");
		return false;
	}

	/**
	 * Example: idx 10 is above 8, so it gives weekly_weather[1]; idx 7 gives forcast_weather[1];
	 * idx 3 gives now_weather[3].
	 */
	private String get_tab(int idx) {
		String value;
		if (idx < 0 || idx > 13) {
			idx = 0;
		}
		if (idx > 8) {
			value = weekly_weather[idx-9];
		} else if (idx > 5) {
			value = forcast_weather[idx-6];
		} else {
			value = now_weather[idx];
		}
		return value;
	}

	/**
	 * Returns true at end of input and false on a read error or a cancel. Lines before the first
	 * "po_seoul2" area line are skipped.
	 */
	private boolean parse_icon_tab(BufferedReader reader) {
		boolean bStart = false;

		while(mRun) {
			String url = null;
			try {
				url = reader.readLine();
				if (null == url) return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (!bStart) {
				// The start line is consumed by continue and never reaches get_loc_name, so its
				// name is added here directly.
				if (is_seoul_tag(url)) {
					locationNames.add("서울");
					bStart = true;
				}
				continue;
			}

			if (is_icon_tag(url)) {
				// Adding 11 skips the 10 characters of `><img src=` and the opening quote. For
				// `...><img src="/img/ico01.png" alt=...`, the scan stops at the next quote,
				// giving `/img/ico01.png`, and the part after the last '/' yields `ico01.png`.
				int startPos = url.indexOf("><img src=") + 11;
				int length = url.length();
				int endPos = startPos;
				while (true) {
					if (endPos >= length) break;
					if (url.charAt(endPos) == '"') break;
					endPos++;
				}
				// When no closing quote exists on the line, a single space is stored so the entry
				// count still grows by one.
				if (endPos == length) {
					conditionTexts.add(" ");
				} else {
					String substr1 = url.substring(startPos, endPos);
					startPos = substr1.lastIndexOf("/") + 1;
					endPos = substr1.length();
					String substr2 = substr1.substring(startPos, endPos);
					conditionTexts.add(substr2);
				}
			}
			if (is_area_tag(url)) {
				get_loc_name(url);
			}
		}
		return false;
	}

	/**
	 * Returns true at end of input and false on a read error or a cancel. Each value is the text
	 * between the last '>' and the last "</a>".
	 */
	private boolean parse_linked_degree_tab(BufferedReader reader) {
		while(mRun) {
			String url = null;
			try {
				url = reader.readLine();
				if (null == url) return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (is_area_tag(url)) {
				get_loc_name(url);
			}
			if (is_degree_tag(url)) {
				url = url.trim();
				// Example: `<dd class="degree"><a href="#">12.3</a></dd>` cut at "</a>" ends in
				// `>12.3`; scanning back to that '>' yields "12.3".
				int endPos = url.lastIndexOf("</a>");
				String substr1 = url.substring(0, endPos);
				int startPos = substr1.length() - 1;
				while (startPos >= 0) {
					if (substr1.charAt(startPos) == '>') {
						break;
					}
					startPos--;
				}
				String substr2 = substr1.substring(startPos+1, substr1.length());
				conditionTexts.add(substr2);
			}
		}
		return false;
	}

	/**
	 * Same as parse_linked_degree_tab, but the value ends at "</dd>" without a link.
	 */
	private boolean parse_degree_tab(BufferedReader reader) {
		while(mRun) {
			String url = null;
			try {
				url = reader.readLine();
				if (null == url) return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (is_area_tag(url)) {
				get_loc_name(url);
			}
			if (is_degree_tag(url)) {
				url = url.trim();
				// With no tag before "</dd>", startPos reaches -1 and the whole prefix is taken,
				// since startPos+1 is 0.
				int endPos = url.lastIndexOf("</dd>");
				String substr1 = url.substring(0, endPos);
				int startPos = substr1.length() - 1;
				while (startPos >= 0) {
					if (substr1.charAt(startPos) == '>') {
						break;
					}
					startPos--;
				}
				String substr2 = substr1.substring(startPos+1, substr1.length());
				conditionTexts.add(substr2);
			}
		}
		return false;
	}

	/**
	 * Reads each area block up to "</dl>" or end of input. It appends one value per rainfall line
	 * found, or a single space when the block has none, so every location adds at least one entry.
	 */
	private boolean parse_rainfall_tab(BufferedReader reader) {
		while(mRun) {
			String url = null;
			try {
				url = reader.readLine();
				if (null == url) return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (is_area_tag(url)) {
				get_loc_name(url);
				boolean bRainfall = false;
				while(true) {
					if (!mRun) return false;
					try {
						url = reader.readLine();
						if (null == url) break;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					if (is_rainfall_tag(url)) {
						url = url.trim();
						int endPos = url.lastIndexOf("</a></dd>");
						// A rainfall line without "</a></dd>" ends the block scan early; the outer
						// loop then goes on from the next line.
						if (endPos < 0) break;
						String substr1 = url.substring(0, endPos);
						int startPos = substr1.length() - 1;
						while (startPos >= 0) {
							if (substr1.charAt(startPos) == '>') {
								break;
							}
							startPos--;
						}
						String substr2 = substr1.substring(startPos+1, substr1.length());
						conditionTexts.add(substr2);
						bRainfall = true;
					}
					else if (is_area_end_tag(url)) break;
				}
				if (!bRainfall) {
					conditionTexts.add(" ");
				}
			}
		}
		return false;
	}

	/**
	 * Returns true at end of input and false on a read error or a cancel. The value is the text
	 * before the last "<span>", with "m/s" appended.
	 */
	private boolean parse_wind_tab(BufferedReader reader) {
		while(mRun) {
			String url = null;
			try {
				url = reader.readLine();
				if (null == url) return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (is_area_tag(url)) {
				get_loc_name(url);
			}
			if (is_wind_tag(url)) {
				url = url.trim();
				// Example: `<dd class="wind">SW 3.2<span>...` cut at "<span>" and scanned back to
				// '>' gives "SW 3.2", stored as "SW 3.2m/s".
				int endPos = url.lastIndexOf("<span>");
				String substr1 = url.substring(0, endPos);
				int startPos = substr1.length() - 1;
				while (startPos >= 0) {
					if (substr1.charAt(startPos) == '>') {
						break;
					}
					startPos--;
				}
				String substr2 = substr1.substring(startPos+1, substr1.length());
				conditionTexts.add(substr2 + "m/s");
			}
		}
		return false;
	}

	/**
	 * Works on raw bytes rather than the reader, because these pages are decoded here as euc-kr
	 * line by line. Same tag handling as parse_icon_tab, plus date labels, and it has no start
	 * marker.
	 */
	private boolean parse_forecast_tab(byte[] f_buf, int len) {
		int i, t, strlen, pos, idx;

		String url = null;
		i = 0;
		while (mRun) {
			// split the euc-kr page into CRLF-terminated lines
			pos = i;
			for (; i<len; i++) {
				if (f_buf[i] == 0x0d && f_buf[i+1] == 0x0a) {
					// The extra trailing zero byte decodes to a NUL character at the end of the
					// line. The prefix tests and lastIndexOf searches ignore it.
					byte[] t_buf = new byte[i-pos+1];
					for (t=0; t<i-pos; t++) {
						t_buf[t] = f_buf[pos+t];
					}
					t_buf[t] = 0;
					try {
						url = new String(t_buf, "euc-kr");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					i = i + 2;
					break;
				}
			}
			// Returns true once no further CRLF is found, or when the line just split ends exactly
			// at the buffer end. In both cases that last line is not examined.
			if (i >= len) {
				return true;
			}
			if (is_date_tag(url)) {
				// The label is the text between the last '>' and "</a></li>", for example "Mon"
				// out of `<li><a href="#">Mon</a></li>`.
				idx = url.lastIndexOf("</a></li>");
				String substr = url.substring(0, idx);
				idx = substr.lastIndexOf(">") + 1;
				strlen = substr.length();
				String substr2 = substr.substring(idx, strlen);
				dateLabels.add(substr2);
			}
			if (is_icon_tag(url)) {
				int startPos = url.indexOf("><img src=") + 11;
				int length = url.length();
				int endPos = startPos;
				while (true) {
					if (endPos >= length) break;
					if (url.charAt(endPos) == '"') break;
					endPos++;
				}
				if (endPos == length) {
					conditionTexts.add(" ");
				} else {
					String substr1 = url.substring(startPos, endPos);
					startPos = substr1.lastIndexOf("/") + 1;
					endPos = substr1.length();
					String substr2 = substr1.substring(startPos, endPos);
					conditionTexts.add(substr2);
				}
			}
			if (is_area_tag(url)) {
				get_loc_name(url);
			}
		}
		return false;
	}

	@Override
	public void run() {
	    // Background priority keeps the download and parsing below the UI thread's priority.
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// RUNZ_LINK_WEATHER_START reports the start. Every exit sends RUNZ_LINK_WEATHER_FINISH: arg1 1
		// means success, and arg2 carries the failure step (3 download, 4..6 cancel, 7+m_idx parse,
		// 21..27 packing).
		mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_START, 0, 0).sendToTarget();

		// Packet vectors are emptied before the download, so any failure below leaves them empty.
		locationPackets.clear(); conditionPackets.clear(); datePackets.clear();
		locationIndexes.clear();conditionIndexes.clear();dateIndexes.clear();

		String url = get_tab(m_idx);
		// The same cache file name is reused on every run, so each download overwrites the
		// previous page.
		File download_file = new File(ctx.getCacheDir(), "current_page");
		if (!download_url(download_file, url, "current_page")) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 3).sendToTarget();
			return;
		}
		if (!mRun) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 4).sendToTarget();
			return;
		}
		BufferedReader reader = null;
		try {
			// FileReader decodes with the platform default charset. Tabs 6 to 13 do not parse
			// through this reader and decode the file bytes themselves.
			reader = new BufferedReader(new FileReader(download_file), 1024);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 5).sendToTarget();
			return;
		}
		if (!mRun) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 6).sendToTarget();
			return;
		}
		// The text lists are cleared only once the page is on disk, so an earlier failure leaves
		// the previous run's entries in place.
		locationNames.clear();
		conditionTexts.clear();
		dateLabels.clear();
		// Tab 4 has no parser and goes to default. Example: m_idx 4 reports arg2 7+4 = 11, and
		// tabs 6 to 13 report 13 to 20 on failure, all below the 21..27 packing range.
		switch(m_idx) {
		case 0:
			if (!parse_icon_tab(reader)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		case 1:
			if (!parse_degree_tab(reader)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		case 2:
			if (!parse_linked_degree_tab(reader)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		case 3:
			if (!parse_rainfall_tab(reader)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		case 5:
			if (!parse_wind_tab(reader)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// The whole file is loaded as bytes, and the length is cast from long to int.
			int len = (int) download_file.length();
			byte[] f_buf = new byte[len];
			try {
				InputStream in = new FileInputStream(download_file);
				in.read(f_buf, 0, len);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				try {
					reader.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					reader.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			if (!parse_forecast_tab(f_buf, len)) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
				return;
			}
			break;
		default:
			try {
				reader.close();
			} catch (IOException e) {
			e.printStackTrace();
			}
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 7+m_idx).sendToTarget();
			return;
		}
		try {
			reader.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
		if (!mRun) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 21).sendToTarget();
			return;
		}
		// Each list is packed into 4096-byte packets: "CONT" + 2-byte little-endian fill length + data,
		// with a parallel index packet holding the 2-byte length of every entry; "END-" closes each list.
		byte[] tmp_a = new byte[4096];
		// pos fills the data packet and idx2 fills the index packet. Each starts at 6, after the 4
		// marker bytes and 2 reserved length bytes.
		int  pos, idx2;

		byte[] tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
		pos += 2;
		idx2 = 0;
		tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
		idx2 += 2;
		for (int i=0; i<locationNames.size(); i++) {
			if (!mRun) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 22).sendToTarget();
				return;
			}
			String szTmp = locationNames.get(i);
			byte[] loc_bytes;
			try {
				// Tabs 6 to 13 are encoded as euc-kr, and tabs 0 to 5 as UTF-8.
				if (m_idx > 5) {
					loc_bytes = szTmp.getBytes("euc-kr");
				} else {
					loc_bytes = szTmp.getBytes("UTF8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 23).sendToTarget();
				return;
			}
			// Example: with pos 4090 and a 10-byte entry, 4100 exceeds 4096, so the packet closes
			// with length 4090 (0x0FFA), stored as byte 4 = 0xFA and byte 5 = 0x0F. The stored
			// length counts the 6 header bytes.
			if (pos+loc_bytes.length > 4096) {
				tmp_a[4] = (byte)(pos&0x00ff);
				tmp_a[5] = (byte)((pos>>8)&0x00ff);
				locationPackets.addElement(tmp_a);
				tmp_a = new byte[4096];
				pos = 0;
				tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
				pos += 2;
			}
			for (int j=0; j<loc_bytes.length; j++) {
				tmp_a[pos++] = loc_bytes[j];
			}

			// Each index packet holds (4096 - 6) / 2 = 2045 lengths before a new one starts.
			if (idx2+2 > 4096) {
				tmp_b[4] = (byte)(idx2&0x00ff);
				tmp_b[5] = (byte)((idx2>>8)&0x00ff);
				locationIndexes.addElement(tmp_b);
				tmp_b = new byte[4096];
				idx2 = 0;
				tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
				idx2 += 2;
			}
			tmp_b[idx2++] = (byte) (0xff&loc_bytes.length);
			tmp_b[idx2++] = (byte) (0xff&(loc_bytes.length>>8));
		}
		// pos > 6 means at least one data byte was written. With an empty list no CONT packet is
		// added, and the vector gets only the END- packet.
		if (pos > 6) {
			tmp_a[4] = (byte)(pos&0x00ff);
			tmp_a[5] = (byte)((pos>>8)&0x00ff);
			locationPackets.addElement(tmp_a);
		}
		if (idx2 > 6) {
			tmp_b[4] = (byte)(idx2&0x00ff);
			tmp_b[5] = (byte)((idx2>>8)&0x00ff);
			locationIndexes.addElement(tmp_b);
		}
		// END- packets carry the 4 marker bytes and zeros, with no length field.
		tmp_a = new byte[4096];
		tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'E';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'D';	tmp_a[pos++] = '-';
		idx2 = 0;
		tmp_b[idx2++] = 'E';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'D';	tmp_b[idx2++] = '-';

		locationPackets.addElement(tmp_a);
		locationIndexes.addElement(tmp_b);

		tmp_a = new byte[4096];
		tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
		pos += 2;
		idx2 = 0;
		tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
		idx2 += 2;
		// Same packing as the location loop, into the condition vectors, reporting 24 and 25 on
		// its exits.
		for (int i=0; i<conditionTexts.size(); i++) {
			if (!mRun) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 24).sendToTarget();
				return;
			}
			String szTmp = conditionTexts.get(i);
			byte[] loc_bytes;
			try {
				if (m_idx > 5) { 
					loc_bytes = szTmp.getBytes("euc-kr");
				} else {
					loc_bytes = szTmp.getBytes("UTF8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 25).sendToTarget();
				return;
			}
			if (pos+loc_bytes.length > 4096) {
				tmp_a[4] = (byte)(pos&0x00ff);
				tmp_a[5] = (byte)((pos>>8)&0x00ff);
				conditionPackets.addElement(tmp_a);
				tmp_a = new byte[4096];
				pos = 0;
				tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
				pos += 2;
			}
			for (int j=0; j<loc_bytes.length; j++) {
				tmp_a[pos++] = loc_bytes[j];
			}
			
			if (idx2+2 > 4096) {
				tmp_b[4] = (byte)(idx2&0x00ff);
				tmp_b[5] = (byte)((idx2>>8)&0x00ff);
				conditionIndexes.addElement(tmp_b);
				tmp_b = new byte[4096];
				idx2 = 0;
				tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
				idx2 += 2;
			}
			tmp_b[idx2++] = (byte) (0xff&loc_bytes.length);
			tmp_b[idx2++] = (byte) (0xff&(loc_bytes.length>>8));
		}
		if (pos > 6) {
			tmp_a[4] = (byte)(pos&0x00ff);
			tmp_a[5] = (byte)((pos>>8)&0x00ff);
			conditionPackets.addElement(tmp_a);
		}
		if (idx2 > 6) {
			tmp_b[4] = (byte)(idx2&0x00ff);
			tmp_b[5] = (byte)((idx2>>8)&0x00ff);
			conditionIndexes.addElement(tmp_b);
		}
		tmp_a = new byte[4096];
		tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'E';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'D';	tmp_a[pos++] = '-';
		idx2 = 0;
		tmp_b[idx2++] = 'E';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'D';	tmp_b[idx2++] = '-';

		conditionPackets.addElement(tmp_a);
		conditionIndexes.addElement(tmp_b);

		tmp_a = new byte[4096];
		tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
		pos += 2;
		idx2 = 0;
		tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
		idx2+=2;
		// Date labels are packed the same way; they are filled only by parse_forecast_tab.
		for (int i=0; i<dateLabels.size(); i++) {
			if (!mRun) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 26).sendToTarget();
				return;
			}
			String szTmp = dateLabels.get(i);
			byte[] loc_bytes;
			try {
				if (m_idx > 5) {
					loc_bytes = szTmp.getBytes("euc-kr");
				} else {
					loc_bytes = szTmp.getBytes("UTF8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 27).sendToTarget();
				return;
			}
			if (pos+loc_bytes.length > 4096) {
				tmp_a[4] = (byte)(pos&0x00ff);
				tmp_a[5] = (byte)((pos>>8)&0x00ff);
				datePackets.addElement(tmp_a);
				tmp_a = new byte[4096];
				pos = 0;
				tmp_a[pos++] = 'C';	tmp_a[pos++] = 'O';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'T';
				pos += 2;
			}
			for (int j=0; j<loc_bytes.length; j++) {
				tmp_a[pos++] = loc_bytes[j];
			}

			if (idx2+2 > 4096) {
				tmp_b[4] = (byte)(idx2&0x00ff);
				tmp_b[5] = (byte)((idx2>>8)&0x00ff);
				dateIndexes.addElement(tmp_b);
				tmp_b = new byte[4096];
				idx2 = 0;
				tmp_b[idx2++] = 'C';	tmp_b[idx2++] = 'O';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'T';
				idx2+=2;
			}
			tmp_b[idx2++] = (byte) (0xff&loc_bytes.length);
			tmp_b[idx2++] = (byte) (0xff&(loc_bytes.length>>8));
		}
		if (pos > 6) {
			tmp_a[4] = (byte)(pos&0x00ff);
			tmp_a[5] = (byte)((pos>>8)&0x00ff);
			datePackets.addElement(tmp_a);
		}
		if (idx2 > 6) {
			tmp_b[4] = (byte)(idx2&0x00ff);
			tmp_b[5] = (byte)((idx2>>8)&0x00ff);
			dateIndexes.addElement(tmp_b);
		}
		tmp_a = new byte[4096];
		tmp_b = new byte[4096];
		pos = 0;
		tmp_a[pos++] = 'E';	tmp_a[pos++] = 'N';	tmp_a[pos++] = 'D';	tmp_a[pos++] = '-';
		idx2 = 0;
		tmp_b[idx2++] = 'E';	tmp_b[idx2++] = 'N';	tmp_b[idx2++] = 'D';	tmp_b[idx2++] = '-';

		datePackets.addElement(tmp_a);
		dateIndexes.addElement(tmp_b);

		// arg1 1 with arg2 0 is sent only after all three lists are packed and closed with END-.
		mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 1, 0).sendToTarget();
	}

    /**
     * Cancellation is cooperative. mRun is polled between reads and between steps, and each
     * instance has its own flag, set from its start on.
     */
    public void cancel() {
        // Takes effect at the next check of the flag. A thread blocked inside connect or read
        // notices it only after that call returns.
        mRun = false;
    }
}
