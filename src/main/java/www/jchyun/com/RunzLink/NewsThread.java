/*
 * Downloads the station list for one area, pulls each station's name, stream address and speed out
 * of it, and packs each of the three into fixed-size byte chunks for another part of the program
 * to read. The constructor stores the caller's lists, vectors and handler in static fields. run()
 * fills the lists from the downloaded file and then rebuilds the vectors from those lists, in that
 * order, so the vectors always mirror the lists of the same run. cancel() flips a flag that run()
 * polls between steps.
 */
package www.jchyun.com.RunzLink;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

/**
 * Background worker that downloads one area's station XML into the cache directory, picks station
 * attributes out of it line by line and packs them into 4096-byte chunks in the shared vectors. It
 * sends RUNZ_LINK_NEWS_START when it starts, and RUNZ_LINK_NEWS_FINISH (or RUNZ_LINK_STATION_FINISH
 * from the read loop) when it ends. arg1 is 1 only on success; arg2 is a distinct code for each
 * place it stopped.
 */
public class NewsThread extends Thread {
	
	/**
	 * All state but mRun is static, so each constructor call overwrites it. run() of any instance
	 * acts on the same fields and lists; cancel() stops its own instance, from its start on.
	 */
	private static List<String> listStationUrl = null;
	private static List<String> listStationName = null;
	private static List<String> listStationBps = null;
	private static Handler mHandler = null;
	private static Vector<byte[]> urlPlaylists = null;
	private static Vector<byte[]> namePlaylists = null;
	private static Vector<byte[]> bpsPlaylists = null;
	private static Vector<byte[]> urlIndexes = null;
	private static Vector<byte[]> nameIndexes = null;
	private static Vector<byte[]> bpsIndexes = null;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the polling loops in run()
	 * without other synchronization.
	 */
	private volatile boolean mRun = true;
    private static Context ctx = null;
    /**
     * Index into loc_url that chooses which area file run() downloads.
     */
    private static int area_idx = 0;
    
    /**
     * Each parsed station id is appended to this prefix to form the entry stored in
     * listStationUrl.
     */
    private static String play_url = "http://www.mediayou.net/web/play.asp?lan=kor&rad_id=";
    /**
     * get_area joins this base with one loc_url entry to build the download address.
     */
    private static String loc_base = "http://www.radiolink.example/xml/iMusic/";
    
	/**
	 * Area file names, addressed by area_idx; their order is the index contract with whoever
	 * passes idx to the constructor.
	 */
	private static final String[] loc_url = {
    	"lid034.xml",
    	"lid230.xml",
    	"lid082.xml",
    	"lid136.xml",
    	"lid190.xml",
    	"lid193.xml",
    	"lid024.xml",
    	"lid020.xml",
    	"lid041.xml",
    	"lid084.xml",
    	"lid085.xml",
    	"lid086.xml",
    	"lid087.xml",
    	"lid043.xml",
    	"lid045.xml",
    	"lid046.xml",
    	"lid092.xml",
    	"lid048.xml",
    	"lid094.xml",
    	"lid095.xml",
    	"lid096.xml",
    	"lid200.xml",
    	"lid097.xml",
    	"lid123.xml",
    	"lid049.xml",
    	"lid050.xml",
    	"lid005.xml",
    	"lid051.xml",
    	"lid052.xml",
    	"lid053.xml",
    	"lid055.xml",
    	"lid006.xml",
    	"lid056.xml",
    	"lid057.xml",
    	"lid191.xml",
    	"lid102.xml",
    	"lid232.xml",
    	"lid192.xml",
    	"lid104.xml",
    	"lid021.xml",
    	"lid058.xml",
    	"lid059.xml",
    	"lid124.xml",
    	"lid125.xml",
    	"lid060.xml",
    	"lid126.xml",
    	"lid061.xml",
    	"lid233.xml",
    	"lid127.xml",
    	"lid062.xml",
    	"lid066.xml",
    	"lid137.xml",
    	"lid204.xml",
    	"lid068.xml",
    	"lid108.xml",
    	"lid069.xml",
    	"lid130.xml",
    	"lid131.xml",
    	"lid111.xml",
    	"lid031.xml",
    	"lid070.xml",
    	"lid071.xml",
    	"lid112.xml",
    	"lid073.xml",
    	"lid113.xml",
    	"lid116.xml",
    	"lid033.xml",
    	"lid016.xml",
    	"lid077.xml",
    	"lid035.xml",
    	"lid078.xml",
    	"lid079.xml",
    	"lid036.xml",
    	"lid037.xml",
    	"lid080.xml",
    	"lid081.xml",
    	"lid134.xml",
    	"lid119.xml",
    	"lid039.xml"
    };
    
	/**
	 * Copies references, not contents, from sinfo, so run() fills the caller's own lists and
	 * vectors. Because the targets are static, constructing a second thread while one runs
	 * redirects the first one's output too.
	 */
	public NewsThread(Context context, RunzLink.StationInfo sinfo, Handler h, int idx)
	{
		super("NewsThread");
		ctx = context;
		listStationUrl = sinfo.listStationUrl;
		listStationName = sinfo.listStationName;
		listStationBps = sinfo.listStationBps;
		urlPlaylists = sinfo.v1;
		namePlaylists = sinfo.v2;
		bpsPlaylists = sinfo.v3;
		urlIndexes = sinfo.i1;
		nameIndexes = sinfo.i2;
		bpsIndexes = sinfo.i3;
		mHandler = h;
		area_idx = idx;
	}

	/**
	 * True only for lines whose trimmed text opens a station element; blank lines and all other
	 * markup are rejected, so run() parses one station per matching line.
	 */
	private boolean is_news_tag_start(String url)
	{
		String tr = url.trim();
		if (tr.length() > 0) {
			if (tr.startsWith("<station Seq=")) 
				return true;
		}
		return false;
	}
	
	/**
	 * Adds exactly one entry to each of the three lists per call, which keeps them index-aligned:
	 * entry i of each list describes the same station. Example: `<station Seq="1" title="Jazz"
	 * id="42" speed="128">` gives name "Jazz", url play_url + "42" and bps "128". Each attribute
	 * is found by its first occurrence in the line.
	 */
	private void parse_news_station_info(String tr)
	{
		String tmp;
		int pos = 0, start = 0, end = 0;
		
		tr = tr.trim();
		
		// PARSE TITLE		
		start = tr.indexOf("title=") + 7;
		// An attribute value runs up to the next double quote or to the end of the line.
		// The "+ 7" skips the 6 characters of "title=" plus the opening quote.
		for (pos=start;pos<tr.length();pos++) {
			if(tr.charAt(pos) == '"') break;
		}
		end = pos;
		tmp = tr.substring(start, end);
		listStationName.add(tmp);
		
		// PARSE ID
		start = tr.indexOf("id=") + 4;
		for (pos=start;pos<tr.length();pos++) {
			if(tr.charAt(pos) == '"') break;
		}
		end = pos;
		tmp = tr.substring(start, end);
		tmp = play_url + tmp;
		listStationUrl.add(tmp);

		// PARSE SPEED
		start = tr.indexOf("speed=") + 7;
		for (pos=start;pos<tr.length();pos++) {
			if(tr.charAt(pos) == '"') break;
		}
		end = pos;
		tmp = tr.substring(start, end);
		listStationBps.add(tmp);
	}
	
	/**
	 * Returns true only when the whole body has been written to file; a malformed URL, an I/O
	 * failure, a null stream or a cancel during the copy all give false. The target file is
	 * overwritten from its start.
	 */
	private boolean download_url(File file, String url, String file_name)
	{
		int nr = 0;
		byte[] buf = new byte[ 16384 ];

		try 
		{			
			URL input_url = new URL(url);
			URLConnection cn = input_url.openConnection();
			cn.connect();
			InputStream in = cn.getInputStream();
		
			if(in != null)
			{
				FileOutputStream out = new FileOutputStream( file );
				
				// read() returns -1 at end of stream and 0 is never expected, so the loop stops on
				// either. mRun is checked once per 16 KB block. Both streams are closed however
				// the copy ends.
				try {
					while( (nr = in.read(buf)) > 0 )
					{
						if(mRun == true) {
							out.write( buf, 0, nr );
						} else {
							return false;
						}
					}
				} finally {
					in.close();
					out.close();
				}
			}
			else
			{
				return false;
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when idx is past the end of loc_url; run() reports that as stop code 1.
	 */
	private String get_area(int idx)
	{
		String area = null;
		
		if(idx < loc_url.length) {
			area = loc_base + loc_url[idx];
		}
		
		return area;
	}
	
	@Override
	public void run() 
	{
		// Background priority keeps the download and packing from competing with the UI thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// Start is announced first, so the receiver sees RUNZ_LINK_NEWS_START even when the run ends
		// at once.
		mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_START, 0, 0).sendToTarget();
	
		// Download from network;
		String current_url = get_area(area_idx);

		if(current_url == null) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 1).sendToTarget();
			return;
		}
		
		// The same cache file is reused on every run, so each download replaces the previous one.
		File current_page = new File(ctx.getCacheDir(), "current_page");
		if(download_url(current_page, current_url, "current_page") != true) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 3).sendToTarget();
			return;
		}

		// A cancel that lands just as the download ends is reported separately, with code 4.
		if(mRun == false) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 4).sendToTarget();
			return;
		}
		
		// Parse
		BufferedReader html;

		try {
			html = new BufferedReader(new FileReader(current_page), 1024);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 5).sendToTarget();
			return;
		}
				
		if(mRun != true) {
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 6).sendToTarget();
			return;
		}
		
		// The lists are cleared only after the file has opened, so the earlier failures leave the
		// previous results untouched.
		listStationUrl.clear();
		listStationName.clear();
		listStationBps.clear();
		
		// Parsing is line-based: a station's attributes must sit on the same line as its opening
		// tag, and any other line is skipped.
		while(true)
		{
			if(mRun != true) {
				// Stops in this loop report RUNZ_LINK_STATION_FINISH rather than
				// RUNZ_LINK_NEWS_FINISH.
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 7).sendToTarget();
				return;
			}
			
			String url = null;
			
			try {
				url = html.readLine();
				// The reader is closed on end of file; the break below then leaves the loop.
				if(url == null) html.close();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 9).sendToTarget();
				return;
			}
			
			if(url == null)
				break;
			
			if(is_news_tag_start(url) == true) {
				parse_news_station_info(url);
			}
		}
		
		// All six vectors are cleared before the mRun check, so a cancel here leaves them empty
		// and reports code 12.
		urlPlaylists.clear();
		namePlaylists.clear();
		bpsPlaylists.clear();
		urlIndexes.clear();
		nameIndexes.clear();
		bpsIndexes.clear();
		
		// Each data chunk is 4096 bytes: a 4-byte marker, a 2-byte little-endian count of bytes
		// used (header included), then the strings' UTF-8 bytes back to back. The matching index
		// chunk has the same header followed by one 2-byte little-endian length per string, in
		// list order, so a reader splits the data by those lengths. Example: a first url of 50
		// bytes moves idx from 6 to 56 and idx_idx from 6 to 8, with the index bytes being 50, 0.
		if(mRun == true)
		{
			// Add station urls
			int idx = 0;
			byte[] mTmpBuf = new byte[4096];
			byte[] mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'C';
			mTmpBuf[idx++] = 'O';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'T';
			// Skips bytes 4 and 5, which receive the used length when the chunk is stored.
			idx += 2;
			int idx_idx = 0;
			mTmpIdx[idx_idx++] = 'C';
			mTmpIdx[idx_idx++] = 'O';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'T';
			idx_idx += 2;
					
			for(int i=0;i<listStationUrl.size();i++)
			{
				if(mRun != true) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 13).sendToTarget();
					return;
				}
	
	    		byte[] buf = null;
	    		String content = listStationUrl.get(i);
	    		
	    		try {
					buf = content.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 14).sendToTarget();
					return;
	    		}
	    					
				// When the next string won't fit, the chunk is stored with its used length and a
				// fresh one is started. Example: idx 4080 and a 20-byte string give 4100 > 4096,
				// so the chunk is stored with length 4080, written as 0xF0 then 0x0F.
				if(buf.length + idx > 4096)
	    		{
	    			mTmpBuf[4] = (byte) (idx & 0x00FF);
	    			mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
	    			urlPlaylists.addElement(mTmpBuf);
	    			mTmpBuf = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpBuf[tmp_idx++] = 'C';
	    			mTmpBuf[tmp_idx++] = 'O';
	    			mTmpBuf[tmp_idx++] = 'N';
	    			mTmpBuf[tmp_idx++] = 'T';
	    			idx = tmp_idx + 2;
	    		}
	    		
				for(int j=0;j<buf.length;j++) {
	    			mTmpBuf[idx++] = buf[j];
	    		}
				
				// An index chunk holds at most (4096 - 6) / 2 = 2045 lengths. It is flushed on its
				// own schedule, so data and index chunk boundaries do not line up; a reader pairs
				// them by running order across chunks.
				if(idx_idx + 2 > 4096)
	    		{
	    			mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
	    			mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
	    			urlIndexes.addElement(mTmpIdx);
	    			mTmpIdx = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpIdx[tmp_idx++] = 'C';
	    			mTmpIdx[tmp_idx++] = 'O';
	    			mTmpIdx[tmp_idx++] = 'N';
	    			mTmpIdx[tmp_idx++] = 'T';
	    			idx_idx = tmp_idx + 2;
	    		}
				
				// Two bytes limit each recorded string length to 65535.
				mTmpIdx[idx_idx++] = (byte) (buf.length & 0x00FF);
				mTmpIdx[idx_idx++] = (byte) ((buf.length & 0xFF00) >> 8);
			}
			
			// The last partial chunk is stored only if it holds more than its header, so an empty
			// list adds no content chunk, only the end chunk below.
			if(idx > 6) {
		    	mTmpBuf[4] = (byte) (idx & 0x00FF);
		    	mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
				urlPlaylists.addElement(mTmpBuf);
			}
			
			if(idx_idx > 6) {
		    	mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
		    	mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
		    	urlIndexes.addElement(mTmpIdx);
			}
			
			// Add end of playlist
			idx = 0;
			idx_idx = 0;
			mTmpBuf = new byte[4096];
			mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'E';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'D';
			mTmpBuf[idx++] = '-';
			mTmpIdx[idx_idx++] = 'E';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'D';
			mTmpIdx[idx_idx++] = '-';
			
			urlPlaylists.addElement(mTmpBuf);
			urlIndexes.addElement(mTmpIdx);
			
			// Add station names
			idx = 0;
			idx_idx = 0;
			mTmpBuf = new byte[4096];
			mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'C';
			mTmpBuf[idx++] = 'O';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'T';
			idx += 2;
			mTmpIdx[idx_idx++] = 'C';
			mTmpIdx[idx_idx++] = 'O';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'T';
			idx_idx += 2;
			
			for(int i=0;i<listStationName.size();i++)
			{
				if(mRun != true) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 15).sendToTarget();
					return;
				}
	
	    		byte[] buf = null;
	    		String content = listStationName.get(i);
	    		
	    		try {
					buf = content.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 16).sendToTarget();
					return;
	    		}
	    					
				if(buf.length + idx > 4096)
	    		{
	    			mTmpBuf[4] = (byte) (idx & 0x00FF);
	    			mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
	    			namePlaylists.addElement(mTmpBuf);
	    			mTmpBuf = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpBuf[tmp_idx++] = 'C';
	    			mTmpBuf[tmp_idx++] = 'O';
	    			mTmpBuf[tmp_idx++] = 'N';
	    			mTmpBuf[tmp_idx++] = 'T';
	    			idx = tmp_idx + 2;
	    		}
	    		
				for(int j=0;j<buf.length;j++) {
	    			mTmpBuf[idx++] = buf[j];
	    		}
				
				if(idx_idx + 2 > 4096)
	    		{
	    			mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
	    			mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
	    			nameIndexes.addElement(mTmpIdx);
	    			mTmpIdx = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpIdx[tmp_idx++] = 'C';
	    			mTmpIdx[tmp_idx++] = 'O';
	    			mTmpIdx[tmp_idx++] = 'N';
	    			mTmpIdx[tmp_idx++] = 'T';
	    			idx_idx = tmp_idx + 2;
	    		}
				
				mTmpIdx[idx_idx++] = (byte) (buf.length & 0x00FF);
				mTmpIdx[idx_idx++] = (byte) ((buf.length & 0xFF00) >> 8);
			}
			
			if(idx > 6) {
		    	mTmpBuf[4] = (byte) (idx & 0x00FF);
		    	mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
				namePlaylists.addElement(mTmpBuf);
			}
			
			if(idx_idx > 6) {
		    	mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
		    	mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
		    	nameIndexes.addElement(mTmpIdx);
			}
			
			// Add end of playlist
			idx = 0;
			idx_idx = 0;
			mTmpBuf = new byte[4096];
			mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'E';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'D';
			mTmpBuf[idx++] = '-';
			mTmpIdx[idx_idx++] = 'E';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'D';
			mTmpIdx[idx_idx++] = '-';
			namePlaylists.addElement(mTmpBuf);
			nameIndexes.addElement(mTmpIdx);
			
			// Add station bps
			idx = 0;
			idx_idx = 0;
			mTmpBuf = new byte[4096];
			mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'C';
			mTmpBuf[idx++] = 'O';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'T';
			idx += 2;
			mTmpIdx[idx_idx++] = 'C';
			mTmpIdx[idx_idx++] = 'O';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'T';
			idx_idx += 2;
			
			for(int i=0;i<listStationBps.size();i++)
			{
				if(mRun != true) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 17).sendToTarget();
					return;
				}
	
	    		byte[] buf = null;
	    		String content = listStationBps.get(i);
	    		
	    		try {
					buf = content.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 18).sendToTarget();
					return;
	    		}
	    					
				if(buf.length + idx > 4096)
	    		{
	    			mTmpBuf[4] = (byte) (idx & 0x00FF);
	    			mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
	    			bpsPlaylists.addElement(mTmpBuf);
	    			mTmpBuf = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpBuf[tmp_idx++] = 'C';
	    			mTmpBuf[tmp_idx++] = 'O';
	    			mTmpBuf[tmp_idx++] = 'N';
	    			mTmpBuf[tmp_idx++] = 'T';
	    			idx = tmp_idx + 2;
	    		}
	    		
				for(int j=0;j<buf.length;j++) {
	    			mTmpBuf[idx++] = buf[j];
	    		}
				
				if(idx_idx + 2 > 4096)
	    		{
	    			mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
	    			mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
	    			bpsIndexes.addElement(mTmpIdx);
	    			mTmpIdx = new byte[4096];
	    			int tmp_idx = 0;
	    			mTmpIdx[tmp_idx++] = 'C';
	    			mTmpIdx[tmp_idx++] = 'O';
	    			mTmpIdx[tmp_idx++] = 'N';
	    			mTmpIdx[tmp_idx++] = 'T';
	    			idx_idx = tmp_idx + 2;
	    		}
				
				mTmpIdx[idx_idx++] = (byte) (buf.length & 0x00FF);
				mTmpIdx[idx_idx++] = (byte) ((buf.length & 0xFF00) >> 8);
			}
			
			if(idx > 6) {
		    	mTmpBuf[4] = (byte) (idx & 0x00FF);
		    	mTmpBuf[5] = (byte) ((idx & 0xFF00) >> 8);
				bpsPlaylists.addElement(mTmpBuf);
			}
			
			if(idx_idx > 6) {
		    	mTmpIdx[4] = (byte) (idx_idx & 0x00FF);
		    	mTmpIdx[5] = (byte) ((idx_idx & 0xFF00) >> 8);
		    	bpsIndexes.addElement(mTmpIdx);
			}
			
			// Add end of playlist
			idx = 0;
			idx_idx = 0;
			mTmpBuf = new byte[4096];
			mTmpIdx = new byte[4096];
			mTmpBuf[idx++] = 'E';
			mTmpBuf[idx++] = 'N';
			mTmpBuf[idx++] = 'D';
			mTmpBuf[idx++] = '-';
			mTmpIdx[idx_idx++] = 'E';
			mTmpIdx[idx_idx++] = 'N';
			mTmpIdx[idx_idx++] = 'D';
			mTmpIdx[idx_idx++] = '-';
			bpsPlaylists.addElement(mTmpBuf);
			bpsIndexes.addElement(mTmpIdx);
		
			// This is the only message with arg1 = 1; it is sent after all six vectors have been
			// filled and terminated.
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 1, 0).sendToTarget();
		}
		else
		{
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_NEWS_FINISH, 0, 12).sendToTarget();
		}
		return;
    }
    
    /**
     * Only sets the flag. The thread stops at its next check and sends the finish message with
     * that place's code. A blocking network read or connect is not interrupted by this.
     */
    public void cancel() {
    	mRun = false;
    }
}
