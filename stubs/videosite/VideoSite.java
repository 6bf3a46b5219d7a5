/*
 * Stand-in for the video site (www.youtube.com, its thumbnail and media hosts), which can't be had
 * here: a small http server on this machine, reached as an http proxy by pointing the JVM's
 * http.proxyHost and http.proxyPort at it, so the app's own URLs stay as they are. From the
 * catalogue it is given (a folder holding catalogue.txt and the videos' MP4 audio files) it computes
 * the pages that Searcher scrapes: video results for a query and a page number, playlist results,
 * a playlist's page of tracks; the thumbnails; a video's info (title, length, thumbnail, media URL)
 * for the streamer; and the media itself, honouring Range requests.
 */
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;

public class VideoSite {
	/** Small, so that a small catalogue has several pages. */
	static final int RESULTS_PER_PAGE = 2;

	static class Video {
		String id;
		String title;
		File media;
		int seconds;
		/** Where the media's audio data (the mdat box) starts. */
		long mdat;
	}

	static class PlaylistEntry {
		String id;
		String title;
		List<String> videos = new ArrayList<String>();
	}

	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final Map<String, PlaylistEntry> playlists = new LinkedHashMap<String, PlaylistEntry>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger rangesToCut = new AtomicInteger();
	private volatile long pageDelay;
	private final HttpServer server;

	/** Reads the catalogue in folder and starts serving on a free port of 127.0.0.1. */
	public VideoSite(File folder) throws IOException {
		for (String line : Files.readAllLines(new File(folder, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("video")) {
				Video v = new Video();
				v.id = f[1];
				v.title = f[2];
				v.media = new File(folder, f[3]);
				MovieBox movie = MP4Util.parseMovie(v.media);
				v.seconds = (int) Math.round((double) movie.getDuration() / movie.getTimescale());
				v.mdat = MP4Util.findFirstAtomInFile("mdat", v.media).getOffset();
				videos.put(v.id, v);
			} else if (f[0].equals("playlist")) {
				PlaylistEntry p = new PlaylistEntry();
				p.id = f[1];
				p.title = f[2];
				Collections.addAll(p.videos, f[3].split(","));
				playlists.put(p.id, p);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Each request's URL, in arrival order. */
	public List<String> requests() {
		return requests;
	}

	/** Pages are answered millis late, as a slow network would. */
	public void delayPages(long millis) {
		pageDelay = millis;
	}

	/**
	 * The next count Range requests for the media's audio data get only half of their bytes, as a
	 * faltering network would.
	 */
	public void cutNextRanges(int count) {
		rangesToCut.set(count);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// Requests are told apart by path alone, and the Host header is only logged. Every path
		// therefore answers on every host sent through the proxy, where the real site splits
		// pages, thumbnails and media across separate hosts.
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		requests.add("http://" + host + exchange.getRequestURI().getPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		try {
			if (path.equals("/results") || path.equals("/playlist")) {
				Thread.sleep(pageDelay);
			}
			if (path.equals("/results") && "playlist".equals(query.get("filters"))) {
				send(exchange, 200, "text/html", playlistResults(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/results")) {
				send(exchange, 200, "text/html", videoResults(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/playlist") && playlists.containsKey(query.get("list"))) {
				send(exchange, 200, "text/html", playlistPage(playlists.get(query.get("list"))).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/get_video_info") && videos.containsKey(query.get("video_id"))) {
				send(exchange, 200, "application/x-www-form-urlencoded", videoInfo(videos.get(query.get("video_id"))).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/vi/") && videos.containsKey(path.split("/")[2])) {
				// Thumbnails are sent as PNG even though the URL names default.jpg; the site
				// serves JPEG.
				send(exchange, 200, "image/png", thumbnail(path.split("/")[2]));
			} else if (path.equals("/videoplayback") && videos.containsKey(query.get("id"))) {
				media(exchange, videos.get(query.get("id")));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> out = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return out;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** True when every word of the query is in the title, whatever the case. */
	private static boolean matches(String title, String query) {
		for (String word : query.toLowerCase().trim().split("\\s+")) {
			if (!title.toLowerCase().contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static <T> List<T> page(List<T> all, Map<String, String> query) {
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		int from = Math.min(all.size(), (page - 1) * RESULTS_PER_PAGE);
		return all.subList(from, Math.min(all.size(), from + RESULTS_PER_PAGE));
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String time(int seconds) {
		// Hours are not split out: 4500 seconds gives 75:00, where the site shows 1:15:00.
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	private String videoResults(Map<String, String> query) {
		List<Video> found = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if (matches(v.title, query.get("search_query"))) {
				found.add(v);
			}
		}
		StringBuilder page = new StringBuilder("<html><body><ol id=\"search-results\">\n");
		for (Video v : page(found, query)) {
			page.append("<li><div class=\"yt-lockup clearfix yt-uix-tile result-item\">")
					.append("<a href=\"/watch?v=").append(v.id).append("\"><img src=\"//i.ytimg.com/vi/").append(v.id)
					.append("/default.jpg\"></a><h3><a class=\"yt-uix-tile-link\" title=\"").append(html(v.title))
					.append("\" href=\"/watch?v=").append(v.id).append("\">").append(html(v.title))
					.append("</a></h3><span class=\"video-time\">").append(time(v.seconds)).append("</span></div></li>\n");
		}
		return page.append("</ol></body></html>\n").toString();
	}

	private String playlistResults(Map<String, String> query) {
		List<PlaylistEntry> found = new ArrayList<PlaylistEntry>();
		for (PlaylistEntry p : playlists.values()) {
			if (matches(p.title, query.get("search_query"))) {
				found.add(p);
			}
		}
		StringBuilder page = new StringBuilder("<html><body><ol id=\"search-results\">\n");
		for (PlaylistEntry p : page(found, query)) {
			page.append("<li><div class=\"yt-grid-box playlist\" data-context-item-id=\"").append(p.id)
					.append("\" data-context-item-title=\"").append(html(p.title)).append("\" data-context-item-count=\"")
					.append(p.videos.size()).append("\"><img src=\"//i.ytimg.com/vi/").append(p.videos.get(0))
					.append("/default.jpg\"><div class=\"snippet-videos\"></div></div></li>\n");
		}
		return page.append("</ol></body></html>\n").toString();
	}

	private String playlistPage(PlaylistEntry playlist) {
		StringBuilder page = new StringBuilder("<html><body><h1>").append(html(playlist.title)).append("</h1><ol>\n");
		int index = 1;
		for (String id : playlist.videos) {
			Video v = videos.get(id);
			page.append("<li><span class=\"video-index\">").append(index++).append("</span><a href=\"/watch?v=").append(v.id)
					.append("&amp;list=").append(playlist.id).append("\" title=\"").append(html(v.title))
					.append("\"><img src=\"//i.ytimg.com/vi/").append(v.id).append("/default.jpg\"></a><span class=\"video-time\">")
					.append(time(v.seconds)).append("</span><button>Add</button></li>\n");
		}
		return page.append("</ol></body></html>\n").toString();
	}

	private static String videoInfo(Video v) throws IOException {
		return "title=" + URLEncoder.encode(v.title, "UTF-8") + "&length_seconds=" + v.seconds
				+ "&thumbnail_url=" + URLEncoder.encode("http://i.ytimg.com/vi/" + v.id + "/default.jpg", "UTF-8")
				+ "&url=" + URLEncoder.encode("http://r1.googlevideo.com/videoplayback?id=" + v.id, "UTF-8");
	}

	/** A 120 by 90 picture in a colour of the video's own. */
	private static byte[] thumbnail(String id) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xFF) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 90; y++) {
			for (int x = 0; x < 120; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The media file, or the byte range "bytes=a-b" (b inclusive) of it. */
	private void media(HttpExchange exchange, Video v) throws IOException {
		byte[] data = Files.readAllBytes(v.media.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(exchange, 200, "audio/mp4", data);
			return;
		}
		String[] ends = range.substring("bytes=".length()).split("-");
		int from = Integer.parseInt(ends[0]);
		int to = ends.length > 1 ? Math.min(data.length - 1, Integer.parseInt(ends[1])) : data.length - 1;
		int length = Math.max(0, to - from + 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		exchange.getResponseHeaders().set("Content-Type", "audio/mp4");
		// Only a range that starts at or past the audio data uses up the count, so reads of the
		// file's header always arrive whole. For example, after cutNextRanges(1) the first such
		// range is cut, and the counter then stays at 0.
		boolean cut = from >= v.mdat && rangesToCut.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
		// With a length of 0, HttpServer sends the body chunked. A cut reply therefore ends
		// cleanly after half its bytes, while its Content-Range still claims the whole range.
		exchange.sendResponseHeaders(206, cut ? 0 : length);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, cut ? length / 2 : length);
		out.close();
	}
}
