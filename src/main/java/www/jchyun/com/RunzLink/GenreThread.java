/*
 * Downloads a station-area index XML into the app cache, pulls each stationArea line's name and
 * FilePatch values into two parallel lists, and packs both lists into 4096-byte packets. Every
 * packet starts with CONT and a two-byte little-endian count of bytes used. Playlist packets carry
 * the entries' UTF-8 bytes back to back, index packets carry one two-byte length per entry, and
 * each vector ends with one END- packet. The lists and vectors belong to the RunzLink.StationInfo
 * passed in and are refilled in place, so the caller reads them there once RUNZ_LINK_GENRE_FINISH
 * arrives with arg1 1.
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
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GenreThread extends Thread {
    /**
     * Joined with index_url to form the index address; the FilePatch values read from that file
     * are stored as given, not joined with this base.
     */
    private final static String base_url="http://www.radio-host.example/xml/internetradio/";
    private final static String index_url="InternetRadio_Index.xml";

    /**
     * Static, so constructing another GenreThread rebinds these for every instance, including one
     * that is already running.
     */
    private static List<String> listGenre = null;
    private static List<String> listGenreName = null;
    private static Handler mHandler = null;
    private static Context ctx = null;

    private static Vector<byte []> playlistPagesGenres = null;
    private static Vector<byte []> playlistPagesGenreNames = null;
    private static Vector<byte []> playlistPagesSpare = null;

    private static Vector<byte []> indexPagesGenres = null;
    private static Vector<byte []> indexPagesGenreNames = null;
    private static Vector<byte []> indexPagesSpare = null;

    /**
     * volatile so that a cancel() from another thread is seen by the copy loop in download_url,
     * the only place it is read.
     */
    private volatile boolean mRun = true;

    public GenreThread(Context context, RunzLink.StationInfo sinfo, Handler handler)
    {
        super( "GenreThread" );

        ctx = context;

        listGenre = sinfo.listGenre;
        listGenreName = sinfo.listGenreName;

        playlistPagesGenres = sinfo.v1;
        playlistPagesGenreNames = sinfo.v2;
        playlistPagesSpare = sinfo.v3;
        indexPagesGenres = sinfo.i1;
        indexPagesGenreNames = sinfo.i2;
        indexPagesSpare = sinfo.i3;

        mHandler = handler;
    }

    /**
     * Trims first so indented lines still match; returns true only when the line starts with
     * <stationArea Seq=, so blank lines and any other tag are skipped.
     */
    private boolean is_list_tag( String line )
    {
        // <stationArea Seq="1" name="가요" FilePatch="InternetRadio_Area_1.xml"/>

        line = line.trim();

        if( line.length() <= 0 ) {
            return false;
        }
        if( line.startsWith( "<stationArea Seq=" ) == true ) {
            return true;
        }

        return false;
    }

    /**
     * Streams url into file in 16 KB chunks and returns true only when the stream reached its end;
     * a cancel, a malformed URL, any I/O error or a null input stream gives false.
     */
    private boolean download_url( File file, String url, String filename )
    {
        boolean retval = false;

        try {
            URL urlObj = new URL( url);
            URLConnection cn = urlObj.openConnection();
            InputStream in_stream = null;

            cn.connect();

            in_stream = cn.getInputStream();

            if( in_stream != null )
            {
                FileOutputStream out = new FileOutputStream( file );
                byte [] bytes = new byte[16 * 1024];
                int size = 0;

                // Both streams are closed however the copy ends.
                try {
                    while( true )
                    {
                        size = in_stream.read(bytes);
                        if( size <= 0 ) {
                            break;
                        }
                        else {
                            // Checked after a successful read, so on cancel the chunk just read is
                            // never written and the partial file stays on disk.
                            if( mRun == false ) {
                                return false;
                            }
                        }

                        out.write( bytes, 0, size );
                    }
                } finally {
                    in_stream.close();
                    out.close();
                }

                retval = true;
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retval;
    }

    public void run()
    {
        BufferedReader reader;

        // Background priority keeps the download and packing from competing with foreground
        // threads.
        Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND);

        // RUNZ_LINK_GENRE_START reports the start; RUNZ_LINK_GENRE_FINISH carries arg1 1 on success,
        // or arg1 0 with arg2 1 when the file can't be opened and arg2 2 when the download fails.
        mHandler.obtainMessage( RunzLink.RUNZ_LINK_GENRE_START, 0, 0).sendToTarget();

        // For the first, try to download root page in advance...
        String url;
        url = base_url+index_url;
        File download_file = new File( ctx.getCacheDir(), "root_page" );
        // Parsing, packing and the success message happen only when the download fully succeeds;
        // once it returns true, cancel() no longer has any effect, because mRun is not checked
        // again.
        if( this.download_url( download_file ,url, "root_page") == true )
        {
            try {
                reader = new BufferedReader(new FileReader(download_file), 1024);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                mHandler.obtainMessage( RunzLink.RUNZ_LINK_GENRE_FINISH, 0, 1).sendToTarget();
                return;
            }

            // Let's separate genre addresses and genre names.
            listGenre.clear();
            listGenreName.clear();

            while( true )
            {
                try {
                    url = reader.readLine();
                    // End of file closes the reader; a read error is printed and the loop goes on
                    // to the next line.
                    if( url == null ) {
                        reader.close();
                        break;
                    }
                    if( is_list_tag(url) == true ) {
                        String tmp;
                        int start, end;

                        // Name
                        url = url.trim();
                        // Adding 6 skips name=" so start lands on the first character of the
                        // value, and end stops at the closing quote or at line end. For the
                        // example line above this yields 가요, and the same scan after FilePatch="
                        // (11 characters) yields InternetRadio_Area_1.xml.
                        start = url.indexOf( "name=" ) + 6;

                        end = start;
                        while( end < url.length() ) {
                            if( url.charAt( end ) == '"' ) {
                                break;
                            }
                            end++;
                        }

                        tmp = url.substring( start, end);
                        listGenreName.add( tmp );

                        // Genre address
                        start = url.indexOf( "FilePatch=" ) + 11;

                        end = start;
                        while( end < url.length() ) {
                            if( url.charAt( end ) == '"' ) {
                                break;
                            }
                            end++;
                        }

                        tmp = url.substring( start, end);
                        listGenre.add( tmp );
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Let's backup list entries to index and play list format
            playlistPagesGenres.clear();
            playlistPagesGenreNames.clear();
            playlistPagesSpare.clear();

            indexPagesGenres.clear();
            indexPagesGenreNames.clear();
            indexPagesSpare.clear();

            // Packet layout: bytes 0-3 hold the tag, bytes 4-5 hold the used length (header
            // included) low byte first, and the rest is payload, so a cursor of 6 means an empty
            // packet.
            int plCursor=0, ixCursor=0;

            /* Genre list */
            // Drop a new play list packet
            byte [] pPlistData = new byte[4096];
            plCursor = 0;
            pPlistData[plCursor++]='C';
            pPlistData[plCursor++]='O';
            pPlistData[plCursor++]='N';
            pPlistData[plCursor++]='T';
            // Skips the length bytes, which are filled only when the packet is closed.
            plCursor += 2;

            //Drop a new index packet
            byte [] pIndexData = new byte[4096];
            ixCursor = 0;
            pIndexData[ixCursor++]='C';
            pIndexData[ixCursor++]='O';
            pIndexData[ixCursor++]='N';
            pIndexData[ixCursor++]='T';
            ixCursor += 2;

            for( int i = 0; i < listGenre.size(); i++ )
            {
                byte [] strName=null;

                url = listGenre.get(i);

                try {
                    strName = url.getBytes( "UTF8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // An entry never exceeds the payload room of a single packet.
                if( strName.length > 4096 - 6 ) {
                    // 4090 bytes is exactly what fits after the 6-byte header, so the overflow
                    // check below can always place the entry in a fresh packet; the index records
                    // the shortened length, so both vectors agree.
                    strName = Arrays.copyOf( strName, 4096 - 6 );
                }

                // If the packet has no room for more...
                if( plCursor + strName.length > 4096 ) {
                    // Example: a cursor of 4000 and a 100-byte entry give 4100 > 4096, so this
                    // packet closes with length bytes 0xA0 0x0F (4000) and the entry starts a new
                    // packet at offset 6.
                    pPlistData[4] = (byte) (plCursor & 0xff);
                    pPlistData[5] = (byte) ((plCursor >> 8) & 0xff);
                    playlistPagesGenres.addElement( pPlistData );

                    pPlistData = new byte[4096];

                    plCursor = 0;
                    pPlistData[plCursor++]='C';
                    pPlistData[plCursor++]='O';
                    pPlistData[plCursor++]='N';
                    pPlistData[plCursor++]='T';
                    plCursor += 2;
                }

                // Entries are written back to back with no separator, so the index lengths are
                // what split them apart.
                for( int j = 0; j < strName.length; j++ ) {
                    pPlistData[plCursor++]=strName[j];
                }

                // If the packet has no room for more...
                if( ixCursor + 2 > 4096 ) {
                    pIndexData[4] = (byte) (ixCursor & 0xff);
                    pIndexData[5] = (byte) ((ixCursor >> 8) & 0xff);
                    indexPagesGenres.addElement( pIndexData );

                    pIndexData = new byte[4096];

                    ixCursor = 0;
                    pIndexData[ixCursor++]='C';
                    pIndexData[ixCursor++]='O';
                    pIndexData[ixCursor++]='N';
                    pIndexData[ixCursor++]='T';
                    ixCursor += 2;
                }

                // The length counts UTF-8 bytes, not characters: 가요 is 2 characters but 6 bytes,
                // stored as 06 00.
                pIndexData[ixCursor++] =(byte)(strName.length & 0xff);
                pIndexData[ixCursor++] =(byte)((strName.length >> 8) & 0xff);
            }

            // If a packet has space but not full yet, just close it and enqueue it.
            if( plCursor > 6 ) {
                pPlistData[4] = (byte) (plCursor & 0xff);
                pPlistData[5] = (byte) ((plCursor >> 8) & 0xff);
                playlistPagesGenres.addElement( pPlistData );
            }

            // If an index packet has space but not full yet, just close it and enqueue it.
            if( ixCursor > 6 ) {
                // With entries a.xml and bb.xml, the playlist packet closes with length 17 (6+5+6)
                // and the index packet with length 10 and payload 05 00 06 00.
                pIndexData[4] = (byte) (ixCursor & 0xff);
                pIndexData[5] = (byte) ((ixCursor >> 8) & 0xff);
                indexPagesGenres.addElement( pIndexData );
            }

            // Now, close tag.
            pPlistData = new byte[4096];
            pIndexData = new byte[4096];

            plCursor = 0;
            pPlistData[plCursor++]='E';
            pPlistData[plCursor++]='N';
            pPlistData[plCursor++]='D';
            pPlistData[plCursor++]='-';

            ixCursor = 0;
            pIndexData[ixCursor++]='E';
            pIndexData[ixCursor++]='N';
            pIndexData[ixCursor++]='D';
            pIndexData[ixCursor++]='-';

            playlistPagesGenres.addElement( pPlistData );
            indexPagesGenres.addElement( pIndexData );

            /* Genre name list */
            // Drop a new play list packet
            pPlistData = new byte[4096];
            plCursor = 0;
            pPlistData[plCursor++]='C';
            pPlistData[plCursor++]='O';
            pPlistData[plCursor++]='N';
            pPlistData[plCursor++]='T';
            plCursor += 2;

            //Drop a new index packet
            pIndexData = new byte[4096];
            ixCursor = 0;
            pIndexData[ixCursor++]='C';
            pIndexData[ixCursor++]='O';
            pIndexData[ixCursor++]='N';
            pIndexData[ixCursor++]='T';
            ixCursor += 2;

            for( int i = 0; i < listGenreName.size(); i++ )
            {
                byte [] strName=null;

                url = listGenreName.get(i);

                try {
                    strName = url.getBytes( "UTF8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // An entry never exceeds the payload room of a single packet.
                if( strName.length > 4096 - 6 ) {
                    strName = Arrays.copyOf( strName, 4096 - 6 );
                }

                // If the packet has no room for more...
                if( plCursor + strName.length > 4096 ) {
                    pPlistData[4] = (byte) (plCursor & 0xff);
                    pPlistData[5] = (byte) ((plCursor >> 8) & 0xff);
                    playlistPagesGenreNames.addElement( pPlistData );

                    pPlistData = new byte[4096];

                    plCursor = 0;
                    pPlistData[plCursor++]='C';
                    pPlistData[plCursor++]='O';
                    pPlistData[plCursor++]='N';
                    pPlistData[plCursor++]='T';
                    plCursor += 2;
                }

                for( int j = 0; j < strName.length; j++ ) {
                    pPlistData[plCursor++]=strName[j];
                }

                // If the packet has no room for more...
                if( ixCursor + 2 > 4096 ) {
                    pIndexData[4] = (byte) (ixCursor & 0xff);
                    pIndexData[5] = (byte) ((ixCursor >> 8) & 0xff);
                    indexPagesGenreNames.addElement( pIndexData );

                    pIndexData = new byte[4096];

                    ixCursor = 0;
                    pIndexData[ixCursor++]='C';
                    pIndexData[ixCursor++]='O';
                    pIndexData[ixCursor++]='N';
                    pIndexData[ixCursor++]='T';
                    ixCursor += 2;
                }

                pIndexData[ixCursor++] =(byte)(strName.length & 0xff);
                pIndexData[ixCursor++] =(byte)((strName.length >> 8) & 0xff);
            }

            // If a packet has space but not full yet, just close it and enqueue it.
            if( plCursor > 6 ) {
                pPlistData[4] = (byte) (plCursor & 0xff);
                pPlistData[5] = (byte) ((plCursor >> 8) & 0xff);
                playlistPagesGenreNames.addElement( pPlistData );
            }

            // If an index packet has space but not full yet, just close it and enqueue it.
            if( ixCursor > 6 ) {
                pIndexData[4] = (byte) (ixCursor & 0xff);
                pIndexData[5] = (byte) ((ixCursor >> 8) & 0xff);
                indexPagesGenreNames.addElement( pIndexData );
            }

            // Now, close tag.
            pPlistData = new byte[4096];
            pIndexData = new byte[4096];

            plCursor = 0;
            pPlistData[plCursor++]='E';
            pPlistData[plCursor++]='N';
            pPlistData[plCursor++]='D';
            pPlistData[plCursor++]='-';

            ixCursor = 0;
            pIndexData[ixCursor++]='E';
            pIndexData[ixCursor++]='N';
            pIndexData[ixCursor++]='D';
            pIndexData[ixCursor++]='-';

            playlistPagesGenreNames.addElement( pPlistData );
            indexPagesGenreNames.addElement( pIndexData );

            // Sent only after all four packet vectors have been filled.
            mHandler.obtainMessage( RunzLink.RUNZ_LINK_GENRE_FINISH, 1, 0).sendToTarget();
            return;
        }

        // Download of the root page failed or was cancelled.
        mHandler.obtainMessage( RunzLink.RUNZ_LINK_GENRE_FINISH, 0, 2).sendToTarget();
    }

    /**
     * Only stops a download in progress; once the root page is saved, run() finishes parsing and
     * packing regardless.
     */
    public void cancel()
    {
        mRun = false;
    }
}
