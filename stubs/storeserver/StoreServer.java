/*
 * Stand-in for the app store's server: the one store server that the client reaches through factory/INetRequest
 * (paths and parameter names in factory/NetProtocol). The real server cannot be had, so this small HTTP server
 * (JDK com.sun.net.httpserver only) serves the same calls on 127.0.0.1.
 * Every answer is computed from the data file stubs/storeserver/catalog.json and the package files under
 * stubs/storeserver/packages/ (paths relative to the project root, where tests and the start command run).
 *
 * Start:  java stubs/storeserver/StoreServer.java [port]     (or storeserver.StoreServer from target/classes)
 * In tests: StoreServer s = StoreServer.start(18080); ... s.received("report"); ... s.stop();
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StoreServer {

	/** Reply codes of the protocol (INetRequest.REPORT_*). */
	public static final int CODE_OK = 0;
	public static final int CODE_FAIL_FORMATE = 102;
	public static final int CODE_FAIL_PARAM = 105;
	public static final int CODE_FAIL_DATA = 106;

	public static final int DEFAULT_PORT = 18080;
	public static final String DIR = "stubs/storeserver";
	public static final String STORE_PACKAGE = "com.jalbelia.appstore";

	private static final int KIND_APP = 1;
	private static final int KIND_WELFARE = 2;
	private static final int KIND_EXPLORE = 3;
	private static final int KIND_LINK = 4;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final int mPort;

	// catalog, indexed
	private final Map<String, Object> mCatalog;
	private final List<Map<String, Object>> mApps;
	private final Map<String, Object> mStore;
	private final Map<Long, Map<String, Object>> mAppById = new HashMap<>();
	private final Map<String, Map<String, Object>> mAppByPkg = new HashMap<>();
	private final List<Map<String, Object>> mTopCategories;
	private final Map<Long, Map<String, Object>> mCategoryById = new HashMap<>();
	private final Map<Long, Map<String, Object>> mParentOfSub = new HashMap<>();
	private final Map<Long, Map<String, Object>> mTopicById = new LinkedHashMap<>();
	private final Map<Long, Map<String, Object>> mGiftById = new LinkedHashMap<>();
	private final Map<String, byte[]> mPackageBytes = new HashMap<>();
	private final Map<String, String> mPackageMd5 = new HashMap<>();
	/** image name -> {width, height, rgb, shape 0 rect / 1 round / 2 circle} */
	private final Map<String, int[]> mImages = new HashMap<>();
	private final Map<String, byte[]> mImageCache = new ConcurrentHashMap<>();

	private final Map<String, List<Map<String, Object>>> mReceived = new LinkedHashMap<>();

	private StoreServer(int port) throws IOException {
		Path dir = Paths.get(DIR);
		mCatalog = asMap(Json.parse(new String(Files.readAllBytes(dir.resolve("catalog.json")), StandardCharsets.UTF_8)));
		mApps = asList(mCatalog.get("apps"));
		mStore = asMap(mCatalog.get("store"));
		mTopCategories = asList(mCatalog.get("categories"));
		index(dir);
		mReceived.put("report", new ArrayList<>());
		mReceived.put("feedback", new ArrayList<>());
		mReceived.put("stats", new ArrayList<>());

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "storeserver");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
		mPort = mServer.getAddress().getPort();
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the data of stubs/storeserver/. */
	public static StoreServer start(int port) {
		try {
			return new StoreServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mPort;
	}

	/** What arrived so far, oldest first: kind "report", "feedback" or "stats" (same rows as /received). */
	public List<Map<String, Object>> received(String kind) {
		List<Map<String, Object>> l = mReceived.get(kind);
		if (l == null) {
			throw new IllegalArgumentException("kind: report, feedback or stats");
		}
		synchronized (l) {
			return new ArrayList<>(l);
		}
	}

	public void clearReceived() {
		for (List<Map<String, Object>> l : mReceived.values()) {
			synchronized (l) {
				l.clear();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		final StoreServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("store server stand-in on http://127.0.0.1:" + server.getPort() + "/ (data " + DIR + ")");
		new CountDownLatch(1).await();
	}

	// ------------------------------------------------------------------------------------------------------
	// data

	private void index(Path dir) throws IOException {
		List<Map<String, Object>> all = new ArrayList<>(mApps);
		all.add(mStore);
		for (Map<String, Object> a : all) {
			String pkg = text(a, "pkg");
			byte[] bytes = Files.readAllBytes(dir.resolve("packages").resolve(pkg + ".apk"));
			mPackageBytes.put(pkg, bytes);
			mPackageMd5.put(pkg, md5(bytes));
			mAppByPkg.put(pkg, a);
			if (a != mStore) {
				mAppById.put(number(a, "id"), a);
			}
			long id = number(a, "id");
			image("app" + id, 72, 72, 1);
			image("app" + id + "_show", 240, 120, 0);
			for (int i = 1; i <= number(a, "previews"); i++) {
				image("app" + id + "_s" + i, 180, 320, 0);
			}
			if (a.get("corner") != null) {
				image("corner_" + text(a, "corner"), 24, 24, 2);
			}
		}
		for (Map<String, Object> top : mTopCategories) {
			mCategoryById.put(number(top, "id"), top);
			image("cat" + number(top, "id"), 64, 64, 2, Integer.parseInt(text(top, "color"), 16));
			for (Map<String, Object> sub : maps(top.get("children"))) {
				mCategoryById.put(number(sub, "id"), sub);
				mParentOfSub.put(number(sub, "id"), top);
				image("cat" + number(sub, "id"), 64, 64, 2, Integer.parseInt(text(sub, "color"), 16));
			}
		}
		for (Map<String, Object> t : maps(mCatalog.get("topics"))) {
			mTopicById.put(number(t, "id"), t);
			image("topic" + number(t, "id"), 320, 140, 0);
		}
		for (Map<String, Object> g : maps(mCatalog.get("gifts"))) {
			mGiftById.put(number(g, "id"), g);
			image("gift" + number(g, "id"), 320, 140, 0);
		}
		List<Map<String, Object>> banners = asList(mCatalog.get("banners"));
		for (int i = 1; i <= banners.size(); i++) {
			image("banner" + i, 480, 200, 0);
		}
		for (Map<String, Object> p : maps(mCatalog.get("pushes"))) {
			image("push" + number(p, "id"), number(p, "preview") == 1 ? 72 : 320, number(p, "preview") == 1 ? 72 : 120, number(p, "preview") == 1 ? 1 : 0);
		}
		image(text(asMap(mCatalog.get("launch")), "image"), 180, 320, 0);
	}

	private void image(String name, int w, int h, int shape) {
		image(name, w, h, shape, colorOf(name));
	}

	private void image(String name, int w, int h, int shape, int rgb) {
		mImages.put(name, new int[] {w, h, rgb, shape});
	}

	/** A mid-bright colour per name, so that neighbouring placeholders differ. */
	private static int colorOf(String name) {
		int hue = (name.hashCode() & 0x7fffffff) % 360;
		float v = 0.80f, c = v * 0.55f, x = c * (1 - Math.abs(hue / 60f % 2 - 1)), m = v - c;
		float[][] sextant = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
		float[] f = sextant[hue / 60];
		return Math.round((f[0] + m) * 255) << 16 | Math.round((f[1] + m) * 255) << 8 | Math.round((f[2] + m) * 255);
	}

	private Map<String, Object> app(long id) {
		Map<String, Object> a = mAppById.get(id);
		if (a == null) {
			throw new Fail(CODE_FAIL_DATA, "unknown app " + id);
		}
		return a;
	}

	private int categoryType(Map<String, Object> app) {
		return (int) number(mParentOfSub.get(number(app, "cat")), "type");
	}

	private boolean isGame(Map<String, Object> app) {
		return categoryType(app) == 0;
	}

	private boolean isWeb(Map<String, Object> app) {
		return Boolean.TRUE.equals(app.get("web"));
	}

	// ------------------------------------------------------------------------------------------------------
	// JSON of the beans (keys = bean field names without the m prefix)

	private Map<String, Object> appJson(Map<String, Object> a, String base) {
		Map<String, Object> o = new LinkedHashMap<>();
		long id = number(a, "id");
		String pkg = text(a, "pkg");
		o.put("kind", KIND_APP);
		o.put("type", KIND_APP);
		o.put("id", id);
		o.put("packageName", pkg);
		o.put("name", text(a, "name"));
		o.put("showName", text(a, "name"));
		o.put("size", (long) mPackageBytes.get(pkg).length);
		o.put("versionName", text(a, "vn"));
		o.put("versionCode", number(a, "vc"));
		o.put("minVersionCode", number(a, "minSdk"));
		o.put("source", number(a, "source"));
		o.put("iconUrl", base + "img/app" + id + ".png");
		o.put("showImageUrl", base + "img/app" + id + "_show.png");
		o.put("extraIconUrl", a.get("corner") == null ? "" : base + "img/corner_" + text(a, "corner") + ".png");
		o.put("downloadUrl", base + "files/" + pkg + ".apk");
		o.put("brief", text(a, "brief"));
		o.put("fileMd5", mPackageMd5.get(pkg));
		o.put("priceInfo", text(a, "price"));
		o.put("adInfo", a.get("ad"));
		o.put("safeInfo", text(a, "safe"));
		o.put("officalInfo", a.get("official"));
		o.put("score", a.get("score"));
		o.put("updateTime", text(a, "date"));
		o.put("date", text(a, "date"));
		o.put("updateInfo", text(a, "update"));
		o.put("introduction", text(a, "intro"));
		List<Object> previews = new ArrayList<>();
		for (int i = 1; i <= number(a, "previews"); i++) {
			previews.add(base + "img/app" + id + "_s" + i + ".png");
		}
		o.put("previewList", previews);
		o.put("downloadNum", number(a, "downloads"));
		o.put("author", text(a, "author"));
		o.put("signatureMd5", "");
		Map<String, Object> sub = a == mStore ? null : mCategoryById.get(number(a, "cat"));
		o.put("categoryId", sub == null ? 0L : number(sub, "id"));
		o.put("categoryName", sub == null ? "" : text(sub, "name"));
		return o;
	}

	private Map<String, Object> welfareJson(Map<String, Object> g, String base) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("kind", KIND_WELFARE);
		o.put("type", KIND_WELFARE);
		o.put("id", number(g, "id"));
		o.put("name", text(g, "name"));
		o.put("previewUrl", base + "img/gift" + number(g, "id") + ".png");
		o.put("app", appJson(app(number(g, "app")), base));
		long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(text(g, "end")));
		o.put("remainDays", Math.max(0L, days));
		o.put("reward", text(g, "reward"));
		o.put("introduce", text(g, "intro"));
		o.put("rule", text(g, "rule"));
		o.put("contact", text(g, "contact"));
		o.put("startTime", text(g, "start"));
		o.put("endTime", text(g, "end"));
		o.put("h5Url", g.get("h5") == null ? "" : base + "page/" + text(g, "h5") + ".html");
		return o;
	}

	private Map<String, Object> exploreJson(Map<String, Object> t, String base, int maxApps) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("kind", KIND_EXPLORE);
		o.put("type", KIND_EXPLORE);
		o.put("id", number(t, "id"));
		o.put("name", text(t, "name"));
		o.put("displayName", text(t, "display"));
		o.put("introduce", text(t, "intro"));
		o.put("previewUrl", base + "img/topic" + number(t, "id") + ".png");
		o.put("wordColor", text(t, "color"));
		List<Object> apps = new ArrayList<>();
		for (Object id : asList(t.get("apps"))) {
			if (apps.size() >= maxApps) {
				break;
			}
			apps.add(appJson(app(((Number) id).longValue()), base));
		}
		o.put("appLst", apps);
		return o;
	}

	private Map<String, Object> classifyJson(Map<String, Object> c, String base) {
		Map<String, Object> parent = mParentOfSub.get(number(c, "id"));
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", number(c, "id"));
		o.put("type", number(parent == null ? c : parent, "type"));
		o.put("pid", parent == null ? 0L : number(parent, "id"));
		o.put("name", text(c, "name"));
		o.put("pidName", parent == null ? "" : text(parent, "name"));
		o.put("iconUrl", base + "img/cat" + number(c, "id") + ".png");
		o.put("wordColor", text(c, "color"));
		List<Object> children = new ArrayList<>();
		if (parent == null) {
			for (Map<String, Object> sub : maps(c.get("children"))) {
				children.add(classifyJson(sub, base));
			}
		}
		o.put("children", children);
		return o;
	}

	/** Fields shared by BannerEntry and PushEntry for a reference of kind app / gift / topic / link. */
	private Map<String, Object> bannerJson(Map<String, Object> b, String previewUrl, String base) {
		Map<String, Object> o = new LinkedHashMap<>();
		String kind = text(b, "kind");
		o.put("name", text(b, "name"));
		o.put("previewUrl", previewUrl);
		o.put("contentId", 0L);
		o.put("packageName", "");
		o.put("source", 0L);
		o.put("exploreName", "");
		o.put("exploreIntroduce", "");
		o.put("explorePreviewUrl", "");
		o.put("linkAddr", "");
		switch (kind) {
			case "app": {
				Map<String, Object> a = app(number(b, "ref"));
				o.put("type", KIND_APP);
				o.put("contentId", number(a, "id"));
				o.put("packageName", text(a, "pkg"));
				o.put("source", number(a, "source"));
				break;
			}
			case "gift": {
				Map<String, Object> g = mGiftById.get(number(b, "ref"));
				o.put("type", KIND_WELFARE);
				o.put("contentId", number(g, "id"));
				o.put("packageName", text(app(number(g, "app")), "pkg"));
				break;
			}
			case "topic": {
				Map<String, Object> t = mTopicById.get(number(b, "ref"));
				o.put("type", KIND_EXPLORE);
				o.put("contentId", number(t, "id"));
				o.put("exploreName", text(t, "name"));
				o.put("exploreIntroduce", text(t, "intro"));
				o.put("explorePreviewUrl", base + "img/topic" + number(t, "id") + ".png");
				break;
			}
			case "link":
				o.put("type", KIND_LINK);
				o.put("linkAddr", base + "page/" + text(b, "page") + ".html");
				break;
			default:
				throw new IllegalStateException("banner kind " + kind);
		}
		return o;
	}

	private Map<String, Object> pushJson(Map<String, Object> p, String base) {
		long id = number(p, "id");
		String kind = text(p, "kind");
		String preview = base + "img/push" + id + ".png";
		if (kind.equals("app") && number(p, "preview") == 1) {
			preview = base + "img/app" + number(p, "ref") + ".png";
		} else if (kind.equals("gift")) {
			preview = base + "img/gift" + number(p, "ref") + ".png";
		} else if (kind.equals("topic")) {
			preview = base + "img/topic" + number(p, "ref") + ".png";
		}
		Map<String, Object> o = bannerJson(p, preview, base);
		o.put("id", id);
		o.put("desc", text(p, "desc"));
		o.put("action", number(p, "action"));
		o.put("previewType", number(p, "preview"));
		o.put("queryCount", number(p, "queryCount"));
		o.put("showCalendar", System.currentTimeMillis() + number(p, "showAfter") * 1000L);
		o.put("downUrl", "");
		o.put("appMd5", "");
		o.put("sigMd5", "");
		o.put("versionCode", 0L);
		o.put("versionName", "");
		o.put("minVersion", 0L);
		if (kind.equals("app")) {
			Map<String, Object> a = app(number(p, "ref"));
			o.put("downUrl", base + "files/" + text(a, "pkg") + ".apk");
			o.put("appMd5", mPackageMd5.get(text(a, "pkg")));
			o.put("versionCode", number(a, "vc"));
			o.put("versionName", text(a, "vn"));
			o.put("minVersion", number(a, "minSdk"));
		}
		return o;
	}

	// ------------------------------------------------------------------------------------------------------
	// lists

	/** Rows of list type T (INetRequest.APPTYPE_*, 0..8). */
	private List<Object> listRows(int type, String base) {
		if (type < 0 || type > 8) {
			throw new Fail(CODE_FAIL_PARAM, "type must be 0..8");
		}
		List<Object> rows = new ArrayList<>();
		if (type == 0) {
			for (Object ref : asList(mCatalog.get("boutique"))) {
				String[] r = ((String) ref).split(":");
				long id = Long.parseLong(r[1]);
				switch (r[0]) {
					case "app":
						rows.add(appJson(app(id), base));
						break;
					case "gift":
						rows.add(welfareJson(mGiftById.get(id), base));
						break;
					case "topic":
						rows.add(exploreJson(mTopicById.get(id), base, 4));
						break;
					default:
						throw new IllegalStateException("boutique row " + ref);
				}
			}
			return rows;
		}
		List<Map<String, Object>> apps = new ArrayList<>();
		for (Map<String, Object> a : mApps) {
			boolean in;
			switch (type) {
				case 1:
					in = Boolean.TRUE.equals(a.get("necessary"));
					break;
				case 2:
					in = true;
					break;
				case 3:
				case 6:
					in = !isGame(a);
					break;
				case 4:
					in = isGame(a);
					break;
				case 5:
				case 8:
					in = isGame(a) && isWeb(a);
					break;
				case 7:
					in = isGame(a) && !isWeb(a);
					break;
				default:
					throw new Fail(CODE_FAIL_PARAM, "type must be 0..8");
			}
			if (in) {
				apps.add(a);
			}
		}
		if (type == 2) {
			sort(apps, "new");
		} else if (type == 3 || type == 4 || type == 5) {
			sort(apps, "downloads");
		} else if (type >= 6) {
			sort(apps, "score");
		}
		for (Map<String, Object> a : apps) {
			rows.add(appJson(a, base));
		}
		return rows;
	}

	/** Stable sort: "new" by date, "downloads" by download count, "score" by score then downloads; others keep catalog order. */
	private static void sort(List<Map<String, Object>> apps, String order) {
		Comparator<Map<String, Object>> byDownloads = Comparator.comparingLong(a -> -number(a, "downloads"));
		switch (order == null ? "" : order) {
			case "new":
				apps.sort(Comparator.comparing((Map<String, Object> a) -> text(a, "date")).reversed());
				break;
			case "downloads":
				apps.sort(byDownloads);
				break;
			case "score":
				apps.sort(Comparator.comparingDouble((Map<String, Object> a) -> -((Number) a.get("score")).doubleValue()).thenComparing(byDownloads));
				break;
			default:
				break;
		}
	}

	private static Map<String, Object> page(List<Object> rows, Req r) {
		int offset = r.integer("offset");
		int size = r.integer("size");
		if (offset < 0 || size < 1) {
			throw new Fail(CODE_FAIL_PARAM, "offset >= 0 and size >= 1");
		}
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("total", (long) rows.size());
		o.put("list", new ArrayList<>(rows.subList(Math.min(offset, rows.size()), (int) Math.min((long) offset + size, rows.size()))));
		return o;
	}

	private static String norm(String s) {
		return s.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
	}

	private List<Map<String, Object>> matching(String kw) {
		String k = norm(kw);
		if (k.isEmpty()) {
			throw new Fail(CODE_FAIL_PARAM, "empty kw");
		}
		List<Map<String, Object>> starts = new ArrayList<>();
		List<Map<String, Object>> contains = new ArrayList<>();
		for (Map<String, Object> a : mApps) {
			String name = norm(text(a, "name"));
			if (name.startsWith(k)) {
				starts.add(a);
			} else if (name.contains(k)) {
				contains.add(a);
			}
		}
		starts.addAll(contains);
		return starts;
	}

	// ------------------------------------------------------------------------------------------------------
	// calls

	private Object call(String path, Req r, String base) throws IOException {
		switch (path) {
			case "/launch": {
				Map<String, Object> l = asMap(mCatalog.get("launch"));
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("showName", text(l, "name"));
				o.put("showImageUrl", base + "img/" + text(l, "image") + ".png");
				o.put("showSeconds", number(l, "seconds"));
				return o;
			}
			case "/list":
				return page(listRows(r.integer("type"), base), r);
			case "/necessary":
				return listRows(1, base);
			case "/banners": {
				List<Object> out = new ArrayList<>();
				List<Map<String, Object>> banners = asList(mCatalog.get("banners"));
				for (int i = 0; i < banners.size(); i++) {
					out.add(bannerJson(banners.get(i), base + "img/banner" + (i + 1) + ".png", base));
				}
				return out;
			}
			case "/push": {
				int after = r.integer("id");
				List<Map<String, Object>> pushes = new ArrayList<>();
				for (Map<String, Object> p : maps(mCatalog.get("pushes"))) {
					if (number(p, "id") > after) {
						pushes.add(p);
					}
				}
				pushes.sort(Comparator.comparingLong(p -> -number(p, "id")));
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> p : pushes) {
					out.add(pushJson(p, base));
				}
				return out;
			}
			case "/categories": {
				int type = r.integer("type");
				if (type != 0 && type != 1) {
					throw new Fail(CODE_FAIL_PARAM, "type must be 0 (games) or 1 (apps)");
				}
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> c : mTopCategories) {
					if (number(c, "type") == type) {
						out.add(classifyJson(c, base));
					}
				}
				return out;
			}
			case "/category": {
				Map<String, Object> c = category(r.integer("id"));
				return classifyJson(c, base).get("children");
			}
			case "/category/apps": {
				Map<String, Object> c = category(r.integer("id"));
				List<Map<String, Object>> apps = new ArrayList<>();
				for (Map<String, Object> a : mApps) {
					long cat = number(a, "cat");
					if (cat == number(c, "id") || mParentOfSub.get(cat) == c) {
						apps.add(a);
					}
				}
				sort(apps, r.opt("order"));
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> a : apps) {
					rows.add(appJson(a, base));
				}
				return page(rows, r);
			}
			case "/explores": {
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> t : mTopicById.values()) {
					rows.add(exploreJson(t, base, 4));
				}
				return page(rows, r);
			}
			case "/explores/game": {
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> t : mTopicById.values()) {
					if (Boolean.TRUE.equals(t.get("game"))) {
						rows.add(exploreJson(t, base, 4));
					}
				}
				return rows;
			}
			case "/explore/apps": {
				Map<String, Object> t = mTopicById.get((long) r.integer("id"));
				if (t == null) {
					throw new Fail(CODE_FAIL_DATA, "unknown topic");
				}
				return page(asList(exploreJson(t, base, Integer.MAX_VALUE).get("appLst")), r);
			}
			case "/welfares": {
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> g : mGiftById.values()) {
					rows.add(welfareJson(g, base));
				}
				return page(rows, r);
			}
			case "/welfare": {
				Map<String, Object> g = mGiftById.get((long) r.integer("id"));
				if (g == null) {
					throw new Fail(CODE_FAIL_DATA, "unknown gift event");
				}
				return welfareJson(g, base);
			}
			case "/search/hot":
				return new ArrayList<>(asList(mCatalog.get("hotWords")));
			case "/search/suggest": {
				List<Object> names = new ArrayList<>();
				for (Map<String, Object> a : matching(r.str("kw"))) {
					if (names.size() < 10) {
						names.add(text(a, "name"));
					}
				}
				return names;
			}
			case "/search": {
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> a : matching(r.str("kw"))) {
					rows.add(appJson(a, base));
				}
				return page(rows, r);
			}
			case "/app": {
				Map<String, Object> a = known(r.str("pkg"));
				int source = r.optInt("source", 0);
				if (source != 0 && source != number(a, "source")) {
					throw new Fail(CODE_FAIL_DATA, "no such package from source " + source);
				}
				return appJson(a, base);
			}
			case "/app/newest": {
				Map<String, Object> a = known(r.str("pkg"));
				if (number(a, "vc") <= r.integer("versionCode")) {
					throw new Fail(CODE_FAIL_DATA, "no newer version");
				}
				return appJson(a, base);
			}
			case "/store/newest":
				if (number(mStore, "vc") <= r.integer("versionCode")) {
					throw new Fail(CODE_FAIL_DATA, "no newer version");
				}
				return appJson(mStore, base);
			case "/report": {
				r.post();
				known(r.str("pkg"));
				r.str("content");
				r.optInt("appId", 0);
				r.optInt("type", 0);
				record("report", new LinkedHashMap<String, Object>(r.mParams));
				return null;
			}
			case "/feedback":
				r.post();
				record("feedback", feedback(r));
				return null;
			case "/stats":
				r.post();
				record("stats", stats(r));
				return null;
			case "/received": {
				String kind = r.str("kind");
				if (!mReceived.containsKey(kind)) {
					throw new Fail(CODE_FAIL_PARAM, "kind: report, feedback or stats");
				}
				return new ArrayList<Object>(received(kind));
			}
			default:
				throw new NotFound();
		}
	}

	private Map<String, Object> category(int id) {
		Map<String, Object> c = mCategoryById.get((long) id);
		if (c == null) {
			throw new Fail(CODE_FAIL_DATA, "unknown category " + id);
		}
		return c;
	}

	private Map<String, Object> known(String pkg) {
		Map<String, Object> a = mAppByPkg.get(pkg);
		if (a == null) {
			throw new Fail(CODE_FAIL_DATA, "unknown package " + pkg);
		}
		return a;
	}

	private void record(String kind, Map<String, Object> row) {
		List<Map<String, Object>> l = mReceived.get(kind);
		synchronized (l) {
			l.add(row);
		}
	}

	private static Map<String, Object> feedback(Req r) {
		String type = r.mContentType == null ? "" : r.mContentType;
		if (r.mBody.length == 0) {
			throw new Fail(CODE_FAIL_PARAM, "empty feedback");
		}
		String boundary = param(type, "boundary");
		if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null) {
			throw new Fail(CODE_FAIL_FORMATE, "not multipart/form-data");
		}
		Map<String, Object> row = new LinkedHashMap<>();
		List<Object> images = new ArrayList<>();
		for (Part p : Part.parse(r.mBody, boundary)) {
			if (p.mFileName != null) {
				Map<String, Object> img = new LinkedHashMap<>();
				img.put("name", p.mName);
				img.put("filename", p.mFileName);
				img.put("size", (long) p.mData.length);
				img.put("md5", md5(p.mData));
				images.add(img);
			} else {
				row.put(p.mName, new String(p.mData, p.mCharset));
			}
		}
		for (Map.Entry<String, String> e : r.mParams.entrySet()) {
			row.putIfAbsent(e.getKey(), e.getValue());
		}
		Object content = row.get("content");
		if (content == null || ((String) content).trim().isEmpty()) {
			throw new Fail(CODE_FAIL_PARAM, "empty content");
		}
		row.put("images", images);
		return row;
	}

	private static Map<String, Object> stats(Req r) {
		String text = new String(r.mBody, r.mCharset).trim();
		if (text.isEmpty()) {
			throw new Fail(CODE_FAIL_PARAM, "empty statistics");
		}
		Object v;
		try {
			v = Json.parse(text);
		} catch (RuntimeException e) {
			throw new Fail(CODE_FAIL_FORMATE, "statistics do not parse: " + e.getMessage());
		}
		if (!(v instanceof Map)) {
			throw new Fail(CODE_FAIL_FORMATE, "statistics must be an object");
		}
		Map<String, Object> o = asMap(v);
		if (o.isEmpty()) {
			throw new Fail(CODE_FAIL_PARAM, "no statistics keys");
		}
		for (Map.Entry<String, Object> e : o.entrySet()) {
			if (!(e.getValue() instanceof List)) {
				throw new Fail(CODE_FAIL_FORMATE, "key " + e.getKey() + " is not an array");
			}
		}
		return o;
	}

	// ------------------------------------------------------------------------------------------------------
	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + mPort : host) + "/";
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
			} else if (path.startsWith("/img/")) {
				serveImage(ex, path.substring("/img/".length()));
			} else if (path.startsWith("/page/")) {
				servePage(ex, path.substring("/page/".length()));
			} else {
				Object data;
				try {
					data = call(path, new Req(ex), base);
				} catch (Fail f) {
					Map<String, Object> o = new LinkedHashMap<>();
					o.put("code", f.mCode);
					o.put("msg", f.getMessage());
					send(ex, 200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
					return;
				}
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("code", CODE_OK);
				o.put("msg", "ok");
				if (data != null) {
					o.put("data", data);
				}
				send(ex, 200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
			}
		} catch (NotFound e) {
			send(ex, 404, "text/plain; charset=UTF-8", ("no such call: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
		} catch (WrongMethod e) {
			send(ex, 405, "text/plain; charset=UTF-8", "POST only".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Package bytes with Content-Length ("?chunked": none); "Range: bytes=N-" (or N-M) gets 206 and the rest. */
	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = name.endsWith(".apk") ? mPackageBytes.get(name.substring(0, name.length() - 4)) : null;
		if (bytes == null) {
			throw new NotFound();
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = bytes.length - 1;
		int status = 200;
		if (range != null && range.trim().matches("bytes=\\d+-\\d*")) {
			String[] fm = range.trim().substring(6).split("-", -1);
			long f = Long.parseLong(fm[0]);
			if (f >= bytes.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			from = (int) f;
			if (!fm[1].isEmpty()) {
				to = (int) Math.min(Long.parseLong(fm[1]), bytes.length - 1);
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(status, "chunked".equals(ex.getRequestURI().getQuery()) ? 0 : to - from + 1);
		// sent in pieces with pauses, as over a slow network, so that a download can be paused midway
		try (OutputStream os = ex.getResponseBody()) {
			for (int i = from; i <= to; i += 256) {
				os.write(bytes, i, Math.min(256, to - i + 1));
				os.flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void serveImage(HttpExchange ex, String name) throws IOException {
		int[] spec = name.endsWith(".png") ? mImages.get(name.substring(0, name.length() - 4)) : null;
		if (spec == null) {
			throw new NotFound();
		}
		byte[] png = mImageCache.computeIfAbsent(name, k -> png(spec[0], spec[1], spec[2], spec[3]));
		send(ex, 200, "image/png", png);
	}

	private void servePage(HttpExchange ex, String name) throws IOException {
		Map<String, Object> pages = asMap(mCatalog.get("pages"));
		Object page = name.endsWith(".html") ? pages.get(name.substring(0, name.length() - 5)) : null;
		if (page == null) {
			throw new NotFound();
		}
		String title = html(text(asMap(page), "title"));
		String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + html(text(asMap(page), "text")) + "</p></body></html>";
		send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A solid placeholder: shape 0 fills all, 1 rounded rectangle, 2 circle, on a transparent ground. */
	static byte[] png(int w, int h, int rgb, int shape) {
		byte[] raw = new byte[h * (1 + w * 4)];
		int i = 0;
		float rad = shape == 1 ? Math.min(w, h) / 5f : Math.min(w, h) / 2f;
		for (int y = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				boolean in = true;
				if (shape == 2) {
					float dx = x - (w - 1) / 2f, dy = y - (h - 1) / 2f;
					in = dx * dx + dy * dy <= rad * rad;
				} else if (shape == 1) {
					float dx = Math.max(0, Math.max(rad - x, x - (w - 1 - rad)));
					float dy = Math.max(0, Math.max(rad - y, y - (h - 1 - rad)));
					in = dx * dx + dy * dy <= rad * rad;
				}
				raw[i++] = in ? (byte) (rgb >> 16) : 0;
				raw[i++] = in ? (byte) (rgb >> 8) : 0;
				raw[i++] = in ? (byte) rgb : 0;
				raw[i++] = in ? (byte) 255 : 0;
			}
		}
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		byte[] ihdr = new byte[13];
		int32(ihdr, 0, w);
		int32(ihdr, 4, h);
		ihdr[8] = 8;
		ihdr[9] = 6;
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void int32(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 24);
		b[at + 1] = (byte) (v >>> 16);
		b[at + 2] = (byte) (v >>> 8);
		b[at + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] head = new byte[8];
		int32(head, 0, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, head, 4, 4);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] tail = new byte[4];
		int32(tail, 0, (int) crc.getValue());
		out.write(head, 0, 8);
		out.write(data, 0, data.length);
		out.write(tail, 0, 4);
	}

	/** Value of a header parameter such as boundary=... or charset=... (quotes removed), or null. */
	static String param(String header, String key) {
		if (header == null) {
			return null;
		}
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One request: query parameters merged with a form-urlencoded body (body wins), the raw body and its type. */
	private static final class Req {
		final String mMethod;
		final Map<String, String> mParams = new LinkedHashMap<>();
		final byte[] mBody;
		final String mContentType;
		final Charset mCharset;

		Req(HttpExchange ex) throws IOException {
			mMethod = ex.getRequestMethod();
			mContentType = ex.getRequestHeaders().getFirst("Content-Type");
			String cs = param(mContentType, "charset");
			Charset charset = StandardCharsets.UTF_8;
			try {
				if (cs != null) {
					charset = Charset.forName(cs);
				}
			} catch (RuntimeException e) {
				throw new Fail(CODE_FAIL_FORMATE, "unknown charset " + cs);
			}
			mCharset = charset;
			decodeForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			try (InputStream in = ex.getRequestBody()) {
				mBody = in.readAllBytes();
			}
			String ct = mContentType == null ? "" : mContentType.toLowerCase(Locale.ROOT);
			if (mBody.length > 0 && (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded"))) {
				decodeForm(new String(mBody, StandardCharsets.ISO_8859_1), mCharset);
			}
		}

		private void decodeForm(String form, Charset cs) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				try {
					String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
					String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
					mParams.put(k, v);
				} catch (IllegalArgumentException e) {
					throw new Fail(CODE_FAIL_FORMATE, "bad url encoding");
				}
			}
		}

		void post() {
			if (!"POST".equals(mMethod)) {
				throw new WrongMethod();
			}
		}

		String opt(String name) {
			return mParams.get(name);
		}

		/** A required, non-empty parameter. */
		String str(String name) {
			String v = mParams.get(name);
			if (v == null || v.trim().isEmpty()) {
				throw new Fail(CODE_FAIL_PARAM, "missing " + name);
			}
			return v;
		}

		int integer(String name) {
			String v = str(name);
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw new Fail(CODE_FAIL_PARAM, name + " is not a number");
			}
		}

		int optInt(String name, int def) {
			String v = mParams.get(name);
			return v == null || v.trim().isEmpty() ? def : integer(name);
		}
	}

	/** One part of a multipart/form-data body. */
	private static final class Part {
		String mName;
		String mFileName;
		Charset mCharset = StandardCharsets.UTF_8;
		byte[] mData;

		static List<Part> parse(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			List<Part> parts = new ArrayList<>();
			int at = indexOf(body, delim, 0);
			if (at < 0) {
				throw new Fail(CODE_FAIL_FORMATE, "no multipart boundary");
			}
			at += delim.length;
			while (true) {
				if (at + 2 <= body.length && body[at] == '-' && body[at + 1] == '-') {
					return parts;
				}
				int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
				if (headStart < 0 || headEnd < 0) {
					throw new Fail(CODE_FAIL_FORMATE, "broken multipart part");
				}
				int end = indexOf(body, next, headEnd + 4);
				if (end < 0) {
					throw new Fail(CODE_FAIL_FORMATE, "unterminated multipart part");
				}
				Part p = new Part();
				String head = new String(body, headStart + 2, headEnd - headStart - 2, StandardCharsets.UTF_8);
				for (String line : head.split("\r\n")) {
					int colon = line.indexOf(':');
					if (colon < 0) {
						continue;
					}
					String key = line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (key.equalsIgnoreCase("Content-Disposition")) {
						p.mName = param(value, "name");
						p.mFileName = param(value, "filename");
					} else if (key.equalsIgnoreCase("Content-Type") && param(value, "charset") != null) {
						try {
							p.mCharset = Charset.forName(param(value, "charset"));
						} catch (RuntimeException e) {
							throw new Fail(CODE_FAIL_FORMATE, "unknown charset in part");
						}
					}
				}
				if (p.mName == null) {
					throw new Fail(CODE_FAIL_FORMATE, "multipart part without a name");
				}
				p.mData = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
				parts.add(p);
				at = end + next.length;
			}
		}

		private static int indexOf(byte[] hay, byte[] needle, int from) {
			outer:
			for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
				for (int j = 0; j < needle.length; j++) {
					if (hay[i + j] != needle[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** An answer with a protocol error code (HTTP 200, {"code":N,"msg":...}). */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final int mCode;

		Fail(int code, String msg) {
			super(msg, null, false, false);
			mCode = code;
		}
	}

	private static final class NotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		NotFound() {
			super(null, null, false, false);
		}
	}

	private static final class WrongMethod extends RuntimeException {
		private static final long serialVersionUID = 1L;

		WrongMethod() {
			super(null, null, false, false);
		}
	}

	// ------------------------------------------------------------------------------------------------------
	// tiny JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> maps(Object o) {
		return o == null ? Collections.emptyList() : (List<Map<String, Object>>) o;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> asList(Object o) {
		return o == null ? Collections.emptyList() : (List<T>) o;
	}

	static long number(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? 0L : ((Number) v).longValue();
	}

	static String text(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString();
	}

	static final class Json {
		private final String mText;
		private int mAt;

		private Json(String text) {
			mText = text;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			j.space();
			Object v = j.value();
			j.space();
			if (j.mAt != text.length()) {
				throw j.error("text after the value");
			}
			return v;
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + mAt);
		}

		private void space() {
			while (mAt < mText.length() && Character.isWhitespace(mText.charAt(mAt))) {
				mAt++;
			}
		}

		private char peek() {
			if (mAt >= mText.length()) {
				throw error("unexpected end");
			}
			return mText.charAt(mAt);
		}

		private void expect(char c) {
			if (peek() != c) {
				throw error("expected '" + c + "'");
			}
			mAt++;
		}

		private Object value() {
			char c = peek();
			switch (c) {
				case '{': {
					mAt++;
					Map<String, Object> o = new LinkedHashMap<>();
					space();
					if (peek() == '}') {
						mAt++;
						return o;
					}
					while (true) {
						space();
						String key = string();
						space();
						expect(':');
						space();
						o.put(key, value());
						space();
						if (peek() == ',') {
							mAt++;
						} else {
							expect('}');
							return o;
						}
					}
				}
				case '[': {
					mAt++;
					List<Object> l = new ArrayList<>();
					space();
					if (peek() == ']') {
						mAt++;
						return l;
					}
					while (true) {
						space();
						l.add(value());
						space();
						if (peek() == ',') {
							mAt++;
						} else {
							expect(']');
							return l;
						}
					}
				}
				case '"':
					return string();
				default:
					if (mText.startsWith("true", mAt)) {
						mAt += 4;
						return Boolean.TRUE;
					}
					if (mText.startsWith("false", mAt)) {
						mAt += 5;
						return Boolean.FALSE;
					}
					if (mText.startsWith("null", mAt)) {
						mAt += 4;
						return null;
					}
					return number();
			}
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				mAt++;
				if (c == '"') {
					return sb.toString();
				}
				if (c < 0x20) {
					throw error("control character in string");
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = peek();
				mAt++;
				switch (e) {
					case '"': case '\\': case '/': sb.append(e); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'u':
						if (mAt + 4 > mText.length()) {
							throw error("short \\u escape");
						}
						try {
							sb.append((char) Integer.parseInt(mText.substring(mAt, mAt + 4), 16));
						} catch (NumberFormatException x) {
							throw error("bad \\u escape");
						}
						mAt += 4;
						break;
					default:
						throw error("bad escape");
				}
			}
		}

		private Object number() {
			int start = mAt;
			while (mAt < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mAt)) >= 0) {
				mAt++;
			}
			String t = mText.substring(start, mAt);
			if (t.isEmpty()) {
				throw error("unexpected character");
			}
			try {
				if (t.matches("-?\\d+")) {
					return Long.parseLong(t);
				}
				return Double.parseDouble(t);
			} catch (NumberFormatException e) {
				throw error("bad number " + t);
			}
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(sb, v);
			return sb.toString();
		}

		private static void write(StringBuilder sb, Object v) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : asMap(v).entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					quote(sb, e.getKey());
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object o : asList(v)) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(sb, o);
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				quote(sb, v.toString());
			}
		}

		private static void quote(StringBuilder sb, String s) {
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					default:
						if (c < 0x20) {
							sb.append(String.format("\\u%04x", (int) c));
						} else {
							sb.append(c);
						}
				}
			}
			sb.append('"');
		}
	}
}
