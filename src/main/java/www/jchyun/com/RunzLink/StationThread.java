/*
 * Downloads the XML station list of one genre into the app cache, pulls out the name, url and
 * speed of each station into three lists, then packs each list into 4096-byte pages for the
 * caller. The caller passes its StationInfo containers and a Handler to the constructor, starts
 * the thread, and reads the lists and page vectors after a RUNZ_LINK_STATION_FINISH message. run()
 * calls download_url, then reads the file line by line through is_tag_start and
 * parse_station_info, then makes three identical packing passes for url, name and bps. Each pass
 * fills one vector of data pages, holding the entries' UTF-8 bytes back to back, and one vector of
 * index pages, holding each entry's byte length, and ends both with an END- page. cancel() only
 * clears a flag that run() and download_url poll between steps.
 */
package www.jchyun.com.RunzLink;

import android.content.Context;
import android.os.Handler;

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
 * One instance does one fetch for one genre; start() runs run() once on this thread.
 */
public class StationThread extends Thread {

    /**
     * The genre name is appended directly to this prefix, with no separator or encoding added.
     */
    private static final String base_url = "http://www.stations.example/xml/internetradio/";

    /**
     * All these fields are static and shared by every instance, so each constructor call rebinds
     * them for any instance still running. The lists and vectors are the caller's own StationInfo
     * containers, filled in place.
     */
    private static List<String>         listGenre = null;
    private static List<String>       listStationUrl = null;
    private static List<String>      listStationName = null;
    private static List<String>       listStationBps = null;
    /**
     * Receives one START message and then at most one FINISH message per run, all sent from this
     * background thread.
     */
    private static Handler mHandler = null;

    /**
     * Each vector receives whole 4096-byte pages: the PlaylistPages vectors hold entry bytes, and
     * the IndexPages vectors hold 2-byte entry lengths.
     */
    private static Vector<byte[]>      urlPlaylistPages  = null;
    private static Vector<byte[]>     namePlaylistPages  = null;
    private static Vector<byte[]>      bpsPlaylistPages  = null;
    private static Vector<byte[]>      urlIndexPages     = null;
    private static Vector<byte[]>     nameIndexPages     = null;
    private static Vector<byte[]>      bpsIndexPages     = null;

    /**
     * Per instance and volatile, so a cancel() from another thread is seen by the polling checks
     * in run() and download_url without locking.
     */
    private volatile boolean mRun = true;
    /**
     * Used only for getCacheDir() in run().
     */
    private static Context ctx = null;
    /**
     * Index into listGenre of the genre to fetch; run() passes it to listGenre.get, so it must be
     * in range.
     */
    private static int genre_idx = 0;

    /**
     * Only stores references; nothing is fetched until start(), and the containers in sinfo are
     * emptied by run(), not here.
     */
    public StationThread(Context context, RunzLink.StationInfo sinfo, Handler h, int idx) {
        super("StationThread");

        ctx              = context;
        listGenre        = sinfo.listGenre;
        listStationUrl   = sinfo.listStationUrl;
        listStationName  = sinfo.listStationName;
        listStationBps   = sinfo.listStationBps;
        urlPlaylistPages = sinfo.v1;
        namePlaylistPages= sinfo.v2;
        bpsPlaylistPages = sinfo.v3;
        urlIndexPages    = sinfo.i1;
        nameIndexPages   = sinfo.i2;
        bpsIndexPages    = sinfo.i3;
        mHandler  = h;
        genre_idx = idx;
    }

    /** Receive XML Parsing **/
    private boolean is_tag_start(String url) {
        // Leading whitespace is trimmed, so indented XML lines still match; only the start of the
        // line is checked, so a station element must begin its own line to be found.
        String tr = url.trim();

        if( tr.length() > 0 ) {
            if (tr.startsWith("<station Seq=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends exactly one value to each of listStationName, listStationUrl and listStationBps per
     * call, so the three lists stay the same length and index i names the same station in all of
     * them. Each value runs from just after the attribute's opening quote up to the next double
     * quote, or to the end of the line if none follows.
     */
    private void parse_station_info(String tr) {
        String tmp;
        int cur_pos = 0, start_pos, end_pos;

        tr = tr.trim();

        // The offset skips name= plus the opening quote. For a line such as <station Seq="1"
        // name="Jazz" url="u" speed="128"/>, the scan starts at J and stops at the next quote,
        // giving Jazz.
        start_pos = tr.indexOf("name=") + 6; cur_pos = start_pos;
        while(cur_pos < tr.length()) {
            if(tr.charAt(cur_pos) == '"') {
                break;
            }
            cur_pos++;
        }
        end_pos = cur_pos;
        tmp = tr.substring(start_pos, end_pos);
        listStationName.add(tmp);

        // Same scan for url, skipping url= and its quote (5 characters); the text is stored as it
        // appears, with no XML entity decoding.
        start_pos = tr.indexOf("url=") + 5; cur_pos = start_pos;
        while(cur_pos < tr.length()) {
            if(tr.charAt(cur_pos) == '"') {
                break;
            }
            cur_pos++;
        }
        end_pos = cur_pos;
        tmp = tr.substring(start_pos, end_pos);
        listStationUrl.add(tmp);

        // speed=" is 7 characters; the value is kept as text, so the bps pages carry the string,
        // not a number.
        start_pos = tr.indexOf("speed=") + 7; cur_pos = start_pos;
        while(cur_pos < tr.length()) {
            if(tr.charAt(cur_pos) == '"') {
                break;
            }
            cur_pos++;
        }
        end_pos = cur_pos;
        tmp = tr.substring(start_pos, end_pos);
        listStationBps.add(tmp);
    }

    // an entry has to fit in one page after the 6-byte page header
    private static byte[] fit_page(byte[] b) {
        // 4090 is the most an entry may take so that, with the 6-byte header, it fills one
        // 4096-byte page exactly; this lets the packing loops always place an entry on a fresh
        // page.
        int max = 4096 - 6;
        if (b.length <= max) return b;
        // When cutting, back up past UTF-8 continuation bytes (10xxxxxx) so the cut never splits a
        // character; the character that began before the cut is dropped whole. For example, if
        // b[4090] and b[4089] are continuation bytes and b[4088] is a lead byte, len ends at 4088.
        int len = max;
        while (len > 0 && (b[len] & 0xC0) == 0x80) len--;
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, 0, len);
        return out;
    }

    /**
     * Copies the whole response of url into file through a 16 KB buffer and returns true only when
     * the stream ends; it returns false on a malformed URL, an I/O error or a cancel seen
     * mid-copy.
     */
    private boolean download_url(File file, String url, String filename) {
        InputStream is = null;
        int  n = 0;
        byte buff[] = new byte[16384];

        try
        {
            URL url_handle = new URL(url);
            URLConnection con = url_handle.openConnection();
            con.connect();
            is = con.getInputStream();

            if (is != null)
            {
                // FileOutputStream truncates earlier content, so the file holds only this
                // download.
                FileOutputStream fos = new FileOutputStream(file);

                // Both streams are closed however the copy ends.
                try {
                    while(true)
                    {
                        // The loop ends when read reports no bytes, -1 at end of stream; the flag
                        // is checked after each read, so a cancel stops the copy within one buffer
                        // and leaves a partial file.
                        n = is.read(buff);
                        if(n <= 0) break;

                        // A cancel here returns false, which run() reports with step code 3, the
                        // same code as a failed download.
                        if(mRun == false) {
                            return false;
                        }

                        fos.write(buff, 0, n);
                    }
                } finally {
                    is.close ();
                    fos.close();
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

    @Override
    public void run() {
        int i, j;
        String url;
        String tr;
        String tmp;

        // Background priority lets the download and packing yield the CPU to the app's foreground
        // threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // RUNZ_LINK_STATION_START marks the start. Each later exit sends RUNZ_LINK_STATION_FINISH:
        // arg1 is 1 only on full success, and arg2 tells which step it stopped at.
        mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_START, 0, 0).sendToTarget();

        url = base_url + listGenre.get(genre_idx);
        // All outputs are cleared before the download, so a cancel or failure leaves them empty or
        // partly filled. The handler has to check arg1 of RUNZ_LINK_STATION_FINISH before it uses
        // them.
        listStationUrl.clear();
        listStationName.clear();
        listStationBps.clear();

        urlPlaylistPages.clear();
        namePlaylistPages.clear();
        bpsPlaylistPages.clear();

        urlIndexPages.clear();
        nameIndexPages.clear();
        bpsIndexPages.clear();

        // A fixed name in the cache directory, so every run reuses and overwrites the same file.
        File download_file = new File(ctx.getCacheDir(), "current_page");

        // RUNZ_LINK_STATION_FINISH reports completion; arg2 tells at which step it stopped
        if(download_url(download_file, url, "current_page") == false) {
            mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 3).sendToTarget();
            return;
        }

        // Each mRun check in run() reports its own arg2 (4, 6, 7, 10, 11, 13, 15), so the handler
        // can tell where a cancel landed; failures use 3, 5, 9, 12, 14 and 16.
        if(mRun == false) {
            mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 4).sendToTarget();
            return;
        }

        BufferedReader reader = null;

        try
        {
            // FileReader decodes with the platform default charset; any encoding named inside the
            // XML is not read.
            reader = new BufferedReader(new FileReader(download_file), 1024);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 5).sendToTarget();
            return;
        }

        if(mRun == false) {
            mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 6).sendToTarget();
            return;
        }

        while(true)
        {
            // Checked once per line, so a cancel during parsing stops before the next line is
            // read.
            if(mRun == false) {
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 7).sendToTarget();
                return;
            }

            try
            {
                // readLine strips the line terminator; null means end of file, after which the
                // reader is closed and parsing ends.
                tr = reader.readLine();
                if (tr == null) {
                    reader.close();
                    break;
                }
                // Lines that are not a station element, such as the XML header or closing tags,
                // are skipped, and at most one station is taken from each line.
                if(is_tag_start(tr)) parse_station_info(tr);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 9).sendToTarget();
                return;
            }
        }

        if(mRun == false) {
            mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 10).sendToTarget();
            return;
        }

        // Page layout for all six vectors: bytes 0-3 hold CONT, bytes 4-5 hold the number of used
        // bytes in the page (header included), low byte first, and the payload starts at offset 6.
        // Each pass keeps one data page and one index page open and fills them in step.
        byte [] playListData = new byte[4096];
        int playListData_idx = 0;
        byte [] pIndexData = new byte[4096];
        int pIndexData_idx = 0;

        // header
        playListData[playListData_idx++] = 'C';
        playListData[playListData_idx++] = 'O';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'T';
        // Skip the two length bytes; they are written only when the page is closed and its fill is
        // known.
        playListData_idx += 2;

        pIndexData[pIndexData_idx++] = 'C';
        pIndexData[pIndexData_idx++] = 'O';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'T';
        pIndexData_idx += 2;

        // stations
        byte[] buff = null;
        // Data bytes and index lengths are added in station order, so the n-th length in the index
        // pages is the size of the n-th entry in the data pages.
        for(i = 0; i < listStationUrl.size(); i++){
            if(mRun == false) {
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 11).sendToTarget();
                return;
            }

            tmp = listStationUrl.get(i);
            try {
                // An entry longer than 4090 bytes is cut by fit_page, and the index records the
                // cut length.
                buff = fit_page(tmp.getBytes("UTF8"));
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 12).sendToTarget();
                return;
            }
            // playList
            if((buff.length + playListData_idx) > 4096) {
                // Close the page when the entry would pass 4096 bytes. For example, with 4000
                // bytes used and a 200-byte entry, 4200 > 4096, so the page is stored with bytes
                // 4-5 = 0xA0, 0x0F (4000) and the entry starts a fresh page at offset 6. Entries
                // are never split across pages.
                playListData[4] = (byte)(playListData_idx & 0x00ff);
                playListData[5] = (byte)((playListData_idx >> 8) & 0x00ff);
                // The page is handed over as the whole 4096-byte array; bytes past the fill count
                // stay zero from allocation.
                urlPlaylistPages.addElement(playListData);

                playListData = new byte[4096];
                playListData_idx = 0;
                playListData[playListData_idx++] = 'C';
                playListData[playListData_idx++] = 'O';
                playListData[playListData_idx++] = 'N';
                playListData[playListData_idx++] = 'T';
                playListData_idx += 2;
            }
            for(j = 0; j < buff.length; j++){
                playListData[playListData_idx++] = buff[j];
            }
            // index
            if((pIndexData_idx + 2) > 4096) {
                // Each length takes 2 bytes, so an index page holds (4096 - 6) / 2 = 2045 lengths
                // and is closed at a fill of 4096.
                pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
                pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
                urlIndexPages.addElement(pIndexData);

                pIndexData = new byte[4096];
                pIndexData_idx = 0;
                pIndexData[pIndexData_idx++] = 'C';
                pIndexData[pIndexData_idx++] = 'O';
                pIndexData[pIndexData_idx++] = 'N';
                pIndexData[pIndexData_idx++] = 'T';
                pIndexData_idx += 2;
            }
            // Low byte first; fit_page keeps the length at most 4090, so 2 bytes are enough.
            pIndexData[pIndexData_idx++] = (byte)(buff.length&0x00ff);
            pIndexData[pIndexData_idx++] = (byte)((buff.length>>8)&0x00ff);
        }

        // the last block
        if(playListData_idx > 6) {
            // Reached only when the page holds more than its header, so an empty station list adds
            // no CONT page and the vector ends up holding only the END- page.
            playListData[4] = (byte)(playListData_idx&0x00ff);
            playListData[5] = (byte)((playListData_idx>>8)&0x00ff);
            urlPlaylistPages.addElement(playListData);
        }
        if(pIndexData_idx > 6) {
            pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
            pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
            urlIndexPages.addElement(pIndexData);
        }

        // eof
        playListData = new byte[4096];
        // The terminator is a full 4096-byte array starting with END-; its bytes 4-5 stay zero
        // because no fill count is written for it.
        playListData_idx = 0;
        playListData[playListData_idx++] = 'E';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'D';
        playListData[playListData_idx++] = '-';

        pIndexData = new byte[4096];
        pIndexData_idx = 0;
        pIndexData[pIndexData_idx++] = 'E';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'D';
        pIndexData[pIndexData_idx++] = '-';
        // The END- pages come after all CONT pages, so each vector ends with exactly one
        // terminator.
        urlPlaylistPages.addElement(playListData);
        urlIndexPages.addElement(pIndexData);

        /////////////////////////////////////////////////////////////////////////////////////
        // NAME
        /////////////////////////////////////////////////////////////////////////////////////
        playListData = new byte[4096];
        // Name pass: same layout and paging as the url pass, writing to namePlaylistPages and
        // nameIndexPages.
        playListData_idx = 0;
        pIndexData = new byte[4096];
        pIndexData_idx = 0;

        // header
        playListData[playListData_idx++] = 'C';
        playListData[playListData_idx++] = 'O';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'T';
        playListData_idx += 2;

        pIndexData[pIndexData_idx++] = 'C';
        pIndexData[pIndexData_idx++] = 'O';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'T';
        pIndexData_idx += 2;

        // stations
        for(i = 0; i < listStationName.size(); i++){
            // A cancel here leaves the url vectors complete, the name vectors partly filled and
            // the bps vectors empty.
            if(mRun == false) {
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 13).sendToTarget();
                return;
            }

            tmp = listStationName.get(i);
            try {
                // Lengths here are UTF-8 byte counts, so a name with non-ASCII characters takes
                // more bytes than characters.
                buff = fit_page(tmp.getBytes("UTF8"));
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 14).sendToTarget();
                return;
            }
            // playList
            if((buff.length + playListData_idx) > 4096) {
                playListData[4] = (byte)(playListData_idx&0x00ff);
                playListData[5] = (byte)((playListData_idx>>8)&0x00ff);
                namePlaylistPages.addElement(playListData);

                playListData = new byte[4096];
                playListData_idx = 0;
                playListData[playListData_idx++] = 'C';
                playListData[playListData_idx++] = 'O';
                playListData[playListData_idx++] = 'N';
                playListData[playListData_idx++] = 'T';
                playListData_idx += 2;
            }
            for(j = 0; j < buff.length; j++){
                playListData[playListData_idx++] = buff[j];
            }
            // index
            if((pIndexData_idx + 2) > 4096) {
                pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
                pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
                nameIndexPages.addElement(pIndexData);

                pIndexData = new byte[4096];
                pIndexData_idx = 0;
                pIndexData[pIndexData_idx++] = 'C';
                pIndexData[pIndexData_idx++] = 'O';
                pIndexData[pIndexData_idx++] = 'N';
                pIndexData[pIndexData_idx++] = 'T';
                pIndexData_idx += 2;
            }
            pIndexData[pIndexData_idx++] = (byte)(buff.length&0x00ff);
            pIndexData[pIndexData_idx++] = (byte)((buff.length>>8)&0x00ff);
        }
        // the last block
        if(playListData_idx > 6) {
            playListData[4] = (byte)(playListData_idx&0x00ff);
            playListData[5] = (byte)((playListData_idx>>8)&0x00ff);
            namePlaylistPages.addElement(playListData);
        }
        if(pIndexData_idx > 6) {
            pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
            pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
            nameIndexPages.addElement(pIndexData);
        }

        // eof
        playListData = new byte[4096];
        playListData_idx = 0;
        playListData[playListData_idx++] = 'E';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'D';
        playListData[playListData_idx++] = '-';

        pIndexData = new byte[4096];
        pIndexData_idx = 0;
        pIndexData[pIndexData_idx++] = 'E';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'D';
        pIndexData[pIndexData_idx++] = '-';
        namePlaylistPages.addElement(playListData);
        nameIndexPages.addElement(pIndexData);

        /////////////////////////////////////////////////////////////////////////////////////
        // BPS
        /////////////////////////////////////////////////////////////////////////////////////
        playListData = new byte[4096];
        // Bps pass: same again for the speed strings, filling bpsPlaylistPages and bpsIndexPages.
        playListData_idx = 0;
        pIndexData = new byte[4096];
        pIndexData_idx = 0;

        // header
        playListData[playListData_idx++] = 'C';
        playListData[playListData_idx++] = 'O';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'T';
        playListData_idx += 2;

        pIndexData[pIndexData_idx++] = 'C';
        pIndexData[pIndexData_idx++] = 'O';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'T';
        pIndexData_idx += 2;

        // stations
        for(i = 0; i < listStationBps.size(); i++){
            if(mRun == false) {
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 15).sendToTarget();
                return;
            }

            tmp = listStationBps.get(i);
            try {
                buff = fit_page(tmp.getBytes("UTF8"));
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
                mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 0, 16).sendToTarget();
                return;
            }
            // playList
            if((buff.length + playListData_idx) > 4096) {
                playListData[4] = (byte)(playListData_idx&0x00ff);
                playListData[5] = (byte)((playListData_idx>>8)&0x00ff);
                bpsPlaylistPages.addElement(playListData);

                playListData = new byte[4096];
                playListData_idx = 0;
                playListData[playListData_idx++] = 'C';
                playListData[playListData_idx++] = 'O';
                playListData[playListData_idx++] = 'N';
                playListData[playListData_idx++] = 'T';
                playListData_idx += 2;
            }
            for(j = 0; j < buff.length; j++){
                playListData[playListData_idx++] = buff[j];
            }
            // index
            if((pIndexData_idx + 2) > 4096) {
                pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
                pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
                bpsIndexPages.addElement(pIndexData);

                pIndexData = new byte[4096];
                pIndexData_idx = 0;
                pIndexData[pIndexData_idx++] = 'C';
                pIndexData[pIndexData_idx++] = 'O';
                pIndexData[pIndexData_idx++] = 'N';
                pIndexData[pIndexData_idx++] = 'T';
                pIndexData_idx += 2;
            }
            pIndexData[pIndexData_idx++] = (byte)(buff.length&0x00ff);
            pIndexData[pIndexData_idx++] = (byte)((buff.length>>8)&0x00ff);
        }
        // the last block
        if(playListData_idx > 6) {
            playListData[4] = (byte)(playListData_idx&0x00ff);
            playListData[5] = (byte)((playListData_idx>>8)&0x00ff);
            bpsPlaylistPages.addElement(playListData);
        }
        if(pIndexData_idx > 6) {
            pIndexData[4] = (byte)(pIndexData_idx&0x00ff);
            pIndexData[5] = (byte)((pIndexData_idx>>8)&0x00ff);
            bpsIndexPages.addElement(pIndexData);
        }

        // eof
        playListData = new byte[4096];
        playListData_idx = 0;
        playListData[playListData_idx++] = 'E';
        playListData[playListData_idx++] = 'N';
        playListData[playListData_idx++] = 'D';
        playListData[playListData_idx++] = '-';

        pIndexData = new byte[4096];
        pIndexData_idx = 0;
        pIndexData[pIndexData_idx++] = 'E';
        pIndexData[pIndexData_idx++] = 'N';
        pIndexData[pIndexData_idx++] = 'D';
        pIndexData[pIndexData_idx++] = '-';
        bpsPlaylistPages.addElement(playListData);
        bpsIndexPages.addElement(pIndexData);

        // Sent only after all six vectors end with their END- page; this is the only message that
        // carries arg1 = 1.
        mHandler.obtainMessage(RunzLink.RUNZ_LINK_STATION_FINISH, 1, 0).sendToTarget();

        return;
    }

    /**
     * Only clears the flag; it does not interrupt a blocking connect or read, so the thread stops
     * at its next mRun check, and a cancel seen there sends RUNZ_LINK_STATION_FINISH with arg1 =
     * 0.
     */
    public void cancel() {
        mRun = false;
    }
}
