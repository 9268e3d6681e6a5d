/*
 * Checks both playlist formats on files written to a temporary folder. M3U keeps each trimmed line
 * that is not a # comment, and drops blank lines and CR line ends. PLS keeps only the FileN
 * values, in file order.
 */
package www.jchyun.com.RunzLink.stream;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistParserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String text) throws IOException {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void m3uSkipsCommentsAndBlankLines() throws IOException {
		// The CRLF after "one" and the spaces around "two" disappear, because readLine splits on
		// CRLF and each line is trimmed.
		File f = write("#EXTM3U\n\n#EXTINF:-1,Station\nhttp://a.example/one\r\n   \n  http://a.example/two  \n");
		assertEquals(Arrays.asList("http://a.example/one", "http://a.example/two"), new M3uParser(f).getUrls());
	}

	@Test
	public void plsTakesOnlyFileEntries() throws IOException {
		// Title, Length, NumberOfEntries, Version and the section line all fail the FileN pattern,
		// so they are skipped.
		File f = write("[playlist]\nNumberOfEntries=2\nFile1=http://b.example/one\nTitle1=One\nLength1=-1\n"
				+ "File2=http://b.example/two\nTitle2=Two\nVersion=2\n");
		assertEquals(Arrays.asList("http://b.example/one", "http://b.example/two"), new PlsParser(f).getUrls());
	}
}
