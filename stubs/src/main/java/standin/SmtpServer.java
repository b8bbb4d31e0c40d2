/*
 * Stand-in for the mail server that "Сообщение" sends the position to (an SMTP server such as
 * smtp.mail.ru, which cannot be reached here): a small SMTP server on 127.0.0.1 with only what
 * SendSms uses: HELO/EHLO, AUTH LOGIN (RFC 4954), MAIL, RCPT, DATA and QUIT; anything else gets 500.
 * The user types its host:port into the form's "SMTP Хост". It accepts any account and any
 * recipient, and writes every message it takes into a folder: NNN.eml, the message as received with
 * the envelope and the login in headers before it, and NNN.txt, the same decoded for reading
 * (envelope, login, From, To, the Subject's UTF-8 B encoded-words, the base64 body as UTF-8).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpServer {
	static final String HOST = "127.0.0.1";

	public final int port;
	public final File folder;
	final ServerSocket server;

	SmtpServer(ServerSocket server, File folder) {
		this.server = server;
		this.port = server.getLocalPort();
		this.folder = folder;
	}

	/** Starts the server on 127.0.0.1:port (0: a free port, see .port); messages go to folder. */
	public static SmtpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		ServerSocket ss = new ServerSocket();
		ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
		final SmtpServer s = new SmtpServer(ss, folder);
		Thread t = new Thread(new Runnable() {
			public void run() {
				s.accept();
			}
		}, "smtp stand-in");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public void close() throws IOException {
		server.close();
	}

	void accept() {
		while (!server.isClosed()) {
			try {
				final Socket c = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							new Session(c).run();
						} catch (IOException e) {
							// the client went away
						} finally {
							try {
								c.close();
							} catch (IOException e) {
							}
						}
					}
				}, "smtp session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	/** One client connection: the SMTP dialogue and its state. */
	class Session {
		final InputStream in;
		final OutputStream out;
		String helo, login;
		String from; // the reverse-path of the current transaction, null before MAIL
		final List<String> rcpts = new ArrayList<String>();

		Session(Socket c) throws IOException {
			c.setSoTimeout(300000);
			in = new BufferedInputStream(c.getInputStream());
			out = c.getOutputStream();
		}

		void run() throws IOException {
			reply("220 " + HOST + " ESMTP mail stand-in ready");
			byte[] raw;
			while ((raw = readLine()) != null) {
				String line = new String(raw, StandardCharsets.ISO_8859_1);
				int sp = line.indexOf(' ');
				String verb = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				if (verb.equals("HELO") || verb.equals("EHLO")) {
					if (arg.isEmpty()) {
						reply("501 5.5.4 " + verb + " needs a domain");
						continue;
					}
					helo = arg;
					reset();
					if (verb.equals("HELO")) reply("250 " + HOST + " hello " + arg);
					else reply("250-" + HOST + " hello " + arg, "250-AUTH LOGIN", "250 8BITMIME");
				} else if (verb.equals("AUTH") && arg.equalsIgnoreCase("LOGIN")) {
					if (helo == null) reply("503 5.5.1 Send HELO or EHLO first");
					else if (login != null) reply("503 5.5.1 Already authenticated");
					else auth();
				} else if (verb.equals("MAIL")) {
					String path = path(arg, "FROM:");
					if (helo == null) reply("503 5.5.1 Send HELO or EHLO first");
					else if (from != null) reply("503 5.5.1 Sender already given");
					else if (path == null) reply("501 5.5.4 Syntax: MAIL FROM:<address>");
					else {
						from = path;
						reply("250 2.1.0 Sender <" + path + "> OK");
					}
				} else if (verb.equals("RCPT")) {
					String path = path(arg, "TO:");
					if (from == null) reply("503 5.5.1 Need MAIL before RCPT");
					else if (path == null || path.isEmpty()) reply("501 5.5.4 Syntax: RCPT TO:<address>");
					else {
						rcpts.add(path);
						reply("250 2.1.5 Recipient <" + path + "> OK");
					}
				} else if (verb.equals("DATA")) {
					if (rcpts.isEmpty()) {
						reply("503 5.5.1 Need RCPT before DATA");
						continue;
					}
					reply("354 End data with <CR><LF>.<CR><LF>");
					byte[] data = readData();
					if (data == null) return;
					String name = save(from, rcpts, login, helo, data);
					reset();
					reply("250 2.0.0 OK queued as " + name);
				} else if (verb.equals("QUIT")) {
					reply("221 2.0.0 " + HOST + " closing");
					return;
				} else {
					// AUTH with any mechanism but LOGIN also gets 500 here, where RFC 4954 answers
					// an unsupported mechanism with 504. RSET, NOOP and VRFY also get 500, though
					// RFC 5321 requires every server to accept them.
					reply("500 5.5.2 Unknown command " + verb);
				}
			}
		}

		void reset() {
			from = null;
			rcpts.clear();
		}

		/** AUTH LOGIN: asks for the user name and the password; every account is accepted. */
		void auth() throws IOException {
			String user = decode(challenge("Username:"));
			if (user == null) return;
			challenge("Password:");
			login = user;
			reply("235 2.7.0 Authentication successful");
		}

		/** Sends "334 base64(prompt)" and returns the client's answer. */
		String challenge(String prompt) throws IOException {
			reply("334 " + Base64.getEncoder().encodeToString(prompt.getBytes(StandardCharsets.UTF_8)));
			byte[] b = readLine();
			if (b == null) throw new IOException("closed");
			return new String(b, StandardCharsets.ISO_8859_1).trim();
		}

		/** base64 to UTF-8 text, or null after a 501 reply */
		String decode(String s) throws IOException {
			try {
				return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				reply("501 5.5.2 Cannot decode base64");
				return null;
			}
		}

		/** The lines up to "." with the leading dot of dot-stuffed lines removed; null at EOF. */
		byte[] readData() throws IOException {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] l;
			while ((l = readLine()) != null) {
				if (l.length == 1 && l[0] == '.') return data.toByteArray();
				int skip = l.length > 0 && l[0] == '.' ? 1 : 0;
				data.write(l, skip, l.length - skip);
				data.write('\r');
				data.write('\n');
			}
			return null;
		}

		/** A line without its CRLF (a bare LF ends a line too), or null at the end of the stream. */
		byte[] readLine() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') b.write(c);
			if (c == -1 && b.size() == 0) return null;
			byte[] r = b.toByteArray();
			if (r.length > 0 && r[r.length - 1] == '\r') {
				byte[] t = new byte[r.length - 1];
				System.arraycopy(r, 0, t, 0, t.length);
				r = t;
			}
			return r;
		}

		void reply(String... lines) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (String l : lines) sb.append(l).append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/** The address of "FROM:<a@b> params" or "TO:<a@b>", "" for "<>", null when it does not parse. */
	static String path(String arg, String keyword) {
		if (!arg.toUpperCase(Locale.ROOT).startsWith(keyword)) return null;
		String s = arg.substring(keyword.length()).trim();
		if (s.startsWith("<")) {
			int e = s.indexOf('>');
			return e < 0 ? null : s.substring(1, e).trim();
		}
		// some clients leave out the angle brackets
		int sp = s.indexOf(' ');
		s = sp < 0 ? s : s.substring(0, sp);
		return s.isEmpty() ? null : s;
	}

	/** Writes NNN.eml and NNN.txt, NNN one more than the highest number in the folder. */
	synchronized String save(String from, List<String> rcpts, String login, String helo, byte[] data)
			throws IOException {
		int n = 0;
		String[] names = folder.list();
		for (int i = 0; names != null && i < names.length; i++) {
			Matcher m = Pattern.compile("(\\d+)\\.eml").matcher(names[i]);
			if (m.matches()) n = Math.max(n, Integer.parseInt(m.group(1)));
		}
		String name = String.format("%03d", n + 1);
		StringBuilder env = new StringBuilder();
		env.append("X-Envelope-From: <").append(from).append(">\r\n");
		env.append("X-Envelope-To: ");
		for (int i = 0; i < rcpts.size(); i++) env.append(i > 0 ? ", " : "").append('<').append(rcpts.get(i)).append('>');
		env.append("\r\n");
		env.append("X-Auth-Login: ").append(login == null ? "" : login).append("\r\n");
		env.append("X-Helo: ").append(helo).append("\r\n");
		File eml = new File(folder, name + ".eml");
		OutputStream o = new FileOutputStream(eml);
		try {
			o.write(env.toString().getBytes(StandardCharsets.UTF_8));
			o.write(data);
		} finally {
			o.close();
		}
		Message m = new Message(data);
		StringBuilder txt = new StringBuilder();
		txt.append("Envelope-From: ").append(from).append('\n');
		txt.append("Envelope-To: ").append(String.join(", ", rcpts)).append('\n');
		txt.append("Login: ").append(login == null ? "" : login).append('\n');
		txt.append("From: ").append(m.header("From")).append('\n');
		txt.append("To: ").append(m.header("To")).append('\n');
		txt.append("Subject: ").append(m.header("Subject")).append('\n');
		txt.append('\n').append(m.body());
		OutputStream t = new FileOutputStream(new File(folder, name + ".txt"));
		try {
			t.write(txt.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			t.close();
		}
		System.out.println("message " + name + " from <" + from + "> to " + rcpts + ": " + eml.getPath());
		System.out.flush();
		return name;
	}

	/** A received message (RFC 5322 with MIME): its headers decoded, its single-part body decoded. */
	static class Message {
		final List<String[]> headers = new ArrayList<String[]>();
		final byte[] body;

		Message(byte[] data) {
			String all = new String(data, StandardCharsets.ISO_8859_1);
			int end = all.indexOf("\r\n\r\n");
			String head = end < 0 ? all : all.substring(0, end);
			int start = end < 0 ? data.length : end + 4;
			body = new byte[data.length - start];
			System.arraycopy(data, start, body, 0, body.length);
			// unfold continuation lines
			for (String l : head.replaceAll("\r\n(?=[ \t])", "").split("\r\n")) {
				int c = l.indexOf(':');
				if (c > 0) headers.add(new String[] {l.substring(0, c).trim(), l.substring(c + 1).trim()});
			}
		}

		String raw(String name) {
			for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
			return null;
		}

		/** The header with its UTF-8 B encoded-words (RFC 2047) decoded; "" when there is none. */
		String header(String name) {
			String v = raw(name);
			if (v == null) return "";
			// unencoded text is taken as UTF-8 (8BITMIME) too
			Matcher m = Pattern.compile("(?i)=\\?UTF-8\\?B\\?([^?]*)\\?=(\\s+(?==\\?))?").matcher(v);
			StringBuilder sb = new StringBuilder();
			int at = 0;
			while (m.find()) {
				byte[] b;
				try {
					b = Base64.getDecoder().decode(m.group(1));
				} catch (IllegalArgumentException e) {
					continue;
				}
				sb.append(utf8(v.substring(at, m.start()))).append(new String(b, StandardCharsets.UTF_8));
				at = m.end();
			}
			return sb.append(utf8(v.substring(at))).toString();
		}

		static String utf8(String latin1) {
			return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}

		/** The body as UTF-8, base64-decoded when its Content-Transfer-Encoding says so. */
		String body() {
			byte[] b = body;
			if ("base64".equalsIgnoreCase(raw("Content-Transfer-Encoding"))) {
				try {
					b = Base64.getMimeDecoder().decode(body);
				} catch (IllegalArgumentException e) {
					b = body;
				}
			}
			return new String(b, StandardCharsets.UTF_8);
		}
	}

	/** java standin.SmtpServer [port [folder]]: runs until killed; prints the port it listens on. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File folder = new File(args.length > 1 ? args[1] : "mail");
		SmtpServer s = start(port, folder);
		System.out.println("smtp stand-in on " + HOST + ":" + s.port);
		System.out.println("messages in " + folder.getAbsolutePath());
		System.out.flush();
		synchronized (s) {
			while (true) s.wait();
		}
	}
}
