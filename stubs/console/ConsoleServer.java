/*
 * A plain stand-in for the cloud console server that the app talks to; not the real thing.
 * It serves the portal (HTTPS, POST /Api/GetApiUrl) and the console's JSON API (HTTP, POST
 * /api/<locale>/<Name>), computing every answer from console-data.json and from the request, and keeps
 * its state in memory, so a job's effect shows on the next request. POST /_reset (HTTP) reloads the data and forgets the state; GET /_requests (HTTP) lists
 * every request received, for tests. Standard library only; run by start.sh:
 *   java ConsoleServer.java DATA_JSON KEYSTORE_P12 PARENT_PID [HTTP_PORT [HTTPS_PORT]]
 * It exits when the process PARENT_PID ends.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class ConsoleServer {

	// Error ids (ErrorId of the reply's Result)
	static final int ERR_LOGIN = 1;       // user name or password hash not accepted: the app logs out
	static final int ERR_NOT_FOUND = 63;  // computer, alert or list to pick from not found
	static final int ERR_NO_TAGS = 64;
	static final int ERR_SITE = 70;
	static final int ERR_PARTIAL = 107;   // an action reached only the online computers
	static final int ERR_NO_ALERTS = 112;

	// Request keys: every name a caller may use for one value, kept in this one place.
	static final Map<String, String[]> KEYS = Map.ofEntries(
			Map.entry("user", new String[] {"UserEmail"}),
			Map.entry("hash", new String[] {"PasswordHash"}),
			Map.entry("site", new String[] {"SiteID", "SiteId"}),
			Map.entry("uid", new String[] {"UniqueID", "UniqueId"}),
			Map.entry("wid", new String[] {"WID", "Wid"}),
			Map.entry("wksId", new String[] {"WksId", "WksID"}),
			Map.entry("searchType", new String[] {"SearchType", "SearchFilter"}),
			Map.entry("text", new String[] {"SearchText", "Query", "SearchString", "Search"}),
			Map.entry("product", new String[] {"ProductFilter"}),
			Map.entry("range", new String[] {"Range"}),
			Map.entry("action", new String[] {"ActionId", "ActionID", "Action"}),
			Map.entry("actionData", new String[] {"ActionData"}),
			Map.entry("workstations", new String[] {"Workstations", "WksList", "Computers", "SelectedComputers"}),
			Map.entry("alertId", new String[] {"AlertId", "AlertID"}),
			Map.entry("alertAction", new String[] {"Action", "AlertAction", "ActionId", "ActionType"}),
			Map.entry("alertType", new String[] {"AlertType"}),
			Map.entry("tags", new String[] {"Tags", "TagIds", "TagList", "SelectedTags"}),
			Map.entry("filters", new String[] {"Filters", "FilterList", "SelectedFilters", "DisplaySelectedFilterList"}),
			Map.entry("filterName", new String[] {"FilterName", "TagFilterName", "Category", "Key"}),
			Map.entry("filterId", new String[] {"ID", "Id", "TagId", "Value"}),
			Map.entry("sites", new String[] {"Sites"}),
			Map.entry("device", new String[] {"DeviceId"}),
			Map.entry("token", new String[] {"RegId", "Token", "DeviceToken"}),
			Map.entry("appState", new String[] {"AppState"}));
	static final List<String> FILTER_NAMES = List.of("General", "GroupId", "PolicyId", "DFStatus", "WSStatus", "AEStatus", "AVStatus", "PSStatus");

	// ComputerDetails key, filter list key and filter name of each product (by product id without its core bit)
	static final Map<Long, String> STATUS_KEY = Map.of(128L, "DFStatus", 2L, "WSEStatus", 4L, "AEEStatus", 8L, "SUCStatus", 16L, "AVEStatus", 32L, "PSEStatus");
	static final Map<Long, String[]> PRODUCT_FILTERS = new LinkedHashMap<>(Map.of(2L, new String[] {"WSE", "WSStatus"},
			4L, new String[] {"AEE", "AEStatus"}, 16L, new String[] {"AVE", "AVStatus"}, 32L, new String[] {"PSE", "PSStatus"}));
	static final long[] DF_FILTER_BITS = {1, 2, 0x10, 0x1000000, 0x2000000};
	static final String[] DF_FILTER_NAMES = {"Frozen", "Thawed", "Seed", "Maintenance Mode", "Locked"};
	static final String[] GENERAL_FILTER_NAMES = {"Online", "Offline", "Outdated"};
	// Actions that the console carries out itself, so they reach offline computers too
	static final Set<Long> CONSOLE_ACTIONS = Set.of(0L, 2L, 6L, 1003L, 1004L, 2012L);

	static Map<String, Object> data;
	static final List<Object> requests = new ArrayList<>();
	static final Map<String, Object> devices = new LinkedHashMap<>();
	static final Map<String, List<Object>> mobileActions = new LinkedHashMap<>();
	static int httpPort;
	static Path dataFile;

	public static void main(String[] args) throws Exception {
		dataFile = Path.of(args[0]);
		data = (Map<String, Object>) parse(Files.readString(dataFile));
		long parentPid = Long.parseLong(args[2]);
		httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 8089;
		int httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 443;

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		for (HttpServer server : List.of(https, http)) {
			server.createContext("/", ConsoleServer::serve);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		ProcessHandle.of(parentPid).ifPresentOrElse(p -> p.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
		System.out.println("ready: http://127.0.0.1:" + httpPort + "/api/, https port " + httpsPort);
	}

	static void serve(HttpExchange ex) {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean secure = ex instanceof HttpsExchange;
			String api = path.substring(path.lastIndexOf('/') + 1);
			String reply = null;
			synchronized (ConsoleServer.class) {
				if (!secure && path.equals("/_requests") && ex.getRequestMethod().equals("GET")) {
					reply = json(requests);
				} else if (!secure && path.equals("/_reset") && ex.getRequestMethod().equals("POST")) {
					data = (Map<String, Object>) parse(Files.readString(dataFile));
					requests.clear();
					devices.clear();
					mobileActions.clear();
					reply = "{}";
				} else if (ex.getRequestMethod().equals("POST")
						&& (secure ? path.equalsIgnoreCase("/Api/GetApiUrl") : path.matches("/api/[^/]+/\\w+"))) {
					Object request;
					try {
						request = body.isBlank() ? new LinkedHashMap<String, Object>() : parse(body);
					} catch (RuntimeException e) {
						request = body;
					}
					requests.add(obj("Api", api, "Body", request));
					Map<String, Object> b = request instanceof Map ? (Map<String, Object>) request : new LinkedHashMap<>();
					reply = secure ? json(obj("Url", "http://127.0.0.1:" + httpPort + "/api/"))
							: json(obj("WebConsoleResponse", handle(api, b)));
				}
			}
			System.out.println(ex.getRequestMethod() + " " + path + " " + body + " -> " + reply);
			byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Map<String, Object> handle(String api, Map<String, Object> b) {
		Map<String, Object> user = null;
		for (Map<String, Object> u : list("Users"))
			if (String.valueOf(u.get("UserEmail")).equalsIgnoreCase(str(get(b, "user")))
					&& sha1(str(u.get("Password"))).equalsIgnoreCase(str(get(b, "hash"))))
				user = u;
		if (user == null)
			return err(ERR_LOGIN, "The user name or password is incorrect.");
		List<Object> userSites = (List<Object>) user.get("Sites");

		switch (api) {
		case "GetSiteList": {
			List<Object> sites = new ArrayList<>();
			for (Map<String, Object> s : list("Sites"))
				if (userSites.contains(s.get("SiteID"))) {
					Map<String, Object> site = new LinkedHashMap<>(s);
					site.put("FirstName", user.get("FirstName"));
					site.put("LastName", user.get("LastName"));
					sites.add(site);
				}
			return ok("SiteList", sites, "UserType", user.get("UserType"));
		}
		case "GetUnreadAlertCounts": {
			List<Object> asked = get(b, "sites") instanceof List ? (List<Object>) get(b, "sites") : userSites;
			List<Object> counts = new ArrayList<>();
			for (Object site : asked)
				if (userSites.contains(site))
					counts.add(obj("SiteID", site, "UnreadCount", alerts(str(site), a -> !bool(a.get("IsReadAlert"))).size()));
			return ok("AlertCounts", counts);
		}
		case "RegisterDevice":
			devices.put(str(get(b, "device")), obj("UserEmail", user.get("UserEmail"), "RegId", get(b, "token"), "AppState", get(b, "appState")));
			return ok();
		default:
			break;
		}

		// The other requests work on one site: the one named, else the one of the computer or alert named, else the default one
		Map<String, Object> target = computer(b);
		Map<String, Object> alert = null;
		for (Map<String, Object> a : list("Alerts"))
			if (num(a.get("Id"), 0) == num(get(b, "alertId"), -1))
				alert = a;
		String site = str(get(b, "site"));
		if (site == null)
			site = target != null ? str(target.get("SiteID")) : alert != null ? str(alert.get("SiteID")) : null;
		if (site == null)
			for (Map<String, Object> s : list("Sites"))
				if (userSites.contains(s.get("SiteID")) && (site == null || bool(s.get("IsDefaultSite"))))
					site = str(s.get("SiteID"));
		if (!userSites.contains(site))
			return err(ERR_SITE, "The site is not available.");
		final String siteId = site;
		if (target != null && !site.equals(target.get("SiteID")))
			target = null;
		long product = num(get(b, "product"), -1);
		Predicate<Map<String, Object>> hasProduct = c -> product == -1 || products(c).stream().anyMatch(p -> family(p) == product);

		switch (api) {
		case "GetComputers": {
			List<Object[]> filters = filters(b);
			Set<Long> tags = new HashSet<>();
			if (get(b, "tags") instanceof List)
				for (Object t : (List<Object>) get(b, "tags"))
					tags.add(num(t instanceof Map ? ((Map<String, Object>) t).get("TagId") : t, 0));
			Map<String, Object> byAlert = num(get(b, "alertId"), -1) > 0 ? alert : null;
			if (byAlert == null && num(get(b, "alertId"), -1) > 0)
				return err(ERR_NOT_FOUND, "The alert was not found.");
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> c : computers(siteId))
				if (hasProduct.test(c) && filters.stream().allMatch(f -> matches(c, str(f[0]), f[1]))
						&& (tags.isEmpty() || ((List<Object>) c.get("Tags")).stream().anyMatch(t -> tags.contains(num(t, 0))))
						&& (byAlert == null || ((List<Object>) byAlert.get("Computers")).contains(c.get("WksId"))))
					rows.add(workstation(c));
			return ok("Workstations", page(rows, get(b, "range")), "pageFilterValues", filterValues(siteId), "IsDFNewActionSupported", true);
		}
		case "GetComputerDetailsEx":
			if (target == null)
				return err(ERR_NOT_FOUND, "The computer was not found.");
			return ok("ComputerDetails", details(target), "IsDFNewActionSupported", true);
		case "SearchComputers": {
			long type = num(get(b, "searchType"), 3);
			String text = get(b, "text") == null || type > 3 ? "" : str(get(b, "text")).toLowerCase(Locale.ROOT);
			Predicate<Object> hit = name -> String.valueOf(name).toLowerCase(Locale.ROOT).contains(text);
			List<Object> rows = new ArrayList<>(), policies = named("Policies", "PolicyName", siteId, hit),
					groups = named("Groups", "GroupName", siteId, hit), tags = new ArrayList<>();
			for (Map<String, Object> c : computers(siteId))
				if (hasProduct.test(c) && hit.test(c.get("MachineName")))
					rows.add(workstation(c));
			for (Map<String, Object> t : inSite("Tags", siteId))
				if (hit.test(t.get("TagName")))
					tags.add(tag(t));
			if (type == 0)
				return ok("Workstations", rows);
			if (type == 1)
				return ok("PolicyList", policies);
			if (type == 2)
				return ok("GroupList", groups);
			if (type == 3)
				return ok("Workstations", rows, "PolicyList", policies, "GroupList", groups, "TagList", tags);
			String key = type == 4 ? "GroupList" : type == 5 ? "PolicyList" : type == 6 ? "ECPList" : "LProdVerInfos";
			List<Object> items = type == 4 ? groups : type == 5 ? policies : type == 6 ? named("ECProfiles", "ECPName", siteId, hit) : upgrades(b, siteId);
			if (items.isEmpty())
				return err(ERR_NOT_FOUND, type == 7 ? "No upgrades are available for the selected computers." : "There is nothing to choose from.");
			return ok(key, items);
		}
		case "ExecuteMobileAction": {
			long action = num(get(b, "action"), -1);
			List<Map<String, Object>> targets = new ArrayList<>();
			Object wks = val(get(b, "workstations"));
			if (wks instanceof List) {
				for (Object w : (List<Object>) wks) {
					Map<String, Object> c = w instanceof Map ? computer((Map<String, Object>) w) : null;
					if (c != null && siteId.equals(c.get("SiteID")) && !targets.contains(c))
						targets.add(c);
				}
			} else if (target != null) {
				targets.add(target);
			}
			if (targets.isEmpty())
				return err(ERR_NOT_FOUND, "No computers were found for the action.");
			return act(action, targets, siteId, b);
		}
		case "RegisterMobileAction": {
			long action = num(get(b, "action"), -1);
			mobileActions.computeIfAbsent(str(get(b, "uid")), k -> new ArrayList<>()).add(action);
			return target == null ? ok() : act(action, List.of(target), siteId, b);
		}
		case "GetTagList": {
			List<Object> tags = new ArrayList<>();
			for (Map<String, Object> t : inSite("Tags", siteId))
				if (target == null || ((List<Object>) target.get("Tags")).stream().anyMatch(id -> num(id, 0) == num(t.get("TagId"), -1)))
					tags.add(tag(t));
			return tags.isEmpty() ? err(ERR_NO_TAGS, "There are no tags yet.") : ok("TagList", tags);
		}
		case "GetAlerts": {
			long type = num(get(b, "alertType"), 0);
			List<Map<String, Object>> shown = alerts(siteId, a -> type == 0 || (type == 1 ? !bool(a.get("IsReadAlert")) : bool(a.get("IsReviewedAlert"))));
			int unread = alerts(siteId, a -> !bool(a.get("IsReadAlert"))).size();
			if (shown.isEmpty()) {
				Map<String, Object> reply = err(ERR_NO_ALERTS, "There are no alerts to show.");
				reply.put("NewAlertCount", unread);
				return reply;
			}
			shown.sort(Comparator.comparing(a -> str(((Map<String, Object>) a).get("LogTime"))).reversed());
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> a : shown) {
				Map<String, Object> row = new LinkedHashMap<>(a);
				row.remove("SiteID");
				row.remove("Computers");
				rows.add(row);
			}
			return ok("Alerts", page(rows, get(b, "range")), "NewAlertCount", unread,
					"IsReviewedAlertsRemains", !alerts(siteId, a -> !bool(a.get("IsReviewedAlert"))).isEmpty());
		}
		case "AlertAction": {
			long action = num(get(b, "alertAction"), -1);
			long id = num(get(b, "alertId"), -1);
			// 0 read, 1 reviewed, 2 delete; id -1 means all (all reviewed ones for delete)
			List<Map<String, Object>> hits = alerts(siteId, a -> id == -1 ? action != 2 || bool(a.get("IsReviewedAlert")) : num(a.get("Id"), 0) == id);
			if (hits.isEmpty() || action < 0 || action > 2)
				return err(ERR_NOT_FOUND, "The alert was not found.");
			for (Map<String, Object> a : hits) {
				if (action == 2)
					list("Alerts").remove(a);
				else
					a.put(action == 0 ? "IsReadAlert" : "IsReviewedAlert", true);
				if (action == 1)
					a.put("IsReadAlert", true);
			}
			return ok();
		}
		default:
			return err(ERR_NOT_FOUND, "Unknown request " + api + ".");
		}
	}

	// Carries out an action on the computers it reaches, and says how many it reached
	static Map<String, Object> act(long action, List<Map<String, Object>> targets, String site, Map<String, Object> b) {
		Object raw = val(get(b, "actionData"));
		Map<String, Object> ad = raw instanceof Map ? (Map<String, Object>) raw : new LinkedHashMap<>();
		int reached = 0;
		for (Map<String, Object> c : targets) {
			if (bool(c.get("Offline")) && !CONSOLE_ACTIONS.contains(action))
				continue;
			reached++;
			if (action == 0 && ad.get("Tags") instanceof List) {
				List<Object> tagIds = (List<Object>) c.get("Tags");
				for (Object o : (List<Object>) ad.get("Tags")) {
					Map<String, Object> t = (Map<String, Object>) o;
					Map<String, Object> known = null;
					for (Map<String, Object> k : inSite("Tags", site))
						if (num(k.get("TagId"), 0) == num(t.get("TagId"), -1) || str(k.get("TagName")).equalsIgnoreCase(str(t.get("TagName"))))
							known = k;
					if (num(t.get("Status"), 0) == 2) {
						tagIds.removeIf(id -> num(id, 0) == num(t.get("TagId"), -1));
					} else if (num(t.get("Status"), 0) == 0) {
						if (known == null) {
							long next = list("Tags").stream().mapToLong(k -> num(k.get("TagId"), 0)).max().orElse(0) + 1;
							known = obj("TagId", next, "TagName", t.get("TagName"), "TagType", num(t.get("TagType"), 0), "SiteID", site);
							list("Tags").add(known);
						}
						if (!tagIds.contains(known.get("TagId")))
							tagIds.add(known.get("TagId"));
					}
				}
			} else if (action == 2 && ad.containsKey("GroupId")) {
				c.put("GroupId", num(ad.get("GroupId"), 0));
			} else if (action == 6 && ad.containsKey("EcpId")) {
				c.put("EcpId", num(ad.get("EcpId"), 0));
			} else if (action == 1004 && ad.containsKey("PolicyId")) {
				c.put("PolicyId", num(ad.get("PolicyId"), 0));
			} else if (action == 1007) {
				Set<String> pids = new HashSet<>();
				if (ad.get("Products") instanceof List)
					for (Object p : (List<Object>) ad.get("Products"))
						pids.add(str(((Map<String, Object>) p).get("PID")));
				for (Map<String, Object> p : products(c))
					for (Map<String, Object> u : list("Upgrades"))
						if (u.get("PID").equals(p.get("PID")) && (pids.isEmpty() || pids.contains(str(p.get("PID")))))
							p.put("Version", u.get("Version"));
			} else if (action == 2012) {
				list("Computers").remove(c);
			} else if (action == 2001 || action == 2002 || action == 2003) {
				c.put("Status", action == 2001 ? 1L : action == 2002 ? 2L : 2L | 0x8000000L);
				for (Map<String, Object> p : products(c))
					if (family(p) == 128 && action == 2001)
						p.put("ThawedFor", "");
			}
		}
		if (reached < targets.size())
			return err(ERR_PARTIAL, String.format("The action reached %d of %d computers; the others are offline.", reached, targets.size()));
		return ok();
	}

	// ---- data views

	static List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) data.get(key);
	}

	static List<Map<String, Object>> inSite(String key, String site) {
		return list(key).stream().filter(m -> site.equals(m.get("SiteID"))).collect(Collectors.toList());
	}

	static List<Map<String, Object>> computers(String site) {
		List<Map<String, Object>> all = inSite("Computers", site);
		all.sort(Comparator.comparing(c -> str(c.get("MachineName"))));
		return all;
	}

	static List<Map<String, Object>> alerts(String site, Predicate<Map<String, Object>> which) {
		return inSite("Alerts", site).stream().filter(which).collect(Collectors.toList());
	}

	static List<Map<String, Object>> products(Map<String, Object> c) {
		return (List<Map<String, Object>>) c.get("Products");
	}

	static long family(Map<String, Object> product) {
		return num(product.get("PID"), 0) & ~1L;
	}

	// The computer a request (or one of its Workstations entries) names by UniqueID, WID or WksId
	static Map<String, Object> computer(Map<String, Object> m) {
		String[][] ways = {{"uid", "UniqueID"}, {"wid", "WID"}, {"wksId", "WksId"}};
		for (String[] way : ways) {
			String value = str(get(m, way[0]));
			if (value != null && !value.isEmpty())
				for (Map<String, Object> c : list("Computers"))
					if (value.equalsIgnoreCase(str(c.get(way[1]))))
						return c;
		}
		return null;
	}

	static Object lookup(String key, Object id, String field) {
		for (Map<String, Object> m : list(key))
			if (num(m.get("ID"), 0) == num(id, -1))
				return m.get(field);
		return "";
	}

	static List<Object> named(String key, String nameField, String site, Predicate<Object> hit) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : inSite(key, site))
			if (hit.test(m.get(nameField)))
				out.add(obj("ID", m.get("ID"), nameField, m.get(nameField)));
		return out;
	}

	static Map<String, Object> tag(Map<String, Object> t) {
		return obj("TagName", t.get("TagName"), "TagType", t.get("TagType"), "Status", 0, "TagId", t.get("TagId"));
	}

	static List<Object> tagsOf(Map<String, Object> c) {
		List<Object> out = new ArrayList<>();
		for (Object id : (List<Object>) c.get("Tags"))
			for (Map<String, Object> t : list("Tags"))
				if (num(t.get("TagId"), 0) == num(id, -1))
					out.add(tag(t));
		return out;
	}

	static long status(Map<String, Object> c) {
		return num(c.get("Status"), 0) | (bool(c.get("Offline")) ? 8 : 0);
	}

	static String latest(Map<String, Object> p) {
		for (Map<String, Object> u : list("Upgrades"))
			if (u.get("PID").equals(p.get("PID")))
				return str(u.get("Version"));
		return str(p.get("Version"));
	}

	static List<Object> productRows(Map<String, Object> c) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : products(c))
			out.add(obj("PID", p.get("PID"), "Version", p.get("Version"),
					"DisplayStatus", family(p) == 128 ? dfText(status(c)) : p.get("DisplayStatus"),
					"IStatus", p.get("IStatus"), "IsOutdated", !latest(p).equals(p.get("Version")),
					"ThawedFor", p.getOrDefault("ThawedFor", ""), "ThawSpaces", p.getOrDefault("ThawSpaces", ""),
					"ThawSpacesColor", p.getOrDefault("ThawSpacesColor", "")));
		return out;
	}

	static Map<String, Object> workstation(Map<String, Object> c) {
		List<Object> tags = tagsOf(c);
		return obj("WID", c.get("WID"), "WksId", c.get("WksId"), "MachineType", c.get("MachineType"),
				"MachineName", c.get("MachineName"), "Status", status(c), "IsOffline", bool(c.get("Offline")),
				"PolicyId", c.get("PolicyId"), "GroupId", c.get("GroupId"), "OS", c.get("OS"),
				"Tags", tags.stream().map(t -> str(((Map<String, Object>) t).get("TagName"))).collect(Collectors.joining(",")),
				"TagCount", tags.size(), "Products", productRows(c));
	}

	static Map<String, Object> details(Map<String, Object> c) {
		boolean hasDF = products(c).stream().anyMatch(p -> family(p) == 128);
		Map<String, Object> d = obj("MachineName", c.get("MachineName"), "PolicyName", lookup("Policies", c.get("PolicyId"), "PolicyName"),
				"GroupName", lookup("Groups", c.get("GroupId"), "GroupName"), "DFEStatus", hasDF ? dfText(status(c)) : "",
				"Status", status(c), "PolicyId", c.get("PolicyId"), "GroupId", c.get("GroupId"), "IpAddr", c.get("IpAddr"),
				"WID", c.get("WID"), "WksId", c.get("WksId"), "MachineType", c.get("MachineType"), "OS", c.get("OS"),
				"LastReported", c.get("LastReported"), "Tags", tagsOf(c));
		for (Object p : productRows(c))
			d.put(STATUS_KEY.get(num(((Map<String, Object>) p).get("PID"), 0) & ~1L), p);
		return d;
	}

	// The same display rules as the app's DFStatusHelper
	static String dfText(long s) {
		if ((s & 1) != 0)
			return (s & 0x2000000) != 0 ? "Frozen and Locked" : "Frozen";
		if ((s & 2) != 0) {
			if ((s & 0x1000000) != 0)
				return "Maintenance Mode";
			if ((s & 0x4000000) != 0)
				return "Thawed License expired";
			if ((s & 0xA000000) != 0)
				return "Thawed and Locked";
			return (s & 0x400) != 0 ? "Thawed Period" : (s & 0x100) != 0 ? "Applying Windows Update"
					: (s & 0x200) != 0 ? "Applying Batch File" : "Thawed";
		}
		return (s & 0x10) != 0 ? "Seed" : "Unknown";
	}

	// ---- filters (pageFilterValues of GetComputers, and the filters a GetComputers request names)

	static boolean matches(Map<String, Object> c, String name, Object value) {
		if (value instanceof List)
			return ((List<Object>) value).stream().anyMatch(v -> matches(c, name, v));
		long id = num(value, -1);
		switch (String.valueOf(name)) {
		case "General":
			return id == 1 ? !bool(c.get("Offline")) : id == 2 ? bool(c.get("Offline"))
					: products(c).stream().anyMatch(p -> !latest(p).equals(p.get("Version")));
		case "GroupId":
			return num(c.get("GroupId"), 0) == id;
		case "PolicyId":
			return num(c.get("PolicyId"), 0) == id;
		case "DFStatus":
			return (num(c.get("Status"), 0) & id) != 0;
		default:
			for (Map.Entry<Long, String[]> e : PRODUCT_FILTERS.entrySet())
				if (e.getValue()[1].equals(name))
					return products(c).stream().anyMatch(p -> family(p) == e.getKey() && num(p.get("IStatus"), 0) == id);
			return true;
		}
	}

	static Map<String, Object> filterValues(String site) {
		List<Map<String, Object>> cs = computers(site);
		Map<String, Object> values = obj("GroupList", named("Groups", "GroupName", site, n -> true),
				"PolicyList", named("Policies", "PolicyName", site, n -> true));
		List<Object> general = new ArrayList<>(), df = new ArrayList<>();
		for (int i = 0; i < GENERAL_FILTER_NAMES.length; i++) {
			final long id = i + 1;
			if (cs.stream().anyMatch(c -> matches(c, "General", id)))
				general.add(obj("ID", String.valueOf(id), "Name", GENERAL_FILTER_NAMES[i]));
		}
		for (int i = 0; i < DF_FILTER_BITS.length; i++) {
			final long bit = DF_FILTER_BITS[i];
			if (cs.stream().anyMatch(c -> products(c).stream().anyMatch(p -> family(p) == 128) && matches(c, "DFStatus", bit)))
				df.add(obj("ID", String.valueOf(bit), "Name", DF_FILTER_NAMES[i]));
		}
		values.put("FWA", general);
		values.put("DFE", df);
		for (Map.Entry<Long, String[]> e : PRODUCT_FILTERS.entrySet()) {
			Map<String, Object> seen = new TreeMap<>();
			for (Map<String, Object> c : cs)
				for (Map<String, Object> p : products(c))
					if (family(p) == e.getKey())
						seen.put(str(p.get("IStatus")), p.get("DisplayStatus"));
			values.put(e.getValue()[0], seen.entrySet().stream().map(s -> obj("ID", s.getKey(), "Name", s.getValue())).collect(Collectors.toList()));
		}
		return values;
	}

	static List<Object[]> filters(Map<String, Object> b) {
		List<Object[]> out = new ArrayList<>();
		Object f = val(get(b, "filters"));
		if (f instanceof Map)
			for (Map.Entry<String, Object> e : ((Map<String, Object>) f).entrySet())
				out.add(new Object[] {e.getKey(), e.getValue()});
		if (f instanceof List)
			for (Object o : (List<Object>) f)
				if (o instanceof Map)
					out.add(new Object[] {get((Map<String, Object>) o, "filterName"), get((Map<String, Object>) o, "filterId")});
		for (String name : FILTER_NAMES)
			if (b.containsKey(name))
				out.add(new Object[] {name, b.get(name)});
		return out;
	}

	// Upgrades (LProdVerInfos) newer than a product installed on the computers the request names
	static List<Object> upgrades(Map<String, Object> b, String site) {
		List<Map<String, Object>> cs = new ArrayList<>();
		Object wks = val(get(b, "workstations"));
		if (wks instanceof List)
			for (Object w : (List<Object>) wks)
				if (w instanceof Map && computer((Map<String, Object>) w) != null)
					cs.add(computer((Map<String, Object>) w));
		if (cs.isEmpty())
			cs = computers(site);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> u : list("Upgrades"))
			if (cs.stream().anyMatch(c -> products(c).stream().anyMatch(p -> u.get("PID").equals(p.get("PID")) && !u.get("Version").equals(p.get("Version")))))
				out.add(obj("PID", u.get("PID"), "Version", u.get("Version"), "DisplayStatus", "", "IStatus", 0, "IsOutdated", false));
		return out;
	}

	// "min - max": rows min (inclusive) to max (exclusive), as EntityDataParser.modifyRange pages
	static List<Object> page(List<Object> rows, Object range) {
		if (range == null)
			return rows;
		String[] parts = str(range).split("-");
		int from = (int) Math.min(rows.size(), num(parts[0].trim(), 0));
		int to = (int) Math.min(rows.size(), Math.max(from, num(parts.length > 1 ? parts[1].trim() : "", rows.size())));
		return new ArrayList<>(rows.subList(from, to));
	}

	// ---- replies

	static Map<String, Object> ok(Object... keyValues) {
		Map<String, Object> reply = obj("Result", obj("Code", "OK", "Message", "", "ErrorId", 0));
		reply.putAll(obj(keyValues));
		return reply;
	}

	static Map<String, Object> err(int errorId, String message) {
		return obj("Result", obj("Code", "ERROR", "Message", message, "ErrorId", errorId));
	}

	// ---- small helpers

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	static Object get(Map<String, Object> m, String name) {
		for (String key : KEYS.get(name))
			if (m.containsKey(key))
				return m.get(key);
		return null;
	}

	// A value that a caller may have sent as JSON text
	static Object val(Object o) {
		String s = o instanceof String ? ((String) o).trim() : "";
		return s.startsWith("{") || s.startsWith("[") ? parse(s) : o;
	}

	static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	static long num(Object o, long fallback) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static boolean bool(Object o) {
		return Boolean.parseBoolean(String.valueOf(o));
	}

	// As SecurityMgr.sha1: SHA-1 of the UTF-16LE bytes, 40 upper-case hex digits
	static String sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_16LE));
			StringBuilder hex = new StringBuilder();
			for (byte x : digest)
				hex.append(String.format("%02X", x));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- a small JSON reader and writer (objects keep their key order; whole numbers are longs)

	static Object parse(String s) {
		int[] at = {0};
		Object value = read(s, at);
		skip(s, at);
		if (at[0] != s.length())
			throw new IllegalArgumentException("JSON: trailing text at " + at[0]);
		return value;
	}

	static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
	}

	static Object read(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{' || c == '[') {
			boolean isObject = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == (isObject ? '}' : ']')) {
				at[0]++;
			} else {
				do {
					if (isObject) {
						skip(s, at);
						String key = (String) read(s, at);
						skip(s, at);
						if (s.charAt(at[0]++) != ':')
							throw new IllegalArgumentException("JSON: ':' expected at " + at[0]);
						m.put(key, read(s, at));
					} else {
						l.add(read(s, at));
					}
					skip(s, at);
				} while (s.charAt(at[0]++) == ',');
				if (s.charAt(at[0] - 1) != (isObject ? '}' : ']'))
					throw new IllegalArgumentException("JSON: bad list end at " + at[0]);
			}
			return isObject ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (at[0]++; (c = s.charAt(at[0]++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(at[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
					} else {
						c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
				}
				b.append(c);
			}
			return b.toString();
		}
		for (String word : new String[] {"true", "false", "null"})
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0)
			at[0]++;
		String number = s.substring(start, at[0]);
		if (number.isEmpty())
			throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
	}

	static String json(Object o) {
		if (o == null || o instanceof Boolean || o instanceof Number)
			return String.valueOf(o);
		if (o instanceof Map)
			return ((Map<String, Object>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		if (o instanceof Collection)
			return ((Collection<Object>) o).stream().map(ConsoleServer::json).collect(Collectors.joining(",", "[", "]"));
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
