/*
 * Stand-in for the app store's servers (app.xdf.cn and the other hosts the app names), which can't
 * be had here. Plain Java on com.sun.net.httpserver: every answer is computed from the catalog in
 * stubs/server/catalog.json, and pictures and apks are served from stubs/server/files. Tests and the
 * Launcher start it in-process; start() points http.proxyHost/http.proxyPort at it, so every host
 * that the app names reaches it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves HTTP on a free loopback port and dispatches on the request path: the JSON endpoints build
 * their answers from the catalog, which is read once when the server is constructed, and wrap each
 * list as a one-element array holding an object under a named key, with app lists paged by idfrom
 * and idcount. The guestbook and counter endpoints record into the public collections and reply
 * "ok". Other paths under /files/ stream the file of the same base name in 128-byte pieces,
 * pausing pieceDelayMillis after each, and honour only "bytes=N-" ranges, which get a 206. Every
 * request path and every file request's Range header is kept for inspection. A JSONException
 * answers 500 and any other unknown path answers 404. start() sets the http.proxyHost and
 * http.proxyPort properties, so in-process HTTP clients that follow those properties reach this
 * server.
 */
public class StubServer {
	private final HttpServer server;
	private final File files;
	public final JSONObject catalog;
	public final List<String> requests = new CopyOnWriteArrayList<>();           // path of every request
	public final List<String> ranges = new CopyOnWriteArrayList<>();             // Range header of every file request
	public final List<Map<String, String>> guestbook = new CopyOnWriteArrayList<>();
	public final Map<String, Integer> pageViews = new ConcurrentHashMap<>();      // pvcounts.php, per url
	public final Map<String, Integer> downloads = new ConcurrentHashMap<>();      // dlcounts.php, per aid
	public volatile int pieceDelayMillis = 0;  // a slow network: the pause after each 128 bytes of a file

	public static StubServer start() throws IOException, JSONException {
		StubServer stub = new StubServer(new File("stubs/server"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
		return stub;
	}

	public StubServer(File dir) throws IOException, JSONException {
		catalog = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), StandardCharsets.UTF_8));
		files = new File(dir, "files");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		requests.add(path);
		try {
			switch (path) {
			case "/apps/index.php":
				send(ex, index());
				break;
			case "/apps/category.php":
				send(ex, category(q));
				break;
			case "/apps/topic.php":
				send(ex, root("topic", topics("typename")));
				break;
			case "/apps/topiclist.php":
				send(ex, root("topiclist", page(topicApps(q.get("id")), q)));
				break;
			case "/apps/searchlist.php":
				send(ex, root("searchlist", page(search(q.get("keyword")), q)));
				break;
			case "/apps/getversion.php":
				send(ex, version(q.get("aid"), q.get("version")));
				break;
			case "/apps/sendmess.php":
				send(ex, root("mess", new JSONArray().put(catalog.getJSONObject("mess"))));
				break;
			case "/apps/guestbook.php":
				Map<String, String> message = new HashMap<>(q);
				message.remove("save");
				guestbook.add(message);
				send(ex, "ok");
				break;
			case "/apps/pvcounts.php":
				pageViews.merge(q.get("url"), 1, Integer::sum);
				send(ex, "ok");
				break;
			case "/apps/dlcounts.php":
				downloads.merge(q.get("aid"), 1, Integer::sum);
				send(ex, "ok");
				break;
			default:
				File file = new File(files, new File(path).getName());
				if (path.startsWith("/files/") && file.isFile())
					sendFile(ex, file);
				else
					ex.sendResponseHeaders(404, -1);
			}
		} catch (JSONException | InterruptedException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private JSONArray index() throws JSONException {
		JSONObject answer = new JSONObject();
		JSONArray hotwords = new JSONArray();
		JSONArray words = catalog.getJSONArray("hotword");
		for (int i = 0; i < words.length(); i++)
			hotwords.put(new JSONObject().put("tagname", words.getString(i)));
		answer.put("hotword", hotwords);
		answer.put("ad", new JSONArray().put(catalog.getJSONObject("ad")));
		answer.put("topic", topics("hotname"));
		return new JSONArray().put(answer);
	}

	// no type: the top-level categories; a type with sub-categories: those; else the apps of list type
	private JSONArray category(Map<String, String> q) throws JSONException {
		String type = q.get("type");
		JSONArray categories = catalog.getJSONArray("category");
		if (type == null)
			return root("Category", categoryItems(categories));
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			if (category.getString("ID").equals(type) && category.has("sub"))
				return root("Category", categoryItems(category.getJSONArray("sub")));
		}
		List<JSONObject> apps = new ArrayList<>();
		JSONArray ids = catalog.getJSONObject("list").optJSONArray(type);
		for (int i = 0; ids != null && i < ids.length(); i++)
			apps.add(app(ids.getString(i)));
		return root("Category", page(apps, q));
	}

	private JSONArray categoryItems(JSONArray categories) throws JSONException {
		JSONArray items = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			items.put(new JSONObject().put("ID", category.getString("ID")).put("typename", category.getString("typename"))
					.put("pic", category.getString("pic")).put("type", category.has("sub") ? "1" : "0"));
		}
		return items;
	}

	private JSONArray topics(String nameKey) throws JSONException {
		JSONArray items = new JSONArray();
		JSONArray topics = catalog.getJSONArray("topic");
		for (int i = 0; i < topics.length(); i++) {
			JSONObject topic = topics.getJSONObject(i);
			items.put(new JSONObject().put("ID", topic.getString("ID")).put(nameKey, topic.getString("typename"))
					.put("pic", topic.getString("pic")).put("description", topic.getString("description")));
		}
		return items;
	}

	private List<JSONObject> topicApps(String id) throws JSONException {
		List<JSONObject> apps = new ArrayList<>();
		JSONArray topics = catalog.getJSONArray("topic");
		for (int i = 0; i < topics.length(); i++) {
			JSONObject topic = topics.getJSONObject(i);
			if (topic.getString("ID").equals(id)) {
				JSONArray ids = topic.getJSONArray("apps");
				for (int j = 0; j < ids.length(); j++)
					apps.add(app(ids.getString(j)));
			}
		}
		return apps;
	}

	private List<JSONObject> search(String keyword) throws JSONException {
		List<JSONObject> apps = new ArrayList<>();
		for (Iterator<String> ids = catalog.getJSONObject("app").keys(); ids.hasNext();) {
			JSONObject app = app(ids.next());
			if (app.getString("name").contains(keyword) || app.getString("description").contains(keyword))
				apps.add(app);
		}
		return apps;
	}

	private JSONArray version(String aid, String version) throws JSONException {
		String newest = catalog.getJSONObject("app").getJSONObject(aid).getString("version");
		return root("version", new JSONArray().put(new JSONObject()
				.put("isnew", newest.equals(version) ? "no" : "yes").put("newvers", newest)));
	}

	// an app as the lists send it: its catalog entry with its ID and the size of its apk
	private JSONObject app(String id) throws JSONException {
		JSONObject app = new JSONObject(catalog.getJSONObject("app").getJSONObject(id).toString());
		long bytes = new File(files, new File(app.getString("apk")).getName()).length();
		return app.put("ID", id).put("size", String.format("%.1fK", bytes / 1024.0));
	}

	private static JSONArray page(List<JSONObject> apps, Map<String, String> q) {
		int from = Integer.parseInt(q.getOrDefault("idfrom", "0"));
		int count = Integer.parseInt(q.getOrDefault("idcount", String.valueOf(apps.size())));
		JSONArray page = new JSONArray();
		for (int i = from; i < apps.size() && i < from + count; i++)
			page.put(apps.get(i));
		return page;
	}

	private static JSONArray root(String key, JSONArray items) throws JSONException {
		return new JSONArray().put(new JSONObject().put(key, items));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, Object body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	// the whole file, or from byte N on for "Range: bytes=N-" (206)
	private void sendFile(HttpExchange ex, File file) throws IOException, InterruptedException {
		long start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add(String.valueOf(range));
		if (range != null && range.matches("bytes=\\d+-"))
			start = Long.parseLong(range.substring(6, range.length() - 1));
		long length = file.length() - start;
		if (start > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		ex.sendResponseHeaders(start > 0 ? 206 : 200, length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] piece = new byte[128];
			int n;
			while ((n = in.read(piece)) > 0) {
				out.write(piece, 0, n);
				out.flush();
				Thread.sleep(pieceDelayMillis);
			}
		}
	}
}
