/*
 * Stand-in for the web services the program calls by fixed URLs (maps, geocoder, routes, cell
 * location, weather, forecast, places, photos, cash machines, currency, speech), none of which can
 * be reached here: one HTTP proxy on 127.0.0.1, which the emulator uses through
 * http.proxyHost/http.proxyPort. It hands each request, by host and path, to a service class of
 * this package, which computes the answer from the request and the data files beside it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

public class WebProxy {
	/** host, path prefix, service class: the first row that fits takes the request */
	static final String[][] SERVICES = {
		{"maps.google.com", "/maps/api/directions/", "RouteService"},
		{"maps.google.com", "/maps/api/elevation/", "ElevationService"},
		{"maps.google.com", "/staticmap", "MapService"},
		{"static-maps.yandex.ru", "/", "MapService"},
		{"tile.openstreetmap.org", "/", "MapService"},
		{"us.maps2.yimg.com", "/", "MapService"},
		{"m.ovi.me", "/junction", "JunctionService"},
		{"m.ovi.me", "/", "MapService"},
		{"geocode-maps.yandex.ru", "/", "GeocoderService"},
		{"www.opencellid.org", "/", "CellService"},
		{"translate.google.com", "/", "SpeechService"},
		{"informer.gismeteo.ru", "/", "WeatherService"},
		{"free.worldweatheronline.com", "/", "ForecastService"},
		{"www.worldweatheronline.com", "/images/", "ForecastService"},
		{"time-clock.biz", "/", "CurrencyService"},
		{"altergeo.ru", "/", "PlaceService"},
		{"api.wikimapia.org", "/", "PlaceService"},
		{"www.panoramio.com", "/", "PhotoService"},
		{"mw2.google.com", "/mw-panoramio/", "PhotoService"},
		{"gdebankomat.com", "/", "AtmService"},
	};

	/** Starts the proxy on 127.0.0.1:port (0: a free port); the port is server.getAddress(). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", WebProxy::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":.*", "").toLowerCase();
			Call call = new Call(ex, host);
			for (String[] s : SERVICES) {
				if (s[0].equals(host) && call.path.startsWith(s[1])) {
					Service service;
					try {
						service = (Service) Class.forName("standin." + s[2]).getDeclaredConstructor().newInstance();
					} catch (ClassNotFoundException e) {
						break;
					}
					service.answer(call);
					return;
				}
			}
			call.reply(404, "text/plain", ("no such service: " + host + call.path).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			byte[] b = String.valueOf(e).getBytes("UTF-8");
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	/** java standin.WebProxy [port]: runs until killed; prints the port it listens on. */
	public static void main(String[] args) throws IOException {
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("web stand-in on 127.0.0.1:" + s.getAddress().getPort());
	}
}
