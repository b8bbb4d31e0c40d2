/*
 * Part of the web stand-in (see WebProxy): the speech service (translate.google.com/translate_tts):
 * the text of q spoken in the language tl, synthesized by espeak-ng (Debian package espeak-ng) and
 * answered as audio/x-wav. 400 without a text, 503 when espeak-ng cannot speak it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class SpeechService implements Service {
	public void answer(Call call) throws Exception {
		String q = call.param("q"), tl = call.param("tl");
		if (q == null || q.trim().isEmpty()) {
			call.reply(400, "text/plain", "no text (q)".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// the voice: the language code as espeak-ng names it ("ru", "en-us"), Russian when absent
		String voice = tl == null || !tl.trim().matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{1,8})*") ? "ru"
				: tl.trim().toLowerCase().replace('_', '-');
		byte[] wav = speak(voice, q.trim());
		if (wav == null) {
			call.reply(503, "text/plain", ("espeak-ng cannot speak \"" + voice + "\"").getBytes(StandardCharsets.UTF_8));
			return;
		}
		// This answers with WAV, where Google's speech service answers with MP3 (audio/mpeg).
		call.reply(200, "audio/x-wav", wav);
	}

	/** The WAV of espeak-ng saying text with voice, or null when it fails. */
	static byte[] speak(String voice, String text) throws IOException, InterruptedException {
		File txt = File.createTempFile("speech", ".txt"), wav = File.createTempFile("speech", ".wav");
		try {
			Files.write(txt.toPath(), text.getBytes(StandardCharsets.UTF_8));
			// the text comes from a file (-f), so no word of it is read as an option; -w writes a
			// WAV whose header holds the real sizes
			Process p;
			try {
				p = new ProcessBuilder("espeak-ng", "-v", voice, "-b", "1", "-w", wav.getPath(), "-f", txt.getPath())
						.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
			} catch (IOException e) {
				return null; // espeak-ng is not installed
			}
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return null;
			}
			byte[] b = Files.readAllBytes(wav.toPath());
			return p.exitValue() == 0 && b.length > 44 ? b : null;
		} finally {
			txt.delete();
			wav.delete();
		}
	}
}
