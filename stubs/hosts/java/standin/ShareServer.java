/*
 * Stand-in for the app's server (api.php at HttpAsync.urlServer), which can't be had: a small working
 * server on 127.0.0.1 (JDK com.sun.net.httpserver, free port) answering every f= that HttpAsync sends.
 * Users, creations, ratings, downloads and files are kept in memory. The calling account is the email
 * between the first and last ':' of the multipart token part (as the sign-in stand-in makes it).
 * Replies are JSON {error_code, status, error, data} (codes as in McraftErrors); creation files and
 * downloadables are application/octet-stream zips; images are plain one-colour PNGs (no renderer).
 * Start: ShareServer s = ShareServer.start(adminEmailOrNull); HttpAsync.urlServer = s.url();
 * HttpAsync.apiURL = s.url() + "api.php"; ... s.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ShareServer {
	static final int OK = 1, EMAIL_EXISTS = 1000, NICKNAME_EXISTS = 1002, NICKNAME_INVALID = 1003,
		USER_NOT_FOUND = 1006, CREATION_NOT_FOUND = 1008, INVALID_RATING = 1009, ALREADY_RATED = 1010,
		INVALID_FUNCTION = 1011, NO_CREATION_NAME = 1012, NO_CREATION_DESCRIPTION = 1013,
		NO_CREATION_CATEGORY = 1014, INSERT_CREATION_FAILED = 1015, UPLOAD_FILE_MISSING = 1017,
		PERMISSION_DENIED = 1019, BAD_USER_KEY = 9999;
	private static final int[] COLOURS = { 0x4CAF50, 0x2196F3, 0xFFC107, 0xF44336 };

	static class Fail extends RuntimeException {
		final int code;
		Fail(int code) { super("error " + code); this.code = code; }
	}
	static class Bin {
		final String type; final byte[] bytes;
		Bin(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
	}
	static class U {
		String k, e, n, created, lastDl = "", lastUp = "";
		int al, nd, nu;
	}
	static class C {
		String k, n, d, time;
		int c, p, dd = 1, sx, sy, sz, nd, seq;
		U u;
		byte[] file;
		Map<String, Integer> ratings = new HashMap<String, Integer>();
		float avg() {
			float s = 0;
			for (int r : ratings.values()) s += r;
			return ratings.isEmpty() ? 0 : s / ratings.size();
		}
		int vol() { return sx * sy * sz; }
	}

	private final HttpServer http;
	private final String adminEmail;
	private final List<U> users = new ArrayList<U>();
	private final Map<String, C> creations = new LinkedHashMap<String, C>();
	private final Random rnd = new Random();
	private int seq;

	private ShareServer(String adminEmail) throws IOException {
		this.adminEmail = adminEmail;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/api.php", this::handle);
		http.start();
	}
	public static ShareServer start(String adminEmail) {
		try {
			return new ShareServer(adminEmail);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
	public void stop() { http.stop(0); }

	private synchronized void handle(HttpExchange x) throws IOException {
		Object data;
		int code = OK;
		try {
			Map<String, String> q = parseQuery(x.getRequestURI().getRawQuery());
			Map<String, Object> parts = parseMultipart(x.getRequestHeaders().getFirst("Content-Type"), readAll(x.getRequestBody()));
			data = call(q.containsKey("f") ? q.get("f") : "", q, parts);
		} catch (Fail f) {
			code = f.code;
			data = null;
		}
		Bin out = data instanceof Bin ? (Bin) data : new Bin("application/json",
			("{\"error_code\":" + code + ",\"status\":\"" + (code == OK ? "OK" : "ERROR") + "\",\"error\":\""
				+ (code == OK ? "" : "error " + code) + "\",\"data\":" + (data == null ? "null" : data) + "}").getBytes(StandardCharsets.US_ASCII));
		x.getResponseHeaders().set("Content-Type", out.type);
		x.sendResponseHeaders(200, out.bytes.length);
		OutputStream os = x.getResponseBody();
		os.write(out.bytes);
		os.close();
	}

	private Object call(String f, Map<String, String> q, Map<String, Object> parts) throws IOException {
		U me = me(parts, false);
		switch (f) {
			case "userNotFound":
				if (!q.getOrDefault("email", "").isEmpty() && byEmail(q.get("email")) != null) throw new Fail(EMAIL_EXISTS);
				if (!q.getOrDefault("nickname", "").isEmpty() && byNick(q.get("nickname")) != null) throw new Fail(NICKNAME_EXISTS);
				return null;
			case "getUser": {
				U u = null;
				for (U o : users) {
					if (o.k.equals(q.get("key")) || o.e.equalsIgnoreCase(q.getOrDefault("email", "")) || o.n.equalsIgnoreCase(q.getOrDefault("nickname", ""))) u = o;
				}
				if (u == null) throw new Fail(USER_NOT_FOUND);
				return json(u, me == u || me != null && me.al > 0);
			}
			case "verifyUser": {
				String email = email(parts);
				if (email == null) throw new Fail(BAD_USER_KEY);
				if (me == null) throw new Fail(USER_NOT_FOUND);
				return json(me, true);
			}
			case "createUser": {
				String email = email(parts);
				if (email == null) throw new Fail(BAD_USER_KEY);
				if (me != null) throw new Fail(EMAIL_EXISTS);
				U u = new U();
				u.n = nickname(text(parts, "nickname"), null);
				u.e = email;
				u.k = newKey();
				u.al = email.equalsIgnoreCase(adminEmail) ? 1 : 0;
				u.created = now();
				users.add(u);
				return json(u, true);
			}
			case "changeNickname":
				me = me(parts, true);
				me.n = nickname(text(parts, "nickname"), me);
				return json(me, true);
			case "getCreationData":
				return json(find(q.get("key"), me), false);
			case "deleteCreation": {
				me = me(parts, true);
				C c = find(q.get("key"), me);
				if (c.u != me && me.al == 0) throw new Fail(PERMISSION_DENIED);
				creations.remove(c.k);
				return "{\"k\":" + str(c.k) + "}";
			}
			case "rateCreation": {
				me = me(parts, true);
				C c = find(q.get("key"), me);
				int r = num(q.get("rating"), 0);
				if (r < 1 || r > 5) throw new Fail(INVALID_RATING);
				if (c.ratings.containsKey(me.k)) throw new Fail(ALREADY_RATED);
				c.ratings.put(me.k, r);
				return json(c, false);
			}
			case "getLastNCreations":
			case "getCreationKeys": {
				boolean keys = f.equals("getCreationKeys");
				StringBuilder sb = new StringBuilder("[");
				for (C c : list(keys ? q : new HashMap<String, String>(), me, num(q.get("n"), 0))) {
					sb.append(sb.length() > 1 ? "," : "").append(keys ? str(c.k) : json(c, false));
				}
				// No creations come back as no data, which the app's lists show as such.
				return sb.length() == 1 ? null : sb.append("]").toString();
			}
			case "getCreationsByKeys": {
				StringBuilder sb = new StringBuilder("[");
				for (String k : text(parts, "keys").split(",")) {
					C c = creations.get(k);
					if (c != null && (c.p != 2 || c.u == me)) sb.append(sb.length() > 1 ? "," : "").append(json(c, "tiny".equals(q.get("show"))));
				}
				return sb.append("]").toString();
			}
			case "getCreationFile":
				return new Bin("application/octet-stream", find(q.get("key"), me).file);
			case "getDownloadablesFile": {
				C c = find(q.get("key"), me);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ZipOutputStream zo = new ZipOutputStream(bo);
				zo.putNextEntry(new ZipEntry(c.k + "/" + c.k + ".zip"));
				zo.write(c.file);
				for (int d = 1; d <= 4; d++) {
					for (String t : new String[] { "image", "thumb" }) {
						zo.putNextEntry(new ZipEntry(c.k + "/" + t + d + ".png"));
						zo.write(png(t, d));
					}
				}
				zo.close();
				c.nd++;
				if (me != null) {
					me.nd++;
					me.lastDl = now();
				}
				return new Bin("application/octet-stream", bo.toByteArray());
			}
			case "getimage":
				find(q.get("key"), me);
				return new Bin("image/png", png(q.get("type"), num(q.get("dir"), 1)));
			case "uploadCreation": {
				me = me(parts, true);
				C c = new C();
				c.u = me;
				edit(c, parts, me, true);
				if (!(parts.get("creation_file") instanceof byte[])) throw new Fail(UPLOAD_FILE_MISSING);
				c.file = (byte[]) parts.get("creation_file");
				try {
					ZipInputStream zi = new ZipInputStream(new ByteArrayInputStream(c.file));
					for (ZipEntry e = zi.getNextEntry(); !e.getName().equals("creation.dat"); e = zi.getNextEntry());
					DataInputStream in = new DataInputStream(zi);
					c.sx = in.readInt();
					c.sy = in.readInt();
					c.sz = in.readInt();
				} catch (Exception e) {
					throw new Fail(INSERT_CREATION_FAILED);
				}
				if (c.sx <= 0 || c.sy <= 0 || c.sz <= 0) throw new Fail(INSERT_CREATION_FAILED);
				c.k = newKey();
				c.seq = ++seq;
				c.time = me.lastUp = now();
				me.nu++;
				creations.put(c.k, c);
				return json(c, false);
			}
			case "updateCreation": {
				me = me(parts, true);
				C c = find(q.get("key"), me);
				if (c.u != me && me.al == 0) throw new Fail(PERMISSION_DENIED);
				edit(c, parts, me, false);
				return json(c, false);
			}
			default:
				throw new Fail(INVALID_FUNCTION);
		}
	}

	// Checks every field first, then sets those given; an upload must give name, description and category.
	private static void edit(C c, Map<String, Object> parts, U me, boolean upload) {
		String n = (String) parts.get("name"), d = (String) parts.get("description");
		int cat = num((String) parts.get("category"), upload ? -1 : c.c), p = num((String) parts.get("privacy"), c.p);
		int dd = num((String) parts.get("default_direction"), c.dd);
		if (upload ? n == null || n.trim().isEmpty() : n != null && n.trim().isEmpty()) throw new Fail(NO_CREATION_NAME);
		if (upload ? d == null || d.trim().isEmpty() : d != null && d.trim().isEmpty()) throw new Fail(NO_CREATION_DESCRIPTION);
		if (cat < 1 || cat > 7) throw new Fail(NO_CREATION_CATEGORY);
		if (p != c.p && me.al == 0 || p < 0 || p > 2) throw new Fail(PERMISSION_DENIED);
		if (n != null) c.n = n.trim();
		if (d != null) c.d = d.trim();
		c.c = cat;
		c.p = p;
		if (dd >= 1 && dd <= 4) c.dd = dd;
	}

	// Lists leave out unlisted and private creations except the caller's own.
	private List<C> list(Map<String, String> q, U me, int n) {
		String st = q.getOrDefault("st", "last_n"), user = q.get("s_user_key");
		int cat = num(q.get("s_category"), -1);
		String[] words = q.getOrDefault("solr_q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		final Map<C, Integer> hits = new HashMap<C, Integer>();
		List<C> l = new ArrayList<C>();
		for (C c : creations.values()) {
			int h = 0;
			for (String w : words) {
				if (!w.isEmpty() && (c.n + " " + c.d).toLowerCase(Locale.ROOT).contains(w)) h++;
			}
			hits.put(c, h);
			if ((c.p == 0 || c.u == me) && (cat < 0 || c.c == cat) && (user == null || c.u.k.equals(user))
				&& (h > 0 || !st.equals("search"))) l.add(c);
		}
		Comparator<C> by = st.equals("downloads") ? Comparator.comparingInt((C c) -> c.nd)
			: st.equals("rating") ? Comparator.comparingDouble((C c) -> c.avg())
			: st.equals("volume") ? Comparator.comparingInt((C c) -> c.vol())
			: st.equals("search") ? Comparator.comparingInt((C c) -> hits.get(c)) : Comparator.comparingInt((C c) -> 0);
		l.sort(by.thenComparingInt((C c) -> c.seq).reversed());
		return n > 0 && l.size() > n ? l.subList(0, n) : l;
	}

	private C find(String key, U me) {
		C c = key == null ? null : creations.get(key);
		if (c == null || c.p == 2 && c.u != me && (me == null || me.al == 0)) throw new Fail(CREATION_NOT_FOUND);
		return c;
	}
	private static String email(Map<String, Object> parts) {
		String t = text(parts, "token");
		int a = t.indexOf(':'), b = t.lastIndexOf(':');
		return a < 0 || b <= a + 1 ? null : t.substring(a + 1, b);
	}
	private U me(Map<String, Object> parts, boolean needed) {
		String email = email(parts);
		U u = email == null ? null : byEmail(email);
		if (u == null && needed) throw new Fail(BAD_USER_KEY);
		return u;
	}
	private U byEmail(String e) {
		for (U u : users) if (u.e.equalsIgnoreCase(e)) return u;
		return null;
	}
	private U byNick(String n) {
		for (U u : users) if (u.n.equalsIgnoreCase(n)) return u;
		return null;
	}
	// 4-32 letters, digits and inner spaces; taken by another account -> NICKNAME_EXISTS.
	private String nickname(String n, U me) {
		if (n.length() < 4 || n.length() > 32 || n.startsWith(" ") || n.endsWith(" ")) throw new Fail(NICKNAME_INVALID);
		for (char ch : n.toCharArray()) {
			if (!Character.isLetterOrDigit(ch) && ch != ' ') throw new Fail(NICKNAME_INVALID);
		}
		U o = byNick(n);
		if (o != null && o != me) throw new Fail(NICKNAME_EXISTS);
		return n;
	}
	private String newKey() {
		return String.format("%04x%06x", ++seq, rnd.nextInt(0x1000000));
	}
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	private static String json(U u, boolean full) {
		return "{\"k\":" + str(u.k) + ",\"n\":" + str(u.n) + ",\"al\":\"" + u.al + "\",\"num_uploads\":\"" + u.nu
			+ "\",\"num_downloads\":\"" + u.nd + "\",\"created_time\":" + str(u.created) + ",\"last_upload_time\":" + str(u.lastUp)
			+ ",\"last_download_time\":" + str(u.lastDl) + (full ? ",\"e\":" + str(u.e) : "") + "}";
	}
	// tiny (lists) leaves out the description and times; CreationDetailFragment then fetches the full data.
	private static String json(C c, boolean tiny) {
		return "{\"k\":" + str(c.k) + ",\"n\":" + str(c.n) + ",\"c\":\"" + c.c + "\",\"p\":\"" + c.p + "\",\"dd\":\"" + c.dd
			+ "\",\"sx\":\"" + c.sx + "\",\"sy\":\"" + c.sy + "\",\"sz\":\"" + c.sz + "\",\"vol\":\"" + c.vol() + "\",\"nd\":\"" + c.nd
			+ "\",\"ar\":\"" + c.avg() + "\",\"u\":" + json(c.u, false) + (tiny ? "" : ",\"description\":" + str(c.d)
			+ ",\"upload_time\":" + str(c.time) + ",\"converted_time\":" + str(c.time)) + "}";
	}
	// JSON string, ASCII only: HttpAsync reads replies as ISO-8859-1.
	private static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}

	// A one-colour RGB PNG, one colour per direction; thumbs are smaller.
	private static byte[] png(String type, int dir) throws IOException {
		int w = "thumb".equals(type) ? 96 : 320, h = w * 3 / 4, rgb = COLOURS[(dir + 3) % 4];
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		long v = crc.getValue();
		out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}

	private static int num(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
	private static String text(Map<String, Object> parts, String name) {
		Object v = parts.get(name);
		return v instanceof String ? (String) v : "";
	}
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int r; (r = in.read(buf)) > 0;) bo.write(buf, 0, r);
		return bo.toByteArray();
	}
	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return q;
	}
	// multipart/form-data as httpmime writes it: text parts as String (in their charset), file parts as bytes.
	private static Map<String, Object> parseMultipart(String type, byte[] body) {
		Map<String, Object> parts = new HashMap<String, Object>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!bm.find()) return parts;
		for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
			int h = p.indexOf("\r\n\r\n");
			Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : p.substring(0, h));
			if (!nm.find()) continue;
			String head = p.substring(0, h), v = p.substring(h + 4, p.endsWith("\r\n") ? p.length() - 2 : p.length());
			byte[] raw = v.getBytes(StandardCharsets.ISO_8859_1);
			Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(head);
			parts.put(nm.group(1), head.contains("filename=") ? raw
				: new String(raw, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
		}
		return parts;
	}
}
