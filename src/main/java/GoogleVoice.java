import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Voice prompts: queued phrases are spoken one after another in a background thread. The speech
 * of a phrase is taken from the cache folder (snd/), or fetched from the speech service and
 * cached there.
 */
public class GoogleVoice implements Runnable, PlayerListener {
	Vector queue = new Vector();
	Thread thread;
	// content type of the last fetched speech
	String type;
	// set when the current player has finished
	boolean ended;

	public GoogleVoice() {
	}

	// Empty and absent texts are not spoken
	public void add(String phrase) {
		if (phrase != null && phrase.trim().length() != 0 && !phrase.equals("null"))
			queue.addElement(phrase);
	}

	// Starts the speaking thread unless it is running; a running one takes the new phrases too
	public synchronized void play() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	synchronized String next() {
		if (queue.isEmpty()) {
			// This is cleared under the lock that play() takes, so a play() after an empty queue
			// starts a new thread instead of counting on this one.
			thread = null;
			return null;
		}
		String phrase = (String) queue.elementAt(0);
		queue.removeElementAt(0);
		return phrase;
	}

	public void run() {
		String phrase;
		while ((phrase = next()) != null) {
			byte[] sound;
			try {
				sound = fetch(phrase);
			} catch (Throwable t) {
				main.m.error.append("voice: " + t.toString() + "\n");
				// A phrase that cannot be fetched is logged and skipped, and the rest of the queue
				// is still spoken.
				continue;
			}
			say(sound);
		}
	}

	// The speech of a phrase: from the cache, else from the service (then cached)
	byte[] fetch(String phrase) throws Exception {
		// The cache file is named by the phrase's hash code in hex.
		String path = Location.folder + "snd/" + Integer.toHexString(phrase.hashCode()) + ".wav";
		byte[] b;
		// Cached files are played as WAV; a fetched sound replaces this with the reply's content
		// type.
		type = "audio/x-wav";
		if (Location.isfs && Location.fc != null) {
			try {
				if (Location.fc.open(path, Connector.READ) && Location.fc.exists()) {
					b = new byte[(int) Location.fc.fileSize()];
					InputStream in = Location.fc.openInputStream();
					int n = 0, c = 0;
					while (n < b.length && (c = in.read(b, n, b.length - n)) > 0)
						n += c;
					in.close();
					Location.fc.close();
					// A short or empty read is not used, and the speech is fetched again instead.
					if (n == b.length && n > 0)
						return b;
				}
			} catch (Exception e) {
			}
			Location.fc.close();
		}
		HttpConnection conn = (HttpConnection) Connector.open("http://translate.google.com/translate_tts?tl=ru&q="
				+ Location.URLEncode(phrase));
		try {
			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/"
					+ String.valueOf(Math.abs(Location.random.nextInt())));
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception("speech HTTP " + conn.getResponseCode());
			String t = conn.getType();
			if (t != null && t.length() != 0)
				type = t.indexOf(';') < 0 ? t : t.substring(0, t.indexOf(';')).trim();
			InputStream in = conn.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int count;
			while ((count = in.read(buff)) != -1)
				out.write(buff, 0, count);
			in.close();
			b = out.toByteArray();
		} finally {
			conn.close();
		}
		Location.traffic += b.length;
		if (Location.isfs && Location.fc != null) {
			try {
				Location.fc.open(path, Connector.READ_WRITE);
				if (!Location.fc.exists())
					Location.fc.create();
				OutputStream out = Location.fc.openOutputStream();
				out.write(b);
				out.close();
			} catch (Exception e) {
			}
			Location.fc.close();
		}
		return b;
	}

	// Plays the sound and waits for its end; without a sound device nothing is played
	void say(byte[] sound) {
		Player p = null;
		try {
			p = Manager.createPlayer(new ByteArrayInputStream(sound), type);
			// This is reset before the listener is added, so only events of this player can end
			// the wait below.
			ended = false;
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			long d = p.getDuration();
			// waits at most the length of the sound plus 2 s (30 s when unknown)
			long end = System.currentTimeMillis() + (d > 0 ? d / 1000 + 2000 : 30000);
			p.start();
			synchronized (this) {
				long left;
				// The loop rechecks the flag and the time left, because wait can return before
				// either is reached.
				while (!ended && (left = end - System.currentTimeMillis()) > 0)
					wait(left);
			}
		} catch (Throwable t) {
		}
		if (p != null)
			p.close();
	}

	public void playerUpdate(Player player, String event, Object data) {
		// ERROR and CLOSED end the wait as well, so a failed player does not hold the queue for
		// the whole timeout.
		if (event.equals(END_OF_MEDIA) || event.equals(ERROR) || event.equals(CLOSED)) {
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}
	}
}
