/*
 * Covers the iRadio and iNews lists and playback. start() records how many web requests already
 * exist so that requested() searches only the newer ones. fetch(c, ...) sends c, polls c+1 until
 * it returns 1, and reads the lists from c+2. status() polls 26 or 56 until byte 8 matches. The
 * unit field is shared with the @After method, which ends the link.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** iRadio and iNews lists and playback through the Runz FS2 and web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private static final String STREAMS = "http://stream.radio.example/";
	private RunzUnit unit;
	private int seen;

	@After
	public void end() throws Exception {
		if (unit != null) unit.end();
	}

	private void start(int mode) throws Exception {
		unit = RunzUnit.start(false);
		seen = unit.web.requests.size();
		unit.call(10, mode);
	}

	private static List<String> texts(List<byte[]> entries) {
		List<String> t = new ArrayList<String>();
		for (byte[] e : entries) t.add(new String(e, StandardCharsets.UTF_8));
		return t;
	}

	/** Waits until the web stand-in has served url since the last url waited for. */
	private void requested(String url) {
		// Waits up to 100 × 50 ms. Moving seen past the match means a later wait for the same URL
		// needs a fresh request; for example, kpop.aac must be fetched again after a resume.
		for (int i = 0; i < 100 && unit.web.requests.subList(seen, unit.web.requests.size()).indexOf(url) < 0; i++) unit.idle(50);
		int at = unit.web.requests.subList(seen, unit.web.requests.size()).indexOf(url);
		assertTrue(url + " in " + unit.web.requests.subList(seen, unit.web.requests.size()), at >= 0);
		seen += at + 1;
	}

	/** Asks the status (26 or 56) until it reports playing as given; returns genre, index, playing, codec. */
	private int[] status(int cmd, int playing) throws Exception {
		byte[] d = unit.call(cmd).data;
		// Byte 8 belongs to the playing field. The loop makes up to 60 tries with 50 ms between
		// them, then returns the four int32 fields at 0, 4, 8 and 12 whether or not the state
		// matched.
		for (int i = 0; i < 60 && d[8] != playing; i++) {
			unit.idle(50);
			d = unit.call(cmd).data;
		}
		return new int[] {RunzUnit.int32(d, 0), RunzUnit.int32(d, 4), RunzUnit.int32(d, 8), RunzUnit.int32(d, 12)};
	}

	private List<List<byte[]>> fetch(int... cmd) throws Exception {
		unit.call(cmd);
		assertEquals(1, unit.poll(cmd[0] + 1).data[0]);
		return unit.call(cmd[0] + 2).lists;
	}

	@Test
	public void genresAndStationsAreListedAndCached() throws Exception {
		start(RunzUnit.IRADIO);
		// Genres come as two lists: the XML file names and the genre titles. Stations of genre 0
		// come as three lists: stream URLs, names and bitrates.
		List<List<byte[]>> genres = fetch(20, 1);
		assertEquals(Arrays.asList("InternetRadio_Area_1.xml", "InternetRadio_Area_2.xml", "InternetRadio_Area_3.xml"), texts(genres.get(0)));
		assertEquals(Arrays.asList("가요", "Jazz", "클래식"), texts(genres.get(1)));
		List<List<byte[]>> stations = fetch(20, 2, 0);
		assertEquals(Arrays.asList(STREAMS + "kpop.m3u", STREAMS + "hits.pls", STREAMS + "trot.m3u"), texts(stations.get(0)));
		assertEquals(Arrays.asList("가요 FM", "Seoul Hits", "트로트 방송"), texts(stations.get(1)));
		assertEquals(Arrays.asList("128", "64", "96"), texts(stations.get(2)));
		unit.end();

		// the next start loads the cached stations: station 1 plays without a list fetch
		start(RunzUnit.IRADIO);
		// After a restart, station 1 of genre 0 plays without a new list fetch. The app requests
		// the .pls playlist and then the stream it names, and the status reads genre 0, index 1,
		// playing 1, codec 1.
		unit.call(23, 1, 0);
		requested(STREAMS + "hits.pls");
		requested(STREAMS + "hits.aac");
		assertArrayEquals(new int[] {0, 1, 1, 1}, status(26, 1));
		unit.call(127);
	}

	@Test
	public void radioPlaysTogglesStopsAndMoves() throws Exception {
		start(RunzUnit.IRADIO);
		fetch(20, 1);
		fetch(20, 2, 0);
		unit.call(23, 0, 0);
		requested(STREAMS + "kpop.m3u");
		requested(STREAMS + "kpop.aac");
		assertArrayEquals(new int[] {0, 0, 1, 1}, status(26, 1));
		// Command 25 pauses, and a second 25 resumes by requesting the stream again. Command 24
		// stops and zeroes the index, playing and codec.
		unit.call(25);
		assertEquals(0, status(26, 0)[2]);
		unit.call(25);
		requested(STREAMS + "kpop.aac");
		assertEquals(1, status(26, 1)[2]);
		unit.call(24);
		assertArrayEquals(new int[] {0, 0, 0, 0}, status(26, 0));

		// next and previous wrap at both ends of the station list
		unit.call(29);
		requested(STREAMS + "trot.aac");
		assertEquals(2, status(26, 1)[1]);
		unit.call(28);
		requested(STREAMS + "kpop.aac");
		assertEquals(0, status(26, 1)[1]);

		// A preset plays its own .pls. Command 127 leaves the mode, and no request for the preset
		// stream follows within 300 ms.
		unit.preset(30, STREAMS + "preset.pls");
		requested(STREAMS + "preset.aac");
		unit.call(127);
		unit.idle(300);
		assertFalse(unit.web.requests.subList(seen, unit.web.requests.size()).contains(STREAMS + "preset.aac"));
	}

	@Test
	public void newsStationsPlayThroughAsxPage() throws Exception {
		start(RunzUnit.INEWS);
		List<List<byte[]>> stations = fetch(50, 2, 0);
		// News stations point at play pages. Playing one requests that page, then an asx page,
		// then the stream, and the status reports codec 0.
		String play = "http://www.mediayou.net/web/play.asp?lan=kor&rad_id=";
		assertEquals(Arrays.asList(play + "1001", play + "1002"), texts(stations.get(0)));
		assertEquals(Arrays.asList("KBS 뉴스", "YTN Radio"), texts(stations.get(1)));
		assertEquals(Arrays.asList("64", "48"), texts(stations.get(2)));

		unit.call(53, 0, 0);
		requested(play + "1001");
		requested("http://www.mediayou.net/asx/1001.asx?sc=PCWEB");
		requested("http://stream.news.example/kbs.wma");
		assertArrayEquals(new int[] {0, 0, 1, 0}, status(56, 1));
		unit.call(55);
		assertEquals(0, status(56, 0)[2]);

		// the first ref of this asx page is another .asx: the stream is the next ref
		unit.call(58);
		requested("http://stream.news.example/ytn.wma");
		assertEquals(1, status(56, 1)[1]);
		unit.call(127);
	}

	@Test
	public void newsAreaPastTheListIsAnError() throws Exception {
		start(RunzUnit.INEWS);
		// Area 87 lies past the list, so result 51 reads 3.
		unit.call(50, 2, 87);
		assertEquals(3, unit.call(51).data[0]);
	}
}
