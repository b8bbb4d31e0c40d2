import static org.junit.Assert.*;

import com.gui.GUIAlert;
import com.gui.GUIManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** "Сообщение": the position sent by e-mail through the SMTP stand-in. */
public class MailTest {
	static standin.SmtpServer smtp;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The position is set before Emulator.start so that the first fix, and with it the form's
		// body, uses these coordinates, which the body check below looks for.
		System.setProperty("location.position", "55.7558,37.6173");
		Emulator.start();
		File folder = new File(Emulator.HOME, "mail");
		// Port 0 lets the server take any free port, and the tests read it back from smtp.port.
		smtp = standin.SmtpServer.start(0, folder);
		// the form's body is made from the first position and its address
		Emulator.waitFor(() -> Location.getCity().length() > 0);
	}

	/** Opens the form from the main screen's "Сообщение". */
	static WriteScreen open() throws Exception {
		Emulator.command(main.m.send, main.m.form);
		// Waiting only for the form to be current is not enough: GUIManager.slide must also be
		// null before keys are sent to the form.
		Emulator.waitFor(() -> Emulator.current() instanceof WriteScreen && GUIManager.slide == null);
		return (WriteScreen) Emulator.current();
	}

	/** Presses "Отправить" (left soft key) and returns the alert's text once it shows. */
	static String send(WriteScreen w) throws Exception {
		Emulator.onEvents(() -> w.keyPressed(GUIManager.LEFT_SOFT));
		Emulator.waitFor(() -> Emulator.current() instanceof GUIAlert);
		return ((GUIAlert) Emulator.current()).getString();
	}

	@Test
	public void sentMessageArrivesAndFormKeepsAccountRecipientAndSubject() throws Exception {
		WriteScreen w = open();
		String body = w.getBody();
		assertTrue(body, body.contains("Москва") && body.contains("55.7558,37.6173"));
		w.address.setString("ivan@example.org");
		w.pop3Pass.setString("secret");
		w.smtpHost.setString("127.0.0.1:" + smtp.port);
		w.recipient.setString("petr@example.org");
		w.subject.setString("Где я");
		assertEquals("Сообщение отправлено", send(w));
		Emulator.waitShown(main.m.form);

		// The first message the server saves is 001.txt: envelope lines, the login, the headers,
		// an empty line, then the body unchanged.
		String mail = new String(Files.readAllBytes(new File(smtp.folder, "001.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(mail, mail.startsWith("Envelope-From: ivan@example.org\nEnvelope-To: petr@example.org\n"
				+ "Login: ivan@example.org\n"));
		assertTrue(mail, mail.endsWith("\nSubject: Где я\n\n" + body));

		// next time the form shows the saved fields; Назад returns without sending
		WriteScreen again = open();
		assertEquals("ivan@example.org\nsecret\n127.0.0.1:" + smtp.port + "\npetr@example.org\nГде я",
				again.getAddress() + "\n" + again.pop3Pass.getString() + "\n" + again.smtpHost.getString() + "\n"
						+ again.getRecipient() + "\n" + again.getSubject());
		Emulator.onEvents(() -> again.keyPressed(GUIManager.RIGHT_SOFT));
		Emulator.waitShown(main.m.form);
		assertFalse(new File(smtp.folder, "002.eml").exists());
	}

	@Test
	public void refusedConnectionEndsInErrorMessage() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a port that was just free and has
		// no listener, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		WriteScreen w = open();
		w.smtpHost.setString("127.0.0.1:" + port);
		String text = send(w);
		assertTrue(text, text.startsWith("Сообщение не отправлено: "));
		// the form comes back to correct the host
		Emulator.waitShown(w);
		Emulator.onEvents(() -> w.keyPressed(GUIManager.RIGHT_SOFT));
		Emulator.waitShown(main.m.form);
	}
}
