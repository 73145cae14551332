// Stands in for the video sites' servers (Instagram, Vine, World Star Hip Hop, YouTube): a loopback
// HTTP server, reached through the JVM's proxy setting, that publishes each CODE.mp4 of its folder
// as the pages and answers the app's parsers read, and serves the file itself.
package stubs.sites;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoSitesServer {

	/**
	 * The code in a post page's path (/p/CODE, /v/CODE) or a file's path (/CODE.mp4), else in the
	 * v or video_id query parameter.
	 */
	private static final Pattern PathCodePattern = Pattern.compile("^/[pv]/([^/]+)|^/([^/]+)\\.mp4$");
	private static final Pattern QueryCodePattern = Pattern.compile("(?:^|&)(?:v|video_id)=([^&/]+)");

	private final File folder;
	private HttpServer server;

	public VideoSitesServer(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	/**
	 * Listens on an ephemeral loopback port and makes it the JVM's proxy.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// https too, so that no request leaves the loopback; having no certificate, it fails them.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}

	public void stop() {
		for (String scheme : new String[] { "http", "https" }) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		server.stop(0);
	}

	/**
	 * Publishes a video under a code, as CODE.mp4 in the folder.
	 */
	public void post(File video, String code) throws IOException {
		Files.copy(video.toPath(), new File(folder, code + ".mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String code = find(PathCodePattern, path);
		if (code == null && query != null) code = find(QueryCodePattern, query);
		File video = new File(folder, code + ".mp4");
		if (code == null || !video.isFile()) {
			if (path.equals("/get_video_info")) {
				send(exchange, 200, "application/x-www-form-urlencoded", "status=fail&errorcode=100&reason="
						+ URLEncoder.encode("The video " + code + " does not exist.", "UTF-8"));
			} else {
				send(exchange, 404, "text/html", "<html><body>" + path + " was not found</body></html>");
			}
			return;
		}

		// The file's own address on the host the page was asked for.
		String videoURLString = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + video.getName();
		String width = null;
		String height = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video.getPath());
			width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		} catch (RuntimeException notAVideo) {
			// The pages then give no size.
		}
		retriever.release();

		if (path.startsWith("/p/")) {
			send(exchange, 200, "text/html", "<html><head>\n"
					+ meta("property", "og:video", videoURLString)
					+ meta("property", "og:video:type", "video/mp4")
					+ meta("property", "og:description", code)
					+ meta("property", "og:video:width", width)
					+ meta("property", "og:video:height", height)
					+ "</head></html>");
		} else if (path.startsWith("/v/")) {
			send(exchange, 200, "text/html", "<html><head>\n"
					+ meta("property", "og:type", "video")
					+ meta("property", "og:title", code)
					+ meta("itemprop", "contentURL", videoURLString)
					+ meta("itemprop", "width", width)
					+ meta("itemprop", "height", height)
					+ "</head></html>");
		} else if (path.startsWith("/videos/")) {
			send(exchange, 200, "text/html", "<html><body><script>\nso.addVariable(\"file\",\"" + videoURLString
					+ "\");\n</script></body></html>");
		} else if (path.startsWith("/get_video_info")) {
			String format = "itag=18&url=" + URLEncoder.encode(videoURLString, "UTF-8");
			send(exchange, 200, "application/x-www-form-urlencoded", "status=ok&title=" + code
					+ "&url_encoded_fmt_stream_map=" + URLEncoder.encode(format, "UTF-8"));
		} else if (path.endsWith(".mp4")) {
			exchange.getResponseHeaders().set("Content-Type", "video/mp4");
			exchange.sendResponseHeaders(200, video.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(video.toPath(), body);
			}
		} else {
			send(exchange, 404, "text/html", "<html><body>" + path + " was not found</body></html>");
		}
	}

	private static String find(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) return null;
		return matcher.group(1) != null ? matcher.group(1) : matcher.group(matcher.groupCount());
	}

	/**
	 * A meta tag in the attribute order the parsers match; nothing when the value is unknown.
	 */
	private static String meta(String attribute, String key, String value) {
		return value == null ? "" : "<meta " + attribute + "=\"" + key + "\" content=\"" + value + "\" />\n";
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
