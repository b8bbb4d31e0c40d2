/* Part of the web stand-in (see WebProxy): one request and its answer. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Call {
	public final String method, host, path;
	/** the query's parameters, and for a form POST the body's, decoded (UTF-8) */
	public final Map<String, String> params = new LinkedHashMap<>();
	public final byte[] body;
	final HttpExchange ex;

	Call(HttpExchange ex, String host) throws IOException {
		this.ex = ex;
		this.host = host;
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getRawPath() == null ? "/" : ex.getRequestURI().getRawPath();
		body = read(ex.getRequestBody());
		parse(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(method) && (type == null || type.startsWith("application/x-www-form-urlencoded")))
			parse(new String(body, StandardCharsets.ISO_8859_1));
	}

	void parse(String q) {
		if (q == null) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			try {
				params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				params.put(k, v);
			}
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	public String param(String name) {
		return params.get(name);
	}

	/** the parameter as a number, or def when it is absent or not a number */
	public double number(String name, double def) {
		try {
			return Double.parseDouble(params.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public void reply(int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** a text answer in UTF-8 */
	public void text(String type, String s) throws IOException {
		reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}
}
