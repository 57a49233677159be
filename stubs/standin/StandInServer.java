// Stand-in for the game's outside web services, on 127.0.0.1 only: the Scoreoid score API
// (/scoreoid/<function>, for ScoreoidWrapper), the Facebook Graph profile pictures
// (/graph/<id>/picture, for WebTexture) and the game's level server (/levels/<function>, for
// GameHelper). Everything is kept in memory; level updates are read from a folder of LevelN.xml.
// Run: java stubs/standin/StandInServer.java <port> [levelUpdatesDir]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
	// Win and fail statistics in arrival order, e.g. "submitWin level=3 move=5 score=1200 fail=1".
	public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
	// Scoreoid data: username -> its scores as {difficulty, score, data}; "username/field" -> value.
	public final Map<String, List<String[]>> scores = Collections.synchronizedMap(new HashMap<String, List<String[]>>());
	public final Map<String, String> fields = Collections.synchronizedMap(new HashMap<String, String>());
	private final File _levelDir;
	private final HttpServer _server;

	private StandInServer(int port, File levelDir) throws IOException {
		_levelDir = levelDir;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				send(ex, 500, "text/plain", ("" + e).getBytes(StandardCharsets.UTF_8));
			}
		});
		_server.start();
	}

	// levelDir may be null: then there are no level updates. Port 0 picks a free port (see port()).
	public static StandInServer start(int port, File levelDir) throws IOException {
		return new StandInServer(port, levelDir);
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		Matcher m = Pattern.compile("/graph/([^/]+)/picture").matcher(path);
		if (m.matches()) {
			int w = Integer.parseInt(p.getOrDefault("width", "50")), h = Integer.parseInt(p.getOrDefault("height", "50"));
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			// Each picture is a plain block of one colour, taken from the hash of the id in the
			// path and sized by the width and height parameters (50 by 50 if they are not given),
			// whereas the Graph API serves the user's own profile photo.
			g.setColor(new Color(m.group(1).hashCode() & 0xffffff));
			g.fillRect(0, 0, w, h);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			send(ex, 200, "image/jpeg", out.toByteArray());
		} else if (path.startsWith("/scoreoid/")) {
			String xml = scoreoid(path.substring(10), p);
			send(ex, xml == null ? 404 : 200, "text/xml", (xml == null ? "<error>unknown function</error>" : xml).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/levels/")) {
			byte[] body = levels(path.substring(8), p);
			send(ex, body == null ? 404 : 200, "text/xml", body == null ? "<error>not found</error>".getBytes() : body);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	private synchronized String scoreoid(String fn, Map<String, String> p) {
		String user = p.getOrDefault("username", "");
		int limit = Integer.parseInt(p.getOrDefault("limit", "" + Integer.MAX_VALUE));
		if (fn.equals("createScore")) {
			scores.computeIfAbsent(user, k -> new ArrayList<String[]>())
					.add(new String[] { p.getOrDefault("difficulty", "0"), p.getOrDefault("score", "0"), p.getOrDefault("data", "") });
			return "<success>The score has been saved</success>";
		} else if (fn.equals("getPlayerScores")) {
			List<String[]> mine = scores.getOrDefault(user, Collections.<String[]>emptyList());
			StringBuilder sb = new StringBuilder("<scores>");
			for (String[] s : mine.subList(0, Math.min(limit, mine.size())))
				sb.append(score(s));
			return sb.append("</scores>").toString();
		} else if (fn.equals("getBestScores")) {
			// Each listed player's best score at that difficulty; players without one are left out.
			List<String[]> best = new ArrayList<String[]>();
			for (String u : new LinkedHashSet<String>(List.of(p.getOrDefault("usernames", "").split(",")))) {
				String[] b = null;
				for (String[] s : scores.getOrDefault(u, Collections.<String[]>emptyList()))
					if (s[0].equals(p.get("difficulty")) && (b == null || Long.parseLong(s[1]) > Long.parseLong(b[2])))
						b = new String[] { u, s[0], s[1], s[2] };
				if (b != null)
					best.add(b);
			}
			best.sort((a, b) -> Long.compare(Long.parseLong(a[2]), Long.parseLong(b[2])) * ("asc".equals(p.get("order")) ? 1 : -1));
			StringBuilder sb = new StringBuilder("<players>");
			for (String[] b : best.subList(0, Math.min(limit, best.size())))
				sb.append("<player username=\"" + esc(b[0]) + "\">" + score(new String[] { b[1], b[2], b[3] }) + "</player>");
			return sb.append("</players>").toString();
		} else if (fn.equals("updatePlayerField")) {
			fields.put(user + "/" + p.get("field"), p.getOrDefault("value", ""));
			return "<success>The field has been updated</success>";
		} else if (fn.equals("getPlayerField")) {
			// The root's text is the value; an unset field reads as 0.
			String f = p.getOrDefault("field", "field");
			return "<" + f + ">" + esc(fields.getOrDefault(user + "/" + f, "0")) + "</" + f + ">";
		}
		return null;
	}

	private String score(String[] s) {
		return "<score difficulty=\"" + esc(s[0]) + "\" score=\"" + esc(s[1]) + "\" data=\"" + esc(s[2]) + "\"/>";
	}

	private byte[] levels(String fn, Map<String, String> p) throws IOException {
		if (fn.equals("listLevel")) {
			TreeMap<Integer, String> found = new TreeMap<Integer, String>();
			String[] names = _levelDir == null ? null : _levelDir.list();
			for (String n : names == null ? new String[0] : names)
				if (n.matches("Level\\d+\\.xml"))
					found.put(Integer.parseInt(n.replaceAll("\\D", "")), n);
			StringBuilder sb = new StringBuilder("<levels>");
			for (int n : found.keySet())
				sb.append("<level value=\"" + n + "\"/>");
			return sb.append("</levels>").toString().getBytes(StandardCharsets.UTF_8);
		} else if (fn.equals("getLevel")) {
			File f = new File(_levelDir, "Level" + Integer.parseInt(p.getOrDefault("level", "0")) + ".xml");
			return _levelDir != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} else if (fn.equals("submitWin") || fn.equals("submitFail")) {
			StringBuilder line = new StringBuilder(fn);
			for (String k : fn.equals("submitWin") ? new String[] { "level", "move", "score", "fail" } : new String[] { "level", "item" })
				line.append(" " + k + "=" + p.getOrDefault(k, ""));
			stats.add(line.toString());
			System.out.println(line);
			return "<success>1</success>".getBytes();
		}
		return null;
	}

	private static void parse(String form, Map<String, String> p) {
		if (form == null || form.isEmpty())
			return;
		for (String kv : form.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
