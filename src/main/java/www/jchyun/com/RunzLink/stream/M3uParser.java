package www.jchyun.com.RunzLink.stream;

import java.io.File;
import java.io.IOException;

/**
 * An .m3u playlist: every line that is not a # comment is a URL.
 */
public class M3uParser extends PlaylistParser {
	/**
	 * The superclass constructor reads the whole file, so the URL list is complete when this
	 * returns.
	 */
	public M3uParser(File file) throws IOException {
		super(file);
	}

	@Override
	protected void parseLine(String line) {
		// Lines arrive trimmed, so an indented # comment is still skipped; any other text counts
		// as a URL.
		if (!line.startsWith("#")) urls.add(line);
	}
}
