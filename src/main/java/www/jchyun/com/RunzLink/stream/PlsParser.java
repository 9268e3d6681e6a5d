package www.jchyun.com.RunzLink.stream;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A .pls playlist: the values of its FileN= entries are the URLs; other keys and the [playlist]
 * section line are skipped.
 */
public class PlsParser extends PlaylistParser {
	/**
	 * The pattern is case-insensitive and must match the whole line, so "file1 = x" counts while
	 * NumberOfEntries or Title1 never does.
	 */
	private static final Pattern FILE_ENTRY = Pattern.compile("(?i)File\\d+\\s*=\\s*(.*)");

	public PlsParser(File file) throws IOException {
		super(file);
	}

	@Override
	protected void parseLine(String line) {
		Matcher m = FILE_ENTRY.matcher(line);
		// An entry with an empty value, such as "File3=", adds nothing.
		if (m.matches() && m.group(1).length() > 0) urls.add(m.group(1));
	}
}
