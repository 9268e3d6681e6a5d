package www.jchyun.com.RunzLink.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A station playlist read from a file; getUrls() gives its stream URLs in file order.
 */
public abstract class PlaylistParser {
	protected final List<String> urls = new ArrayList<String>();

	/**
	 * parseLine runs from this constructor, before a subclass's own instance fields are set, so
	 * parsers may rely only on static fields and urls.
	 */
	protected PlaylistParser(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming also drops the \r of CRLF files.
				line = line.trim();
				if (line.length() > 0) parseLine(line);
			}
		} finally {
			reader.close();
		}
	}

	/** Called for each trimmed, non-blank line of the file. */
	protected abstract void parseLine(String line);

	public List<String> getUrls() {
		return urls;
	}
}
