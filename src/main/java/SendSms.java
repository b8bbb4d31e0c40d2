import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.gui.DeviceScreen;
import com.gui.GUIAlert;
import com.gui.GUICommand;
import com.gui.GUICommandListener;
import com.gui.GUIManager;

/**
 * The "Сообщение" command: shows the e-mail form (WriteScreen); its OK sends the message by SMTP
 * through the host:port typed in the form.
 */
public class SendSms implements GUICommandListener, Runnable {
	WriteScreen screen;
	InputStream in;
	OutputStream out;

	public SendSms() {
	}

	public void send() {
		screen = new WriteScreen();
		screen.setGUICommandListener(this);
		GUIManager.show(screen, GUIManager.NEXT);
	}

	public void commandAction(GUICommand command, DeviceScreen source) {
		if (command == WriteScreen.OK) {
			// the network is used off the UI thread
			new Thread(this).start();
		} else if (command == WriteScreen.CANCEL) {
			GUIManager.show(main.m.form, GUIManager.PREVIEWS);
		}
	}

	public void run() {
		GUIManager.waitStart();
		String text;
		boolean sent = false;
		try {
			mail();
			sent = true;
			text = "Сообщение отправлено";
		} catch (Exception e) {
			text = "Сообщение не отправлено: " + e.getMessage();
		}
		// The form is saved whether or not the message went out.
		screen.save();
		GUIManager.waitEnd();
		// after a failure the form is shown again to correct it
		GUIAlert alert = new GUIAlert("E-mail", text, 3000);
		GUIManager.show(alert, sent ? main.m.form : screen);
	}

	void mail() throws Exception {
		String login = screen.getAddress().trim();
		String pass = screen.pop3Pass.getString();
		String to = screen.getRecipient().trim();
		// a login is an address with a name before the "@"
		boolean auth = login.length() != 0 && !login.startsWith("@") && pass.length() != 0;
		// Without authentication the recipient is also used as the sender.
		String from = auth ? login : to;
		SocketConnection sc = (SocketConnection) Connector.open("socket://" + screen.smtpHost.getString().trim());
		try {
			in = sc.openInputStream();
			out = sc.openOutputStream();
			// With a null line, only the server's greeting is read.
			command(null, 220);
			// This sends the sender's domain; without '@', indexOf gives -1 and the whole address
			// is sent.
			command("HELO " + from.substring(from.indexOf('@') + 1), 250);
			if (auth) {
				command("AUTH LOGIN", 334);
				// AUTH LOGIN takes the login and then the password, each base64-encoded; the
				// server answers 334 to each step until 235.
				command(base64(login.getBytes("UTF-8")), 334);
				command(base64(pass.getBytes("UTF-8")), 235);
			}
			command("MAIL FROM:<" + from + ">", 250);
			command("RCPT TO:<" + to + ">", 250);
			command("DATA", 354);
			String body = base64(screen.getBody().getBytes("UTF-8"));
			StringBuffer data = new StringBuffer();
			data.append("From: <" + from + ">\r\nTo: <" + to + ">\r\n");
			data.append("Subject: =?UTF-8?B?" + base64(screen.getSubject().getBytes("UTF-8")) + "?=\r\n");
			data.append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n");
			data.append("Content-Transfer-Encoding: base64\r\n\r\n");
			// base64 lines of 76 characters
			for (int i = 0; i < body.length(); i += 76)
				data.append(body.substring(i, Math.min(i + 76, body.length()))).append("\r\n");
			// After the last body line's CRLF, "." plus the CRLF added by command() ends the DATA.
			data.append(".");
			command(data.toString(), 250);
			command("QUIT", 221);
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
			}
			sc.close();
		}
	}

	// Sends a line (none when null) and checks the class of the reply code (2xx, 3xx)
	void command(String line, int code) throws Exception {
		if (line != null) {
			out.write((line + "\r\n").getBytes("UTF-8"));
			out.flush();
		}
		String reply;
		// a multi-line reply has "-" after the code on all but its last line
		do {
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1 && c != '\n')
				if (c != '\r')
					sb.append((char) c);
			reply = sb.toString();
			// End of stream without a full code is an error; a partial reply with a code is still
			// checked.
			if (c == -1 && reply.length() < 3)
				throw new Exception("SMTP: connection closed");
		} while (reply.length() > 3 && reply.charAt(3) == '-');
		// Only the first digit is compared, so 250 accepts any 2xx reply.
		if (reply.length() < 3 || reply.charAt(0) != String.valueOf(code).charAt(0))
			throw new Exception("SMTP: " + reply);
	}

	static String base64(byte[] b) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i += 3) {
			// Three bytes are packed into 24 bits, and missing bytes count as zero.
			int n = (b[i] & 255) << 16 | (i + 1 < b.length ? (b[i + 1] & 255) << 8 : 0)
					| (i + 2 < b.length ? b[i + 2] & 255 : 0);
			for (int j = 0; j < 4; j++)
				s.append(j <= b.length - i ? abc.charAt(n >> (18 - 6 * j) & 63) : '=');
		}
		return s.toString();
	}
}
