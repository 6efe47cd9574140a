/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on a loopback port
 * that computes every answer from stubs/data.json. It serves the API under ApiRequest.SERVER_URL's
 * path, and the files the app fetches by URL: VAST documents, media files, HLS playlists and
 * segments, and the update file. Tests and the start run it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	public static final String API_PATH = "/CProjectTest/";

	private final HttpServer server;
	private final String base;
	private final JSONObject data;
	private final Map<String, List<String>> votes = new HashMap<String, List<String>>();

	/**
	 * Starts serving on the given loopback port; 0 takes a free one.
	 */
	public ApiServer(int port) throws IOException, JSONException {
		data = new JSONObject(read(ApiServer.class.getResourceAsStream("/data.json")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** The address of this server, without a trailing slash. */
	public String base() {
		return base;
	}

	/** The data every answer is computed from; a test may change it. */
	public JSONObject data() {
		return data;
	}

	public synchronized int votesFor(String participantId) {
		return votersOf(participantId).size();
	}

	/** The user ids that voted for the participant, in order. */
	public synchronized List<String> votersOf(String participantId) {
		List<String> users = votes.get(participantId);
		return users == null ? new ArrayList<String>() : users;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith(API_PATH)) {
			JSONObject answer = api(path.substring(API_PATH.length()), form(read(ex.getRequestBody())));
			int status = answer == null ? 404 : 200;
			if (answer == null) {
				answer = fail("Unknown command");
			}
			send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/vast/") && data.getJSONObject("ads").has(path.substring(6))) {
			String id = path.substring(6);
			String vast = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"><Ad id=\"" + id
					+ "\"><InLine><AdTitle>" + data.getJSONObject("ads").getJSONObject(id).getString("title")
					+ "</AdTitle><Creatives><Creative><Linear><MediaFiles>\n<MediaFile delivery=\"progressive\" type=\"video/mp4\">\n  "
					+ base + "/media/ad-" + id + ".mp4\n</MediaFile>\n</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n";
			send(ex, 200, "application/xml", vast.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/update")) {
			JSONObject update = data.getJSONObject("update");
			String text = update.getInt("version") + "\n" + url(update.getString("apk")) + "\n";
			send(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/hls/")) {
			hls(ex, path.substring(5).split("/"));
		} else if (path.startsWith("/media/") || path.startsWith("/files/")) {
			// Media and file paths answer with the short text "bytes of " plus the path, with
			// status 200 for any name. A real server would send the actual media or file contents
			// and would not answer every path.
			send(ex, 200, "application/octet-stream", ("bytes of " + path).getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The API commands, as ApiRequest posts them. Null for an unknown command.
	 */
	private JSONObject api(String command, Map<String, String> form) throws JSONException {
		JSONObject ret = new JSONObject();
		if (command.equals("GetChannelList") || command.equals("getGoodieList")) {
			JSONArray chs = new JSONArray();
			for (JSONObject ch : list(data, "channels")) {
				if (command.equals("GetChannelList") || ch.getBoolean("goodie")) {
					chs.put(channel(ch));
				}
			}
			return ret.put("channels", chs);
		} else if (command.startsWith("GetVideoList")) {
			// ApiRequest appends the channel number to the command.
			for (JSONObject ch : list(data, "channels")) {
				if (ch.getString("no").equals(command.substring("GetVideoList".length()))) {
					return ret.put("videos", videos(ch)).put("schedule", schedule(ch));
				}
			}
			return ret.put("videos", new JSONArray()).put("schedule", new JSONArray());
		} else if (command.equals("GetLatestVideoList") || command.equals("SearchVideo")) {
			String query = form.get("query");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject ch : list(data, "channels")) {
				for (JSONObject v : list(ch, "videos")) {
					if (query == null || v.getString("title").contains(query)
							|| v.getJSONObject("metadata").getString("description").contains(query)) {
						found.add(v);
					}
				}
			}
			if (query == null) {
				// Newest activated first.
				found.sort((a, b) -> Integer.compare(b.optInt("activated"), a.optInt("activated")));
			}
			JSONArray videos = new JSONArray();
			for (JSONObject v : found) {
				videos.put(video(v, chOf(v)));
			}
			return ret.put("videos", videos);
		} else if (command.equals("GetEventList")) {
			JSONArray events = new JSONArray();
			for (JSONObject ev : list(data, "events")) {
				if (ev.getString("type").equals(form.get("type"))) {
					events.put(event(ev));
				}
			}
			return ret.put("events", events);
		} else if (command.equals("getEventInfo")) {
			JSONObject ev = find(list(data, "events"), form.get("event_id"));
			if (ev == null) {
				return fail("No such event");
			}
			JSONArray pars = new JSONArray();
			for (JSONObject p : list(ev, "participants")) {
				pars.put(new JSONObject().put("id", p.getString("id")).put("thumbnail", "")
						.put("name", p.getString("name"))
						.put("current_state", votesFor(p.getString("id")) + " 票").put("links", new JSONArray()));
			}
			return ret.put("event", event(ev)).put("participants", pars);
		} else if (command.equals("Vote")) {
			JSONObject ev = find(list(data, "events"), form.get("event_id"));
			if (ev == null || find(list(ev, "participants"), form.get("participant_id")) == null) {
				return fail("No such event or participant");
			}
			synchronized (this) {
				List<String> users = votersOf(form.get("participant_id"));
				users.add(form.get("user_id"));
				votes.put(form.get("participant_id"), users);
			}
			return ret.put("Result", "Success");
		} else if (command.equals("GetAdList")) {
			JSONArray ads = new JSONArray();
			for (JSONObject ch : list(data, "channels")) {
				JSONObject v = find(list(ch, "videos"), form.get("video_id"));
				for (JSONObject ad : v == null ? new ArrayList<JSONObject>() : list(v, "ads")) {
					ads.put(new JSONObject().put("bookmark", ad.getLong("bookmark"))
							.put("vast_url", base + "/vast/" + ad.getString("ad")));
				}
			}
			return ret.put("ads", ads);
		}
		return null;
	}

	private JSONObject channel(JSONObject ch) throws JSONException {
		return new JSONObject().put("no", ch.getString("no")).put("thumbnail", "")
				.put("category", ch.getString("category")).put("title", ch.getString("title"))
				.put("highlight_videos", videos(ch)).put("schedule", schedule(ch));
	}

	private JSONArray videos(JSONObject ch) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject v : list(ch, "videos")) {
			ret.put(video(v, ch));
		}
		return ret;
	}

	/**
	 * The schedule: each video at its start time, in the order of the data.
	 */
	private JSONArray schedule(JSONObject ch) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject v : list(ch, "videos")) {
			ret.put(new JSONObject().put("video_id", v.getString("id")).put("start_date", date(v.getInt("start")))
					.put("duration", v.getJSONObject("metadata").getLong("duration")));
		}
		return ret;
	}

	private JSONObject video(JSONObject v, JSONObject ch) throws JSONException {
		JSONArray events = new JSONArray();
		for (int i = 0; v.has("events") && i < v.getJSONArray("events").length(); i++) {
			events.put(event(find(list(data, "events"), v.getJSONArray("events").getString(i))));
		}
		return new JSONObject().put("id", v.getString("id")).put("url", url(v.getString("url")))
				.put("chno", ch.getString("no")).put("thumbnail", "").put("title", v.getString("title"))
				.put("activated", date(v.getInt("activated"))).put("metadata", v.getJSONObject("metadata"))
				.put("events", events);
	}

	private JSONObject event(JSONObject ev) throws JSONException {
		long now = System.currentTimeMillis();
		long start = now + ev.getInt("start") * 1000L;
		long end = now + ev.getInt("end") * 1000L;
		String state = now < start ? "即將開始" : now < end ? "進行中" : "已結束";
		return new JSONObject().put("id", ev.getString("id")).put("start_date", date(ev.getInt("start")))
				.put("end_date", date(ev.getInt("end"))).put("thumbnail", "").put("title", ev.getString("title"))
				.put("current_state", state).put("links", new JSONArray()).put("popularity", ev.getInt("popularity"));
	}

	/**
	 * /hls/ID/master.m3u8 lists one stream per bandwidth, /hls/ID/BW.m3u8 that stream's segments
	 * and /hls/ID/BW-N.ts its segment N, whose bytes name both.
	 */
	private void hls(HttpExchange ex, String[] parts) throws IOException, JSONException {
		JSONObject hls = data.getJSONObject("hls");
		JSONArray bandwidths = hls.getJSONArray("bandwidths");
		StringBuilder out = new StringBuilder("#EXTM3U\n");
		String file = parts.length == 2 ? parts[1] : "";
		if (file.equals("master.m3u8")) {
			for (int i = 0; i < bandwidths.length(); i++) {
				out.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bandwidths.getInt(i))
						.append(",RESOLUTION=").append(160 * (i + 1)).append('x').append(90 * (i + 1)).append('\n')
						.append(bandwidths.getInt(i)).append(".m3u8\n");
			}
		} else if (file.endsWith(".m3u8")) {
			out.append("#EXT-X-TARGETDURATION:").append(hls.getInt("target_duration")).append('\n')
					.append("#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < hls.getInt("segments"); i++) {
				out.append("#EXTINF:").append(hls.getInt("target_duration")).append(",\n")
						.append(file.replace(".m3u8", "-" + i + ".ts")).append('\n');
			}
			out.append("#EXT-X-ENDLIST\n");
		} else if (file.endsWith(".ts")) {
			// The segment body is only the text "segment ID/BW-N.ts", and its status is 200
			// whatever the segment number. A real HLS server would send MPEG transport stream data
			// and would not accept a segment beyond the playlist.
			send(ex, 200, "video/mp2t", ("segment " + parts[0] + "/" + file).getBytes(StandardCharsets.UTF_8));
			return;
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/vnd.apple.mpegurl", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject chOf(JSONObject video) throws JSONException {
		for (JSONObject ch : list(data, "channels")) {
			if (find(list(ch, "videos"), video.getString("id")) != null) {
				return ch;
			}
		}
		return null;
	}

	private static JSONObject fail(String detail) throws JSONException {
		return new JSONObject().put("Result", "Fail").put("Detail", detail);
	}

	private static JSONObject find(List<JSONObject> items, String id) throws JSONException {
		for (JSONObject item : items) {
			if (item.getString("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static List<JSONObject> list(JSONObject parent, String key) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray arr = parent.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			ret.add(arr.getJSONObject(i));
		}
		return ret;
	}

	private String url(String path) {
		return path.startsWith("/") ? base + path : path;
	}

	private static String date(int secondsFromNow) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + secondsFromNow * 1000L));
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> ret = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				ret.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return ret;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = in.read(b); n > 0; n = in.read(b)) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
