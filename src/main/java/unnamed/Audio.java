package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music tracks, /trackN.wav. Of play's arguments, the second and the fourth are not used here. */
public final class Audio {

	public static int currentTrack = -1;
	private static Player player;

	public static void play(int track, int unused, boolean loop, int unusedToo) {
		currentTrack = track;
		try {
			// Only one track plays at a time, because the previous player is closed first.
			if(player != null)
				player.close();
			player = Manager.createPlayer(Audio.class.getResourceAsStream((new StringBuffer()).append("/track").append(track).append(".wav").toString()), "audio/x-wav");
			// In MMAPI a loop count of -1 repeats forever and 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch(Exception e) {
			e.printStackTrace();
			// After a failure no player is kept, but currentTrack still names the requested track.
			player = null;
		}
	}
}
