/*
 * Replacement, for runs and tests here, of the two servers that the app reaches and that can't be
 * had (JDK only). Both answer on one port, told apart by the Host header; the app reaches them
 * through the JVM's http.proxyHost/http.proxyPort, its URLs unchanged.
 * - The forecast site (www.dmi.dk): a region's list of forecast images as JSON, and the Wind and
 *   WindDirection PNGs, rendered from a forecast data file in the palette and arrows that the app
 *   reads. The run is the latest of 00, 06, 12 and 18 GMT.
 * - The app's server (windalert.author.example): spot list, submit, modify, chat and push
 *   registration, kept in memory from a spot file.
 * Run alone: java stubs/servers/replacement/Servers.java PORT stubs/forecast.txt stubs/windspots.txt
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Servers {
	/** The palette of the Wind images, a colour per 2 m/s from 0. */
	static final int[] PALETTE = { 0x9696ff, 0xff, 0x80ff, 0xffff, 0xff32, 0xaaff55, 0xffff00, 0xffb100, 0xff8000,
			0xff0000, 0xc80000, 0x960000, 0xff00ff, 0xa000ff, 0x6400ff, 0x4600ff };
	static final Map<String, int[]> MAP_SIZES = Map.of("danmark", new int[] { 640, 635 }, "baltic",
			new int[] { 640, 667 }, "northsea", new int[] { 640, 715 });
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
	static final Pattern IMAGE = Pattern.compile("/fileadmin/SeaForecast/(\\w+)/(\\d{8}_\\d{4})_(\\d{8}_\\d{4})_(Wind|WindDirection)\\.png");

	public static class Spot {
		public int id;
		public String status, name;
		public double lat, lon;
	}

	public final List<Spot> spots = new ArrayList<Spot>();
	public final Map<Integer, List<String>> chats = new HashMap<Integer, List<String>>();
	/** Push registration id to the spot its phone watches. */
	public final Map<String, Integer> registrations = new HashMap<String, Integer>();
	private volatile List<String[]> forecast;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private HttpServer server;

	public Servers(Path forecastFile, Path spotsFile) throws IOException {
		setForecast(forecastFile);
		for (String[] f : rows(spotsFile, ";")) {
			Spot s = new Spot();
			s.id = Integer.parseInt(f[0]);
			s.status = f[1];
			s.lat = Double.parseDouble(f[2]);
			s.lon = Double.parseDouble(f[3]);
			s.name = f[4];
			spots.add(s);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Serving on port " + new Servers(Path.of(args[1]), Path.of(args[2])).start(Integer.parseInt(args[0])));
	}

	private static List<String[]> rows(Path file, String separator) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.trim().split(separator));
		return rows;
	}

	public synchronized void setForecast(Path file) throws IOException {
		forecast = rows(file, "\\s+");
		images.clear();
	}

	/** Port 0 takes a free port; the port taken is returned. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		try {
			if (host.equals("www.dmi.dk"))
				body = forecastSite(path, q);
			else if (host.equals("windalert.author.example"))
				body = appServer(path, q);
		} catch (RuntimeException e) {
			body = null;
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}

	// The forecast site

	private byte[] forecastSite(String path, Map<String, String> q) throws IOException {
		String regionPath = q.get("url_region");
		if (path.equals("/hav/udsigter/havprognoser/") && regionPath != null) {
			String region = regionPath.replace("fileadmin/SeaForecast/", "");
			if (!MAP_SIZES.containsKey(region))
				return null;
			ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
			ZonedDateTime run = now.truncatedTo(ChronoUnit.DAYS).plusHours(now.getHour() / 6 * 6);
			List<String> list = new ArrayList<String>();
			for (int h = 0; h <= 48; h++)
				for (String kind : new String[] { "Wind", "WindDirection" })
					list.add(String.format("../../../fileadmin/SeaForecast/%s/%s_%s_%s.png", region, STAMP.format(run),
							STAMP.format(run.plusHours(h)), kind));
			return json(list).getBytes(StandardCharsets.UTF_8);
		}
		Matcher m = IMAGE.matcher(path);
		if (!m.matches() || !MAP_SIZES.containsKey(m.group(1)))
			return null;
		long hour = ChronoUnit.HOURS.between(java.time.LocalDateTime.parse(m.group(2), STAMP), java.time.LocalDateTime.parse(m.group(3), STAMP));
		double[] wind = windAt(m.group(1), hour);
		// NaN in the forecast file: the site has no image of that kind for the hour.
		if (Double.isNaN(wind[m.group(4).equals("Wind") ? 0 : 1]))
			return null;
		synchronized (this) {
			if (!images.containsKey(path))
				images.put(path, png(m.group(4).equals("Wind") ? speedImage(m.group(1), wind[0]) : directionImage(m.group(1), wind[1])));
			return images.get(path);
		}
	}

	/** Speed and from-direction: the last line of the region, or of all, at or before the hour. */
	double[] windAt(String region, long hour) {
		double[] wind = { 0, 0 };
		long best = -1;
		for (String[] f : forecast) {
			long h = Long.parseLong(f[1]);
			if ((f[0].equals("*") || f[0].equals(region)) && h <= hour && h >= best) {
				best = h;
				wind = new double[] { Double.parseDouble(f[2]), Double.parseDouble(f[3]) };
			}
		}
		return wind;
	}

	/** The whole map in the palette colour of the speed's 2 m/s band. */
	private static BufferedImage speedImage(String region, double speed) {
		int[] size = MAP_SIZES.get(region);
		BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(PALETTE[Math.min(PALETTE.length - 1, (int) (speed / 2))]));
		g.fillRect(0, 0, size[0], size[1]);
		g.dispose();
		return img;
	}

	/**
	 * Transparent, with a solid arrow every 20 px pointing where the wind blows: a long shaft and a
	 * small head, not anti-aliased.
	 */
	private static BufferedImage directionImage(String region, double from) {
		int[] size = MAP_SIZES.get(region);
		BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(Color.BLACK);
		for (int x = 10; x < size[0]; x += 20)
			for (int y = 10; y < size[1]; y += 20) {
				Graphics2D a = (Graphics2D) g.create();
				a.translate(x, y);
				// Blowing towards from+180; rotating by -90 more turns +x (east) to screen north.
				a.rotate(Math.toRadians(from + 180 - 90));
				a.drawLine(-7, 0, 6, 0);
				a.fill(new Polygon(new int[] { 7, 4, 4 }, new int[] { 0, -2, 2 }, 3));
				a.dispose();
			}
		g.dispose();
		return img;
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// The app's server

	private synchronized byte[] appServer(String path, Map<String, String> q) {
		String action = q.getOrDefault("action", "");
		String answer = null;
		if (path.equals("/windspots.php") && action.equals("list")) {
			List<String> list = new ArrayList<String>();
			for (Spot s : spots)
				list.add(String.format(java.util.Locale.ROOT, "{\"id\":%d,\"name\":%s,\"lat\":%f,\"lon\":%f,\"status\":%s}",
						s.id, quote(s.name), s.lat, s.lon, quote(s.status)));
			answer = "[" + String.join(",", list) + "]";
		} else if (path.equals("/windspots.php") && action.equals("add")) {
			Spot s = new Spot();
			for (Spot o : spots)
				s.id = Math.max(s.id, o.id);
			s.id++;
			s.status = "new";
			s.name = q.get("name");
			s.lat = Double.parseDouble(q.get("lat"));
			s.lon = Double.parseDouble(q.get("lon"));
			spots.add(s);
			answer = json(List.of("" + s.id));
		} else if (path.equals("/windspots.php") && action.equals("modify")) {
			for (Spot s : spots)
				if (s.id == Integer.parseInt(q.get("id"))) {
					s.status = q.get("status");
					s.name = q.get("name");
					answer = json(List.of("" + s.id));
				}
		} else if (path.equals("/chat.php") && (action.equals("get") || action.equals("post"))) {
			List<String> chat = chats.computeIfAbsent(Integer.parseInt(q.get("id")), id -> new ArrayList<String>());
			if (action.equals("post"))
				chat.add(q.get("nick") + ": " + q.get("msg"));
			int max = Integer.parseInt(q.get("max"));
			answer = json(chat.subList(Math.max(0, chat.size() - max), chat.size()));
		} else if (path.equals("/c2dm.php") && action.equals("register")) {
			registrations.put(q.get("regid"), Integer.parseInt(q.get("id")));
			answer = json(List.of("1"));
		}
		return answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
	}

	static String json(List<String> strings) {
		List<String> quoted = new ArrayList<String>();
		for (String s : strings)
			quoted.add(quote(s));
		return "[" + String.join(",", quoted) + "]";
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}
}
