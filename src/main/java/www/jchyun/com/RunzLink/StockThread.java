/*
 * Downloads stock market data over HTTP into the app's cache directory and turns it into text
 * files, string lists and byte packets that the caller reads back through the lists and vectors
 * passed in at construction. run() picks a mode from m_idx. Mode 0 fetches two code-and-name data
 * files and a market summary page, then parse_kospi and parse_kosdaq rewrite the first two as
 * CRLF-separated value files. Mode 1 reads the summary page saved by an earlier mode 0 run and one
 * page per stock code, refills the three lists, and packs each list into 4096-byte packets.
 * cancel() clears mRun, which the download, parse and packing loops check so that work stops
 * early.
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
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

public class StockThread extends Thread {
	/**
	 * Each entry of stockNames is appended directly to this prefix to build one item page URL in
	 * down_user_stock.
	 */
	private static final String item_base = "http://m.stock.daum.net/m/item/main.daum?code=";
	/**
	 * The two data files and the summary page are fetched by down_proc into kospi.dat, kosdaq.dat
	 * and kosidx.dat in the cache directory, in that order.
	 */
	private static final String kospiname = "http://vip.mk.co.kr/data/newFeed/krFeed/KOSPICodeNName.DAT";
	private static final String kosdaqname = "http://vip.mk.co.kr/data/newFeed/krFeed/KOSDAQCodeNName.DAT";
	private static final String kosidx = "http://m.stock.naver.com/sise/siseList.nhn?menu=market_sum&sosok=0";
	
	/**
	 * In mode 1 this list first holds the stock codes to fetch. down_user_stock then clears it and
	 * refills it with market names from the summary block, followed by one price per item page.
	 */
	private static List<String> stockNames = null;
	/**
	 * Filled in step with stockNames by down_user_stock: summary block values first, then one
	 * value per item page. run() clears it before each mode.
	 */
	private static List<String> priceFlucs = null;
	private static List<String> rateFlucs = null;
	private static Handler mHandler = null;
	/**
	 * Each list gets data packets and a parallel vector of index packets holding 2-byte entry
	 * lengths. Each sequence ends with an "END-" packet.
	 */
	private static Vector<byte[]> namePackets = null;
	private static Vector<byte[]> priceFlucPackets = null;
	private static Vector<byte[]> ratePackets = null;
	private static Vector<byte[]> nameIndexPackets = null;
	private static Vector<byte[]> priceFlucIndexPackets = null;
	private static Vector<byte[]> rateIndexPackets = null;
	/**
	 * volatile so that a cancel() called from another thread is seen by the loops running on this
	 * one.
	 */
	private volatile boolean mRun = true;
	private static Context ctx = null;
	/**
	 * Selects the mode in run(). It is also added to 7 to form the failure code sent with
	 * RUNZ_LINK_STOCK_FINISH.
	 */
	private static int m_idx = 0;
	
    /**
     * All state but mRun is held in static fields, so creating a new instance overwrites the lists,
     * handler and index of any thread still running.
     */
    public StockThread(Context context, RunzLink.StockInfo sinfo, Handler h, int idx) {
        super("StockThread");
		ctx = context;
		stockNames = sinfo.price;
		priceFlucs = sinfo.price_fluc;
		rateFlucs = sinfo.rate_fluc;
		namePackets = sinfo.v1;
		priceFlucPackets = sinfo.v2;
		ratePackets = sinfo.v3;
		nameIndexPackets = sinfo.i1;
		priceFlucIndexPackets = sinfo.i2;
		rateIndexPackets = sinfo.i3;
		mHandler = h;
		m_idx = idx;
    }
	 
	/**
	 * Returns true for a trimmed line that starts with "<div class=" and contains "s_ar". indexOf
	 * > 0 is enough because the prefix occupies position 0. A blank line gives false.
	 */
	private boolean is_market_block_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<div class=")) {
				if (ret.indexOf("s_ar") > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * down_user_stock relies on the "nw" match here, because it cuts the name starting four
	 * characters after the first "nw".
	 */
	private boolean is_market_name_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<td class=") && ret.indexOf("cd_td") > 0 && ret.indexOf("nw") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Matches the array declaration line, which parse_kospi skips before its broader "var kospi"
	 * test.
	 */
	private boolean is_kospi_array_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("var kospi") && ret.indexOf("new Array") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Entry lines start with "kospi" without "var", so they never also satisfy is_kospi_var_tag.
	 */
	private boolean is_kospi_entry_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("kospi")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Also true for the array declaration line, so callers must test is_kospi_array_tag first.
	 */
	private boolean is_kospi_var_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("var kospi")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Same test as is_kospi_array_tag, applied to the kosdaq file by parse_kosdaq.
	 */
	private boolean is_kosdaq_array_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("var kosdaq") && ret.indexOf("new Array") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Matches kosdaq entry lines, which parse_kosdaq reads for the value between the first pair of
	 * double quotes.
	 */
	private boolean is_kosdaq_entry_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("kosdaq")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Also true for the array declaration line, so parse_kosdaq tests is_kosdaq_array_tag first.
	 */
	private boolean is_kosdaq_var_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("var kosdaq")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Marks where down_user_stock starts looking for the price line inside an item page.
	 */
	private boolean is_item_info_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<div class=") && ret.indexOf("item_idx_info") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Matches the line from which down_user_stock cuts the price, price change and rate of change.
	 */
	private boolean is_item_price_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<span class=") && ret.indexOf("price") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Matched independently of the name and rate tests, so one summary line can add to more than
	 * one list if it contains several of the markers.
	 */
	private boolean is_market_price_fluc_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<td class=") && ret.indexOf("cd_td") > 0 && ret.indexOf("st") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The rate-of-change cell; its text after "<em>" goes to rateFlucs.
	 */
	private boolean is_market_rate_fluc_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("<td class=") && ret.indexOf("cd_td") > 0 && ret.indexOf("pt") > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only a line whose trimmed text begins with "</div>" ends the summary block in
	 * down_user_stock.
	 */
	private boolean is_block_end_tag(String url) {
		String ret = url.trim();
		
		if (ret.length() > 0) {
			if (ret.startsWith("</div>")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
		
	/**
	 * Copies the response body of url into file in 16 KB chunks. It returns false on a malformed
	 * URL, a socket or I/O error, a null stream, or a cancel between reads. A cancel leaves the
	 * file holding only the part already written.
	 */
	private boolean down_file(File file, String url) {
		InputStream is = null;
		FileOutputStream fout = null;
		int nn = 0;
		byte[] tmp = new byte[16384];
		
		try {
			URL u = new URL(url);
			URLConnection cn = u.openConnection();
			
			cn.connect();
			
			is = cn.getInputStream();
			
			if (is != null) {
				fout = new FileOutputStream(file);
				
				// read() returning 0 would also end the loop. The normal end of stream is -1.
				// Both streams are closed however the copy ends.
				try {
					while ((nn = is.read(tmp)) > 0) {
						if (!mRun) {
							return false;
						}
						
						fout.write(tmp, 0, nn);
					}
				} finally {
					is.close();
					fout.close();
				}
			} else {
				return false;
			}
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			return false;
		} catch (SocketException se) {
			se.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		
		return true;
	}
		
	/**
	 * Downloads the three sources in a fixed order and stops at the first failure or cancel. A
	 * cancel after the last download is caught by the mRun checks in the parse steps that follow.
	 */
	private boolean down_proc() {
		String url = null;
		File f = null;
		
		url = kospiname;
		f = new File(ctx.getCacheDir(), "kospi.dat");
		if (!down_file(f, url)) {
			return false;
		}
		if (!mRun) {
			return false;
		}
		
		url = kosdaqname;
		f = new File(ctx.getCacheDir(), "kosdaq.dat");
		if (!down_file(f, url)) {
			return false;
		}
		if (!mRun) {
			return false;
		}
		
		url = kosidx;
		f = new File(ctx.getCacheDir(), "kosidx.dat");
		if (!down_file(f, url)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Splits kospi.dat into CRLF lines decoded as EUC-KR. Each entry line adds the text between
	 * its first two double quotes to xfer1.dat. Each other "var kospi" line adds the text from two
	 * characters past '=' up to ';' to xfer2.dat. Every value is followed by CRLF. Example: the
	 * line var kospiN = 12; gives "12".
	 */
	private boolean parse_kospi() {
		File fLog = null;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		FileOutputStream foutIdx = null;
		int len = 0;
		int j = 0;
		int k = 0;
		int old = 0;
		byte[] t_buf = null;
		String data = null;
		String value = null;
		byte[] f_buf = null;
		byte[] newline = new byte[2];
		boolean written = true;
	
		fLog = new File(ctx.getCacheDir(), "kospi.dat");
		// The whole file is read with a single read call into a buffer sized from the file length,
		// so its size must fit in an int.
		len = (int) fLog.length();
		f_buf = new byte[len];
		
		try {
			fin = new FileInputStream(fLog);
			
			fin.read(f_buf, 0, len);
			
			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		File fo = new File(ctx.getCacheDir(), "xfer1.dat");
		try {
			fout = new FileOutputStream(fo);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		File foIdx = new File(ctx.getCacheDir(), "xfer2.dat");
		try {
			foutIdx = new FileOutputStream(foIdx);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		newline[0] = 0x0d;
		newline[1] = 0x0a;
		
		while (j < len && mRun) {
			old = j;
			
			while (j < len) {
				// The check looks one byte ahead for '\n', which assumes CRLF line endings; the CR
				// at j is left out of the copied line. A last line without a line break ends at
				// len, and its final byte is kept.
				if ((j + 1 == len) || (f_buf[(j + 1)] == '\n')) {
					if (j + 1 == len) j = len;
					// One extra byte is allocated for a trailing 0. It decodes to a NUL character,
					// which trim() in the tag tests strips, because trim removes every character
					// at or below a space.
					t_buf = new byte[j - old + 1];
					
					for (k = 0; k < (j - old); k ++) {
						t_buf[k] = f_buf[k+old];
					}
					
					t_buf[k] = 0;
					
					try {
						data = new String(t_buf, "euc-kr");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// Skips the CR and LF. Example: for "ab\r\n" with old = 0, the test succeeds
					// at j = 2, two bytes "ab" are copied and j becomes 4, the start of the next
					// line.
					j = j + 2;
					break;
				} else {
					j ++;	
				}
			}
	
			// The array declaration line is skipped before the "var kospi" check below, because
			// is_kospi_var_tag would also match it.
			if (is_kospi_array_tag(data)) { //var kospi 
				continue;
			}
			
			if (is_kospi_entry_tag(data)) { //kospi
				int start = 0;
				int end = 0;
				
				value = data.trim();
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '"') {
						start = k;
						break;
					}
				}
				// Example: kospi[0] = "ABC"; has its first quote at start, so the tail after it
				// begins with ABC, and the cut at the next quote gives "ABC".
				value = value.substring(start + 1);
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '"') {
						end = k;
						break;
					}
				}
				value = value.substring(0, end);
				
				try {
					t_buf = value.getBytes("euc-kr");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				}
					
				try {
					fout.write(t_buf, 0, t_buf.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
				
				try {
					fout.write(newline, 0, newline.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
				
				// j already points at the start of the next line, so this loop moves past the next
				// CRLF as well, and the line right after each entry line is not parsed.
				for (; j < len; j ++) {
					if (f_buf[j] == 0x0d && f_buf[j+1] == 0x0a) {
						j += 2;
						break;
					}
				}
			} 
			
			if (is_kospi_var_tag(data)) { //var kospi 
				int start = 0;
				int end = 0;

				value = data.trim();
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '=') {
						start = k;
						break;
					}
				}
				// start + 2 skips '=' and the single space the format puts after it.
				value = value.substring(start + 2);
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == ';') {
						end = k;
						break;
					}
				}
				value = value.substring(0, end);
				
				try {
					t_buf = value.getBytes("euc-kr");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				}
					
				try {
					foutIdx.write(t_buf, 0, t_buf.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
				
				try {
					foutIdx.write(newline, 0, newline.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
			} 
		}
		
		// Both outputs are closed in one try, so an exception from the first close skips the
		// second.
		try {
			fout.close();
			foutIdx.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// a cancel or a failed write ends the loop early: the files are cut short
		return mRun && written;
	}

	/**
	 * Uses the same line splitting and value cutting as parse_kospi. It reads kosdaq.dat and
	 * writes quoted entry values to xfer3.dat and other "var kosdaq" values to xfer4.dat. Its
	 * result is combined the same way: true only if not cancelled and every write succeeded.
	 */
	private boolean parse_kosdaq() {
		File fLog = null;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		FileOutputStream foutIdx = null;
		int len = 0;
		int j = 0;
		int k = 0;
		int old = 0;
		byte[] t_buf = null;
		String data = null;
		String value = null;
		byte[] f_buf = null;
		byte[] newline = new byte[2];
		boolean written = true;
	
		fLog = new File(ctx.getCacheDir(), "kosdaq.dat");
		len = (int) fLog.length();
		f_buf = new byte[len];
		
		try {
			fin = new FileInputStream(fLog);
			
			fin.read(f_buf, 0, len);
			
			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		File fo = new File(ctx.getCacheDir(), "xfer3.dat");
		try {
			fout = new FileOutputStream(fo);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		File foIdx = new File(ctx.getCacheDir(), "xfer4.dat");
		try {
			foutIdx = new FileOutputStream(foIdx);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
			 
		newline[0] = 0x0d;
		newline[1] = 0x0a;
		
		while (j < len && mRun) {
			old = j;
			
			while (j < len) {
				if ((j + 1 == len) || (f_buf[(j + 1)] == '\n')) {
					if (j + 1 == len) j = len;
					t_buf = new byte[j - old + 1];
					
					for (k = 0; k < (j - old); k ++) {
						t_buf[k] = f_buf[k+old];
					}
					
					t_buf[k] = 0;
					
					try {
						data = new String(t_buf, "euc-kr");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					j = j + 2;
					break;
				} else {
					j ++;	
				}
			}
	
			if (is_kosdaq_array_tag(data)) { //var kosdaq 
				continue;
			}
			
			if (is_kosdaq_entry_tag(data)) { //kosdaq
				int start = 0;
				int end = 0;
				
				value = data.trim();
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '"') {
						start = k;
						break;
					}
				}
				value = value.substring(start + 1);
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '"') {
						end = k;
						break;
					}
				}
				value = value.substring(0, end);
				
				try {
					t_buf = value.getBytes("euc-kr");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				}
					
				try {
					fout.write(t_buf, 0, t_buf.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
					
				try {
					fout.write(newline, 0, newline.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
				
				for (; j < len; j ++) {
					if (f_buf[j] == 0x0d && f_buf[j+1] == 0x0a) {
						j += 2;
						break;
					}
				}
			} 
			
			if (is_kosdaq_var_tag(data)) { //var kosdaq 
				int start = 0;
				int end = 0;

				value = data.trim();
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == '=') {
						start = k;
						break;
					}
				}
				value = value.substring(start + 2);
				for (k = 0; k < value.length(); k ++) {
					if (value.charAt(k) == ';') {
						end = k;
						break;
					}
				}
				value = value.substring(0, end);
				
				try {
					t_buf = value.getBytes("euc-kr");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				}
					
				try {
					foutIdx.write(t_buf, 0, t_buf.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
				
				try {
					foutIdx.write(newline, 0, newline.length);
				} catch (IOException e) {
					e.printStackTrace();
					written = false;
					break;
				}
			} 
		}
		
		try {
			fout.close();
			foutIdx.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// a cancel or a failed write ends the loop early: the files are cut short
		return mRun && written;
	}

	/**
	 * First downloads one page per code in stockNames into item<i>.dat. Then it clears stockNames
	 * and reads names, price changes and rates from the first market block of kosidx.dat. Finally
	 * it appends a price, price change and rate from each item page in index order. kosidx.dat
	 * must already exist from a mode 0 download, otherwise it returns false.
	 */
	private boolean down_user_stock() {
		// The count is taken before stockNames is cleared, so the last loop reads the same item
		// files that were downloaded.
		int cnt = stockNames.size();
		int j = 0;
		String url = null;
		String tmp = null;
		File f = null;
		BufferedReader br = null;
    	String data = null;
    	
    	for (int i = 0; i < cnt; i ++) {
        	tmp = stockNames.get(i);
			url = item_base + tmp;
			f = new File(ctx.getCacheDir(), "item" + i + ".dat");
			
    		if (!down_file(f, url)) {
    			return false;
    		}
    		
    		if (!mRun) {
    			return false;
    		}
    	}
    	
    	stockNames.clear();
    	f = new File(ctx.getCacheDir(), "kosidx.dat");
    	
    	try {
			br = new BufferedReader(new FileReader(f), 1024);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
    				    	
    	while (true) {
    		if (!mRun) {
    			try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			return false;
    		}
    		
    		try {
				data = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
    			
    		if (data == null) {
    			break;
    		}
    		
    		// Only the first block matched by is_market_block_tag is read, and the outer loop ends
    		// right after it.
    		if (is_market_block_tag(data)) {
    			while (true) {
    	    		if (!mRun) {
    	    			break;
    	    		}
    	    		
    				try {
						data = br.readLine();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							br.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						return false;
					}
    				
    				if (data == null) {
    	    			break;
    				}
    				
    				if (is_block_end_tag(data)) {
    					break;
    				}
    				
    				if (is_market_name_tag(data)) {
    					tmp = data.trim();
						if (tmp.length() > 0) {
							int start;
							int end;
							
							end = tmp.lastIndexOf("</span>");
							if (end > 0) {
								// Skips "nw" and the two characters after it. Example: in
								// nw">ABC</span> the characters n, w, quote and > are skipped,
								// leaving ABC up to the last </span>.
								start = tmp.indexOf("nw") + 4;
								tmp = tmp.substring(start, end);
								
								stockNames.add(tmp);
							}
						}
					}
    				
					if (is_market_price_fluc_tag(data)) {
    					tmp = data.trim();
						if (tmp.length() > 0) {
							int start;
							int end;
							
							end = tmp.lastIndexOf("</span>");
							if (end > 0) {
								// +4 is the length of "<em>", so the value runs from just after
								// the tag to the last </span>.
								start = tmp.indexOf("<em>") + 4;
								tmp = tmp.substring(start, end);
								
								priceFlucs.add(tmp);
							}
						}
					}
    				
					if (is_market_rate_fluc_tag(data)) {
    					tmp = data.trim();
						if (tmp.length() > 0) {
							int start;
							int end;
							
							end = tmp.lastIndexOf("</span>");
							if (end > 0) {
								start = tmp.indexOf("<em>") + 4;
								tmp = tmp.substring(start, end);
								
								rateFlucs.add(tmp);
							}
						} 
					}
    			}
    			
				// Stops the outer loop as well, so lines after the first block are never read.
				break;
    		}
    	}
    	
    	try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Walks the item files in the same index order as the downloads. A missing file makes the
    	// whole call return false, even though the lists already hold the summary values.
    	for (int i = 0; i < cnt; i ++) {
        	f = new File(ctx.getCacheDir(), "item" + i + ".dat");
    		
        	try {
    			br = new BufferedReader(new FileReader(f), 1024);
    		} catch (FileNotFoundException e1) {
    			e1.printStackTrace();
    			return false;
    		}
    					    	
        	while (mRun) {
	    		try {
					data = br.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
	    			
	    		if (data == null) {
	    			break;
	    		}
	    		
    			// Once a price line is found, the inner loop ends but the outer loop keeps
    			// reading. A later info block in the same file would add another set of values.
    			if (is_item_info_tag(data)) {
    				while (true) {
    		    		if (!mRun) {
    		    			break;
    		    		}
    		    		
    					try {
							data = br.readLine();
						} catch (IOException e) {
							e.printStackTrace();
							try {
								br.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							return false;
						}
    					
    					if (data == null) {
    		    			break;
    					}
    					
    					if (is_item_price_tag(data)) {
    						tmp = data.trim();
							int start;
							int end = 0;
							String part;
							
							// +7 skips "price" and two more characters, such as a quote and '>'.
							// The value runs to the next '<'. With no '<' left, end stays 0 and an
							// empty string is added.
							start = tmp.indexOf("price") + 7; 
							tmp = tmp.substring(start);
							for (j = 0; j < tmp.length(); j ++) {
								if (tmp.charAt(j) == '<') {
									end = j;
									break;
								}
							}
							part = tmp.substring(0, end);
							stockNames.add(part);
							
							// The search continues on the shortened tail. The price change is the
							// text after the first "</em>" in that tail, and the rate follows, so
							// the three markers must appear in this order on one line.
							start = tmp.indexOf("</em>") + 5; 
							tmp = tmp.substring(start);
							end = 0;
							for (j = 0; j < tmp.length(); j ++) {
								if (tmp.charAt(j) == '<') {
									end = j;
									break;
								}
							}
							part = tmp.substring(0, end);
							priceFlucs.add(part);
							
							// +11 skips "rate_fluc" (9 characters) plus two more before the rate
							// text.
							start = tmp.indexOf("rate_fluc") + 11; 
							tmp = tmp.substring(start);
							end = 0;
							for (j = 0; j < tmp.length(); j ++) {
								if (tmp.charAt(j) == '<') {
									end = j;
									break;
								}
							}
							part = tmp.substring(0, end);
							rateFlucs.add(part);
							
							break;
						} 
    				}
    			}
    		}
    		
        	try {
    			br.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
    	
    	return true;
	}

	@Override
	public void run() {
		// Background priority keeps the network and parsing work from competing with the UI
		// thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// RUNZ_LINK_STOCK_START signals start. RUNZ_LINK_STOCK_FINISH reports the result, with arg1
		// set to 1 on success, or to 0 with arg2 as m_idx + 7 on failure. RUNZ_LINK_WEATHER_FINISH
		// carries a cancel or encoding error code in arg2.
		mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_START, 0, 0).sendToTarget();
		
		// The output vectors and change lists are reset on every run, but stockNames is kept here
		// because in mode 1 it holds the codes to fetch.
		namePackets.clear();
		priceFlucPackets.clear();
		ratePackets.clear();
		nameIndexPackets.clear();
		priceFlucIndexPackets.clear();
		rateIndexPackets.clear();
		priceFlucs.clear();
		rateFlucs.clear();
		
		switch (m_idx) {
		// Mode 0 ends after writing the xfer files; it adds nothing to the packet vectors. Any
		// failed step reports code 7.
		case 0:
			stockNames.clear();
			
			if (!down_proc()) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 0, m_idx + 7).sendToTarget();
				break;
			} 
			
			if (!parse_kospi()) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 0, m_idx + 7).sendToTarget();
				break;
			} 
			
			if (!parse_kosdaq()) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 0, m_idx + 7).sendToTarget();
				break;
			} 
			
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 1, 0).sendToTarget();
			break;
			
		case 1:
			if (!down_user_stock()) {
				mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 0, m_idx + 7).sendToTarget();
				break;
			}
			
			// Packet layout: "CONT", a 2-byte little-endian length counting the 6-byte header,
			// then the strings back to back. Index packets use the same header followed by each
			// string's byte length in 2 little-endian bytes. Example: "12" and "-3" give a data
			// packet of length 10 (bytes 4 and 5 set to 10 and 0) and index entries 2,0,2,0.
			byte[] packet = new byte[4096];
			byte[] indexPacket = new byte[4096];
			int dataPos = 0;
			int indexDataPos = 0;
			int i = 0;
			byte[] loc_bytes = null;
			
			packet[dataPos++] = 'C';
			packet[dataPos++] = 'O';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'T';
			// Bytes 4 and 5 are reserved for the length, which is written only when the packet is
			// stored.
			dataPos += 2;
			
			indexPacket[indexDataPos++] = 'C';
			indexPacket[indexDataPos++] = 'O';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'T';
			indexDataPos += 2;
			
			for (int j = 0; j < stockNames.size(); j ++) {
				if (!mRun) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 22).sendToTarget();
					return;
				}
				String loc = stockNames.get(j);
				
				try {
					// m_idx above 5 selects EUC-KR, otherwise UTF-8.
					if (m_idx > 5) {
						loc_bytes = loc.getBytes("euc-kr");
					} else {
						loc_bytes = loc.getBytes("UTF8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 23).sendToTarget();
					return;
				}
				
				// When the next string would pass 4096 bytes, the current packet gets its length
				// stamped and is stored, and the string starts a fresh packet. A string is never
				// split across packets.
				if ((dataPos + loc_bytes.length) > 4096) {
					packet[4] = (byte) (dataPos & 0x000000ff); 
					packet[5] = (byte) ((dataPos >> 8) & 0x000000ff); 
					namePackets.addElement(packet);
					
					packet = new byte[4096];
					dataPos = 0;
					packet[dataPos++] = 'C';
					packet[dataPos++] = 'O';
					packet[dataPos++] = 'N';
					packet[dataPos++] = 'T';
					dataPos += 2;
				}
				
				i = 0;
				while (i < loc_bytes.length) {
					packet[dataPos++] = loc_bytes[i++];
				}
						
				// Each index entry takes 2 bytes, so an index packet is flushed once the next 2
				// would not fit.
				if ((indexDataPos + 2) > 4096) {
					indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
					indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff); 
					nameIndexPackets.addElement(indexPacket);
					
					indexPacket = new byte[4096];
					indexDataPos = 0;
					indexPacket[indexDataPos++] = 'C';
					indexPacket[indexDataPos++] = 'O';
					indexPacket[indexDataPos++] = 'N';
					indexPacket[indexDataPos++] = 'T';
					indexDataPos += 2;
				}
				
				indexPacket[indexDataPos++] = (byte) (loc_bytes.length & 0x000000ff); 
				indexPacket[indexDataPos++] = (byte) ((loc_bytes.length >> 8) & 0x000000ff); 
			}
			
			// A last packet holding only its 6-byte header is not stored, so an empty list yields
			// only the END- marker.
			if (dataPos > 6) {
				packet[4] = (byte) (dataPos & 0x000000ff); 
				packet[5] = (byte) ((dataPos >> 8) & 0x000000ff);
				namePackets.addElement(packet);
			}
			
			if (indexDataPos > 6) {
				indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
				indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff);
				nameIndexPackets.addElement(indexPacket);
			}
			
			packet = new byte[4096];
			indexPacket = new byte[4096];
			dataPos = 0;
			indexDataPos = 0;
			
			// The END- marker packet has no length field, and the rest of its 4096 bytes stay
			// zero. Adding it to both vectors marks the end of each sequence.
			packet[dataPos++] = 'E';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'D';
			packet[dataPos++] = '-';

			indexPacket[indexDataPos++] = 'E';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'D';
			indexPacket[indexDataPos++] = '-';

			namePackets.addElement(packet);
			nameIndexPackets.addElement(indexPacket);
			
			// Packs priceFlucs the same way into priceFlucPackets and priceFlucIndexPackets.
			// Cancel and encoding failures use codes 24 and 25, and no RUNZ_LINK_STOCK_FINISH is
			// sent on those paths.
			packet = new byte[4096];
			indexPacket = new byte[4096];
			dataPos = 0;
			indexDataPos = 0;
			
			packet[dataPos++] = 'C';
			packet[dataPos++] = 'O';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'T';
			dataPos += 2;
			
			indexPacket[indexDataPos++] = 'C';
			indexPacket[indexDataPos++] = 'O';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'T';
			indexDataPos += 2;
			
			for (int j = 0; j < priceFlucs.size(); j ++) {
				if (!mRun) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 24).sendToTarget();
					return;
				}
				String loc = priceFlucs.get(j);
				try {
					if (m_idx > 5) {
						loc_bytes = loc.getBytes("euc-kr");
					} else {
						loc_bytes = loc.getBytes("UTF8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 25).sendToTarget();
					return;
				}
				
				if ((dataPos + loc_bytes.length) > 4096) {
					packet[4] = (byte) (dataPos & 0x000000ff); 
					packet[5] = (byte) ((dataPos >> 8) & 0x000000ff);
					priceFlucPackets.addElement(packet);
					
					packet = new byte[4096];
					dataPos = 0;
					packet[dataPos++] = 'C';
					packet[dataPos++] = 'O';
					packet[dataPos++] = 'N';
					packet[dataPos++] = 'T';
					dataPos += 2;
				}

				i = 0;
				while (i < loc_bytes.length) {
					packet[dataPos++] = loc_bytes[i++];
				}
						
				if ((indexDataPos + 2) > 4096) {
					indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
					indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff); 
					priceFlucIndexPackets.addElement(indexPacket);
					
					indexPacket = new byte[4096];
					indexDataPos = 0;
					indexPacket[indexDataPos++] = 'C';
					indexPacket[indexDataPos++] = 'O';
					indexPacket[indexDataPos++] = 'N';
					indexPacket[indexDataPos++] = 'T';
					indexDataPos += 2;
				}
				
				indexPacket[indexDataPos++] = (byte) (loc_bytes.length & 0x000000ff); 
				indexPacket[indexDataPos++] = (byte) ((loc_bytes.length >> 8) & 0x000000ff); 
			}
			
			if (dataPos > 6) {
				packet[4] = (byte) (dataPos & 0x000000ff); 
				packet[5] = (byte) ((dataPos >> 8) & 0x000000ff);
				priceFlucPackets.addElement(packet);
			}
			
			if (indexDataPos > 6) {
				indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
				indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff);
				priceFlucIndexPackets.addElement(indexPacket);
			}
			
			packet = new byte[4096];
			indexPacket = new byte[4096];
			dataPos = 0;
			indexDataPos = 0;
			
			packet[dataPos++] = 'E';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'D';
			packet[dataPos++] = '-';

			indexPacket[indexDataPos++] = 'E';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'D';
			indexPacket[indexDataPos++] = '-';

			priceFlucPackets.addElement(packet);
			priceFlucIndexPackets.addElement(indexPacket);
			
			// Packs rateFlucs the same way into ratePackets and rateIndexPackets, with codes 26
			// and 27 for cancel and encoding failure.
			packet = new byte[4096];
			indexPacket = new byte[4096];
			dataPos = 0;
			indexDataPos = 0;
			
			packet[dataPos++] = 'C';
			packet[dataPos++] = 'O';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'T';
			dataPos += 2;
			
			indexPacket[indexDataPos++] = 'C';
			indexPacket[indexDataPos++] = 'O';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'T';
			indexDataPos += 2;
			
			for (int j = 0; j < rateFlucs.size(); j ++) {
				if (!mRun) {
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 26).sendToTarget();
					return;
				}
				String loc = rateFlucs.get(j);
				
				try {
					if (m_idx > 5) {
						loc_bytes = loc.getBytes("euc-kr");
					} else {
						loc_bytes = loc.getBytes("UTF8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mHandler.obtainMessage(RunzLink.RUNZ_LINK_WEATHER_FINISH, 0, 27).sendToTarget();
					return;
				}
				
				if ((dataPos + loc_bytes.length) > 4096) {
					packet[4] = (byte) (dataPos & 0x000000ff); 
					packet[5] = (byte) ((dataPos >> 8) & 0x000000ff);
					ratePackets.addElement(packet);
					
					packet = new byte[4096];
					dataPos = 0;
					packet[dataPos++] = 'C';
					packet[dataPos++] = 'O';
					packet[dataPos++] = 'N';
					packet[dataPos++] = 'T';
					dataPos += 2;
				}

				i = 0;
				while (i < loc_bytes.length) {
					packet[dataPos++] = loc_bytes[i++];
				}
						
				if ((indexDataPos + 2) > 4096) {
					indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
					indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff); 
					rateIndexPackets.addElement(indexPacket);
					
					indexPacket = new byte[4096];
					indexDataPos = 0;
					indexPacket[indexDataPos++] = 'C';
					indexPacket[indexDataPos++] = 'O';
					indexPacket[indexDataPos++] = 'N';
					indexPacket[indexDataPos++] = 'T';
					indexDataPos += 2;
				}
				
				indexPacket[indexDataPos++] = (byte) (loc_bytes.length & 0x000000ff); 
				indexPacket[indexDataPos++] = (byte) ((loc_bytes.length >> 8) & 0x000000ff); 
			}
			
			if (dataPos > 6) {
				packet[4] = (byte) (dataPos & 0x000000ff); 
				packet[5] = (byte) ((dataPos >> 8) & 0x000000ff);
				ratePackets.addElement(packet);
			}
			
			if (indexDataPos > 6) {
				indexPacket[4] = (byte) (indexDataPos & 0x000000ff); 
				indexPacket[5] = (byte) ((indexDataPos >> 8) & 0x000000ff);
				rateIndexPackets.addElement(indexPacket);
			}
			
			packet = new byte[4096];
			indexPacket = new byte[4096];
			dataPos = 0;
			indexDataPos = 0;
			
			packet[dataPos++] = 'E';
			packet[dataPos++] = 'N';
			packet[dataPos++] = 'D';
			packet[dataPos++] = '-';

			indexPacket[indexDataPos++] = 'E';
			indexPacket[indexDataPos++] = 'N';
			indexPacket[indexDataPos++] = 'D';
			indexPacket[indexDataPos++] = '-';

			ratePackets.addElement(packet);
			rateIndexPackets.addElement(indexPacket);
			
			// Success is sent only after all six vectors hold their packets and END- markers.
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 1, 0).sendToTarget();
			break;
			
		// Any m_idx other than 0 or 1 is reported as a failure with code m_idx + 7.
		default:
			mHandler.obtainMessage(RunzLink.RUNZ_LINK_STOCK_FINISH, 0, m_idx + 7).sendToTarget();
			break;
		}
	}
	
	/**
	 * Only clears the flag. The thread stops at its next check, so a read already blocked inside
	 * down_file finishes or fails before the copy loop sees it.
	 */
	public void cancel() {
		mRun = false;
	}
}
