/*
 * Maps a level name to its 1-based position in the table, such as "2_SCN1" to 4, and any unknown
 * name to 0.
 */
package unnamed;

/** Ids of the named levels, from 1; 0 is none. */
public final class Lookup {

	private static final String[] levels = {
		"1_SCN1", "1_SCN2", "1_SCN3",
		"2_SCN1", "2_SCN2", "2_SCN3",
		"3_SCN1", "3_SCN2", "3_SCN3",
		"4_SCN1", "4_SCN2", "4_SCN3",
		"5_SCN1", "5_SCN2", "5_SCN3", "5_SCN4", "5_SCN5"
	};

	public static int getId(String name) {
		for(int i = 0; i < levels.length; i++)
			if(levels[i].equals(name))
				return i + 1;
		return 0;
	}
}
