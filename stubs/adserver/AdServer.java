/*
 * Stand-in for the ad server, which is not rebuilt here: a plain HTTP server on
 * 127.0.0.1 that answers the ad library's requests in the form that the library
 * reads, serves a placeholder video file, and logs each request that it gets, so
 * that tracking hits can be seen. Where the library reads a key that it leaves
 * empty, the key here is empty too.
 *
 *   java stubs/adserver/AdServer.java [port]      (port 8080 by default)
 *
 * GET /ads              the ad list: a video ad, an HTML ad and a second video ad
 * GET /video.mp4        the placeholder video
 * GET /track/<event>    tracking hits, answered with an empty page
 * GET /landing/<ad>     the ads' landing pages
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

	/** The placeholder video's bytes. */
	public static final byte[] VIDEO = new byte[4096];

	static {
		for (int i = 0; i < VIDEO.length; i++) {
			VIDEO[i] = (byte) i;
		}
	}

	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();

	private AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AdServer start(int port) throws IOException {
		return new AdServer(port);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests received so far, each as its path and query. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestURI().toString();
		synchronized (this) {
			requests.add(request);
		}
		System.out.println("ad server: " + exchange.getRequestMethod() + " " + request);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/ads")) {
			String base = url();
			String ads = "{\"\": [" + videoAd(base, "video1") + ", " + htmlAd(base) + ", "
					+ videoAd(base, "video2") + "]}";
			answer(exchange, 200, "application/json", ads.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/video.mp4")) {
			answer(exchange, 200, "video/mp4", VIDEO);
		} else if (path.startsWith("/track/")) {
			answer(exchange, 200, "text/plain", new byte[0]);
		} else if (path.startsWith("/landing/")) {
			answer(exchange, 200, "text/html", "<html><body>Landing page</body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String common(String base, String id, int fullScreen) {
		return "\"orientation\": 2, \"positionX\": 10, \"positionY\": 40, \"fullScreen\": " + fullScreen
				+ ", \"maskAlpha\": \"0.8\", \"shouldClickTrack\": 1, \"realTimeCloseTracking\": 1,"
				+ " \"realTimeClickTracking\": 1, \"closeTrackingUrl\": \"" + base + "/track/close?ad=" + id + "\","
				+ " \"urls\": [{\"clickTrackingUrl\": \"" + base + "/track/click?ad=" + id + "\","
				+ " \"landingUrl\": \"" + base + "/landing/" + id + "\"}]";
	}

	private static String page(String base, String id, String text) {
		return "<html><body><a href='" + base + "/landing/" + id + "'>" + text
				+ "</a> <a href='adsdk://close'>Close</a></body></html>";
	}

	public static String htmlAd(String base) {
		return "{" + common(base, "html1", 0) + ", \"width\": 300, \"height\": 250, \"html\": \""
				+ page(base, "html1", "An HTML ad") + "\"}";
	}

	public static String videoAd(String base, String id) {
		return "{" + common(base, id, 1) + ", \"video\": {\"cache\": 1, \"allowSkip\": 5, \"autoPlay\": 1,"
				+ " \"keepAspectRatio\": 1, \"allowMediaNotifier\": 1,"
				+ " \"mediaUrl\": \"" + base + "/video.mp4\","
				+ " \"mediaStartUrl\": \"" + base + "/track/start?ad=" + id + "\","
				+ " \"mediaEndUrl\": \"" + base + "/track/end?ad=" + id + "\","
				+ " \"mediaSkipUrl\": \"" + base + "/track/skip?ad=" + id + "\","
				+ " \"\": \"" + base + "/track/quartile?ad=" + id + "\","
				+ " \"overlayHtml\": \"<html><body>Ad</body></html>\","
				+ " \"endingHtml\": \"" + page(base, id, "Find out more") + "\"}}";
	}

	public static void main(String[] args) throws IOException {
		AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ad server on " + server.url() + "/ads");
	}
}
