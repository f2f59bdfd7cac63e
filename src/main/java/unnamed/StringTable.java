/*
 * Loads all the text on the first get and keeps it for every later call; an id that is not in the
 * table returns an empty string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** The game's text, from /strings.txt: one "id text" a line. */
public final class StringTable {

	private static Hashtable strings;

	public static String get(int id) {
		if(strings == null) {
			strings = new Hashtable();
			try {
				InputStream is = StringTable.class.getResourceAsStream("/strings.txt");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for(int b = is.read(); b >= 0; b = is.read())
					bytes.write(b);
				is.close();
				String text = new String(bytes.toByteArray(), "UTF-8");
				for(int start = 0; start < text.length();) {
					int end = text.indexOf('\n', start);
					end = end < 0 ? text.length() : end;
					int space = text.indexOf(' ', start);
					// A line is split at its first space into a numeric id and the rest, so "12
					// Hello" maps 12 to "Hello"; a line with no space after its start is skipped.
					if(space > start && space < end)
						strings.put(new Integer(Integer.parseInt(text.substring(start, space))), text.substring(space + 1, end));
					start = end + 1;
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		String text = (String)strings.get(new Integer(id));
		return text == null ? "" : text;
	}
}
