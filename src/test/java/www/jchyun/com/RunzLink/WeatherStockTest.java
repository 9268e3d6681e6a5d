/*
 * Covers weather and stocks. weather(tab) sends 70 with the tab, polls 72 until bit 0 is set, and
 * decodes the lists from 71. Stock files come from 83 and 84 once 80 has built them, and user
 * stocks come from 82. The unit field is shared with the @After method, which ends the link.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather and stocks through the Runz FS2 and web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WeatherStockTest {
	private RunzUnit unit;

	@After
	public void end() throws Exception {
		if (unit != null) unit.end();
	}

	private void start(int mode) throws Exception {
		unit = RunzUnit.start(false);
		unit.call(10, mode);
	}

	private static List<String> texts(List<byte[]> entries, String charset) {
		List<String> t = new ArrayList<String>();
		for (byte[] e : entries) t.add(new String(e, Charset.forName(charset)));
		return t;
	}

	private List<List<String>> weather(int tab) throws Exception {
		unit.call(70, tab);
		assertEquals(1, unit.poll(72).data[0] & 1);
		List<List<String>> lists = new ArrayList<List<String>>();
		// Tabs above 5 answer in EUC-KR and the rest in UTF-8, so the charset must match or the
		// Korean text will not compare.
		for (List<byte[]> l : unit.call(71).lists) lists.add(texts(l, tab > 5 ? "EUC-KR" : "UTF-8"));
		return lists;
	}

	@Test
	public void weatherTabsParseTheirPages() throws Exception {
		start(RunzUnit.USBSMS);
		// Tab 0 gives cities, icon file names and an empty third list.
		assertEquals(Arrays.asList(Arrays.asList("서울", "부산", "제주"), Arrays.asList("NB01.png", "NB03.png", "NB08.png"),
				Arrays.asList()), weather(0));
		assertEquals(Arrays.asList("-2.5", "3.1"), weather(1).get(1));
		assertEquals(Arrays.asList("서울", "광주"), weather(2).get(0));
		assertEquals(Arrays.asList("1.8", "6.4"), weather(2).get(1));
		// Incheon has no rainfall line: a blank entry keeps the lists in step
		assertEquals(Arrays.asList(Arrays.asList("서울", "인천", "전주"), Arrays.asList("0.5", " ", "12.0"), Arrays.asList()), weather(3));
		assertEquals(Arrays.asList("3.2m/s", "5.0m/s"), weather(5).get(1));
		assertEquals(Arrays.asList(Arrays.asList("서울", "북강릉"), Arrays.asList("DB02.png", "DB05.png"), Arrays.asList("15일(화)", "16일(수)")),
				weather(9));

		// a tab outside 0..13 starts nothing
		unit.call(70, 14);
		// No job was started, so result 72 reads 0.
		assertEquals(0, unit.call(72).data[0]);
	}

	@Test
	public void stockIndexFiles() throws Exception {
		start(RunzUnit.BUGS);
		// no index file made yet: CLSE, and the link goes on
		RunzUnit.Reply r = unit.call(83);
		assertEquals("OKAY CLSE", r.tags());
		assertNull(r.files);
		unit.call(80);
		// The stock job reports 2 when it is done.
		assertEquals(2, unit.poll(72).data[0]);
		List<byte[]> kospi = unit.call(83).files;
		// Command 83 returns two EUC-KR files with CRLF lines. The first pairs codes with names,
		// and the second holds a count and a quoted value. Command 84's first file holds the other
		// code list.
		assertEquals("005930 삼성전자\r\n000660 SK하이닉스\r\n", new String(kospi.get(0), "EUC-KR"));
		assertEquals("2\r\n\"20261211\"\r\n", new String(kospi.get(1), "EUC-KR"));
		assertEquals("035720 카카오게임즈\r\n247540 에코프로비엠\r\n", new String(unit.call(84).files.get(0), "EUC-KR"));
	}

	@Test
	public void userStocksFollowIndexRows() throws Exception {
		start(RunzUnit.IRADIO);
		unit.call(80);
		unit.poll(72);
		// The user stocks are set after the index is built, and the poll again ends with 2.
		unit.userStocks(Arrays.asList("005930", "035720"));
		assertEquals(2, unit.poll(72).data[0]);
		List<List<byte[]>> lists = unit.call(82).lists;
		// The three lists hold names then prices, changes and percents. The two index entries come
		// first, followed by one entry per user stock in the order given.
		assertEquals(Arrays.asList("코스피", "코스닥", "71,500", "18,250"), texts(lists.get(0), "UTF-8"));
		assertEquals(Arrays.asList("12.34", "-3.21", "1,200", "350"), texts(lists.get(1), "UTF-8"));
		assertEquals(Arrays.asList("+0.50%", "-0.45%", "+1.71%", "-1.88%"), texts(lists.get(2), "UTF-8"));
	}
}
