/*
 * PlannerServer: a replacement for the app's own planner server (which is gone), written for this
 * project. It serves the API of shared/api.md, and UpdateManager's update check with the releases
 * registered through addRelease, from memory: every answer is computed from the requests it was sent.
 * Start it with start(port) (0 = a free port) or run main [port]; it listens on 127.0.0.1 only.
 */
package com.dornevel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlannerServer {
	private static final String[] USERDATA = {"email", "name", "openid", "signature", "career", "tag", "school"};
	private static final String[] PLAN = {"id", "jid", "title", "content", "type", "begin_time", "end_time", "real_end_time"};
	private static final String[] ITEM = {"jid", "title", "begin_time", "end_time", "real_end_time"};
	private static final String[] STAGE = {"id", "title", "content", "type", "start_time", "end_time"};
	private static final String[] MASTER = {"title", "content", "type", "create_time"};
	private static final String[] DIARY = {"time", "type", "real_do", "want_do"};

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	// records are JSONObjects; plans, diaries, stages and comments point to their owner by "uid" / "jid"
	private final List<JSONObject> users = new ArrayList<>(), plans = new ArrayList<>(), diaries = new ArrayList<>(),
			stages = new ArrayList<>(), comments = new ArrayList<>(), feedback = new ArrayList<>(), releases = new ArrayList<>();
	private final List<byte[]> files = new ArrayList<>();
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final Map<String, List<Map<String, String>>> log = new HashMap<>();
	private int seq;

	private PlannerServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
	}

	public static PlannerServer start(int port) {
		try {
			return new PlannerServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<Map<String, String>> requests(String path) {
		return new ArrayList<>(log.getOrDefault(path, Collections.emptyList()));
	}

	public synchronized void addRelease(String channel, int versionCode, String versionName, byte[] file) {
		files.add(file);
		try {
			releases.add(rec("channel", channel, "version_code", versionCode, "version_name", versionName, "n", files.size() - 1));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized byte[] file(String n) {
		return n.matches("\\d+") && Integer.parseInt(n) < files.size() ? files.get(Integer.parseInt(n)) : null;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int status = 200;
		byte[] body;
		try {
			if (path.startsWith("/api/soft/download/")) {
				body = file(path.substring(19));
				type = "application/vnd.android.package-archive";
			} else
				body = handle(path, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
						.toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = null;
			status = 500;
		}
		if (body == null) {
			body = new byte[0];
			status = status == 200 ? 404 : status;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return m;
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The whole API: answers path with params (which include "token") as the HTTP handler does. */
	public synchronized JSONObject handle(String path, Map<String, String> params) {
		log.computeIfAbsent(path, k -> new ArrayList<>()).add(new HashMap<>(params));
		try {
			return api(path, params);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject api(String path, Map<String, String> p) throws JSONException {
		JSONObject u = tokens.get(s(p, "token")), pl;
		switch (path) {
		case "/api/user/sign_up": {
			String e = s(p, "email");
			if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || s(p, "password").isEmpty())
				return code(2);
			if (find(users, "email", e) != null)
				return code(8);
			return login(newUser(e, s(p, "password"), e.substring(0, e.indexOf('@')), ""), null);
		}
		case "/api/user/login":
			u = find(users, "email", s(p, "email"));
			return u != null && !s(p, "password").isEmpty() && u.getString("password").equals(s(p, "password"))
					? login(u, null) : code(9);
		case "/api/user/login_by_qq":
		case "/api/user/login_by_qq/": {
			if (s(p, "open_id").isEmpty())
				return code(2);
			u = find(users, "openid", s(p, "open_id"));
			JSONObject other = find(users, "email", s(p, "email"));
			if (other != null && other != u)
				return code(8);
			if (u == null) {
				String qdata = s(p, "qdata");
				String nick = qdata.startsWith("{") ? new JSONObject(qdata).optString("nickname") : "";
				u = newUser(s(p, "email"), "", nick, s(p, "open_id"));
			}
			return login(u, null);
		}
		case "/api/plan/get_info":
			pl = find(plans, "jid", s(p, "jid"));
			if (pl == null)
				return code(2);
			return ok(rec("jid", pl.get("jid"), "to_nick", pl.get("title"), "from_nick", find(users, "id", pl.getString("uid")).get("name"),
					"content", pl.get("content"), "begin_time", pl.get("begin_time"), "end_time", pl.get("end_time"),
					"real_end_time", pl.get("real_end_time"), "end_reason", pl.get("end_reason"),
					"comment_count", of(comments, "jid", pl.getString("jid")).size(), "diary", diary(pl)));
		case "/api/plan/search":
			if (s(p, "tag").isEmpty())
				return code(2);
			// a search lists what get_rand_list lists for its tag
		case "/api/plan/get_rand_list": {
			JSONArray a = new JSONArray();
			List<JSONObject> l = of(plans, "type", "1");
			Collections.shuffle(l);
			for (JSONObject x : l)
				if (x.getString("title").contains(s(p, "tag")) || x.getString("content").contains(s(p, "tag")))
					a.put(pick(x, ITEM).put("comment_count", of(comments, "jid", x.getString("jid")).size()));
			return ok(a);
		}
		case "/api/plan/get_comment": {
			List<JSONObject> l = of(comments, "jid", s(p, "jid"));
			Collections.reverse(l);
			int from = Math.max(0, (num(s(p, "page"), 1) - 1) * 10);
			JSONArray a = new JSONArray();
			for (JSONObject c : l.subList(Math.min(from, l.size()), Math.min(from + 10, l.size())))
				a.put(rec("id", c.get("id"), "time", c.get("time"), "content", c.get("content"),
						"from_nick", find(users, "id", c.getString("uid")).get("name")));
			return ok(a);
		}
		case "/api/feedback":
			feedback.add(rec("email", s(p, "email"), "content", s(p, "content"), "time", now()));
			return ok();
		case "/api/soft/check_update":
			return checkUpdate(s(p, "channel"), num(s(p, "version"), 0));
		}
		if (u == null)
			return code(4);
		String uid = u.getString("id");
		switch (path) {
		case "/api/user/login/":
			return login(u, s(p, "token"));
		case "/api/user/bind_qq": {
			JSONObject v = find(users, "openid", s(p, "open_id"));
			if (v != null && v != u)
				return code(7);
			u.put("openid", s(p, "open_id"));
			return ok();
		}
		case "/api/user/bind_mail": {
			JSONObject v = find(users, "email", s(p, "email"));
			if (!u.getString("email").isEmpty())
				return code(11);
			if (v != null)
				return code(8);
			u.put("email", s(p, "email"));
			return ok();
		}
		case "/api/user/set_info":
			for (String k : new String[] {"name", "career", "tag", "signature", "school"})
				if (p.containsKey(k))
					u.put(k, p.get(k));
			return ok();
		case "/api/user/make_master_plan":
		case "/api/user/modify_master_plan":
			u.put("master", rec("title", s(p, "title"), "content", s(p, "content"), "tag", s(p, "tag"), "type", s(p, "type"),
					"create_time", now()));
			return ok();
		case "/api/user/make_stage_goal":
			stages.add(pl = rec("id", next(), "uid", uid));
			return ok(setStage(pl, p).get("id"));
		case "/api/user/modify_stage_goal":
		case "/api/user/get_stage_goal":
			pl = find(stages, "id", s(p, "id"));
			if (pl == null || !pl.getString("uid").equals(uid))
				return code(2);
			return path.endsWith("get_stage_goal") ? ok(pick(pl, STAGE)) : ok(setStage(pl, p).get("id"));
		case "/api/user/get_plan_list": {
			JSONArray a = new JSONArray();
			List<JSONObject> l = of(plans, "uid", uid);
			Collections.reverse(l);
			for (JSONObject x : l)
				a.put(pick(x, ITEM).put("id", x.get("id")));
			JSONArray st = stagesOf(uid);
			return ok(a).put("stagegoal", st.length() > 0 ? st : (Object) false).put("masterplan", master(u));
		}
		case "/api/user/make_dairy": {
			pl = current(uid);
			if (pl == null)
				return code(3);
			String realDo = p.containsKey("real_do") ? p.get("real_do") : "null";
			for (JSONObject d : of(diaries, "jid", pl.getString("jid")))
				if (d.getString("time").startsWith(today())) {
					diaries.remove(d);
					if (!p.containsKey("real_do"))
						realDo = d.getString("real_do");
				}
			JSONObject d = rec("jid", pl.get("jid"), "time", now(), "type", s(p, "type"), "real_do", realDo, "want_do", "null");
			diaries.add(d);
			return ok(pick(d, DIARY));
		}
		case "/api/plan/create": {
			long days;
			try {
				days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(s(p, "endTime")));
			} catch (RuntimeException e) {
				days = 0;
			}
			if (days < 2 || days > 60)
				return code(2);
			if (current(uid) != null)
				return code(7);
			String id = next();
			plans.add(pl = rec("id", id, "jid", id, "uid", uid, "title", s(p, "target"), "content", s(p, "desc"),
					"type", s(p, "public"), "begin_time", now(), "end_time", s(p, "endTime"),
					"real_end_time", s(p, "endTime"), "end_reason", "", "closed", false));
			return ok(plan(pl));
		}
		case "/api/plan/modify":
			pl = ownPlan(uid, s(p, "jid").isEmpty() ? s(p, "id") : s(p, "jid"));
			if (pl == null)
				return code(2);
			pl.put("title", s(p, "title")).put("content", s(p, "content")).put("type", s(p, "type"))
					.put("end_time", s(p, "end_time")).put("real_end_time", s(p, "end_time"));
			return ok();
		case "/api/plan/close":
			pl = ownPlan(uid, s(p, "id"));
			if (pl == null)
				return code(2);
			pl.put("closed", true).put("real_end_time", now()).put("end_reason", s(p, "end_reason"));
			return ok();
		case "/api/plan/comment":
			if (find(plans, "jid", s(p, "id")) == null)
				return code(2);
			JSONObject c = rec("id", next(), "jid", s(p, "id"), "uid", uid, "time", now(), "title", s(p, "title"),
					"content", s(p, "content"), "reply", s(p, "reply"));
			comments.add(c);
			return ok(rec("id", c.get("id"), "time", c.get("time"), "content", c.get("content"), "user_name", u.get("name")));
		}
		return code(2);
	}

	private JSONObject checkUpdate(String channel, int version) throws JSONException {
		JSONObject best = null;
		for (JSONObject r : releases) {
			String c = r.getString("channel");
			int v = r.getInt("version_code");
			boolean fits = channel.equals("beta") ? c.equals("beta")
					: c.equals("release") && (channel.equals("new") || channel.equals("back") && v < version);
			if (fits && (best == null || v > best.getInt("version_code")))
				best = r;
		}
		return ok(best == null ? (Object) false : rec("version_code", best.getInt("version_code"),
				"version_name", best.get("version_name"), "url", url() + "/api/soft/download/" + best.get("n")));
	}

	private JSONObject newUser(String email, String password, String name, String openid) throws JSONException {
		JSONObject u = rec("id", next(), "email", email, "password", password, "name", name, "openid", openid,
				"signature", "", "career", "", "tag", "", "school", "");
		users.add(u);
		return u;
	}

	/** The login answer; token null issues a new one. */
	private JSONObject login(JSONObject u, String token) throws JSONException {
		if (token == null)
			tokens.put(token = UUID.randomUUID().toString(), u);
		JSONObject cur = current(u.getString("id"));
		return ok(cur == null ? (Object) false : plan(cur)).put("token", token).put("userdata", pick(u, USERDATA))
				.put("masterplan", master(u)).put("curstage", stagesOf(u.getString("id")));
	}

	private JSONObject current(String uid) throws JSONException {
		for (int i = plans.size() - 1; i >= 0; i--) {
			JSONObject x = plans.get(i);
			if (x.getString("uid").equals(uid) && !x.getBoolean("closed")
					&& x.getString("end_time").substring(0, 10).compareTo(today()) >= 0)
				return x;
		}
		return null;
	}

	private JSONObject ownPlan(String uid, String jid) throws JSONException {
		JSONObject x = find(plans, "jid", jid);
		return x != null && x.getString("uid").equals(uid) ? x : null;
	}

	private JSONObject plan(JSONObject pl) throws JSONException {
		return pick(pl, PLAN).put("diary", diary(pl));
	}

	/** The plan's diaries, newest first, or false. */
	private Object diary(JSONObject pl) throws JSONException {
		JSONArray a = new JSONArray();
		List<JSONObject> l = of(diaries, "jid", pl.getString("jid"));
		for (int i = l.size() - 1; i >= 0; i--)
			a.put(pick(l.get(i), DIARY));
		return a.length() > 0 ? a : false;
	}

	private Object master(JSONObject u) throws JSONException {
		return u.has("master") ? pick(u.getJSONObject("master"), MASTER) : false;
	}

	/** The user's stage goals, latest end_time first. */
	private JSONArray stagesOf(String uid) throws JSONException {
		List<JSONObject> l = of(stages, "uid", uid);
		l.sort((a, b) -> b.optString("end_time").compareTo(a.optString("end_time")));
		JSONArray a = new JSONArray();
		for (JSONObject x : l)
			a.put(pick(x, STAGE));
		return a;
	}

	private static JSONObject setStage(JSONObject st, Map<String, String> p) throws JSONException {
		for (String k : new String[] {"title", "content", "tag", "type", "start_time", "end_time"})
			st.put(k, s(p, k));
		return st;
	}

	private static JSONObject find(List<JSONObject> l, String key, String value) {
		List<JSONObject> m = value.isEmpty() ? Collections.emptyList() : of(l, key, value);
		return m.isEmpty() ? null : m.get(0);
	}

	private static List<JSONObject> of(List<JSONObject> l, String key, String value) {
		List<JSONObject> m = new ArrayList<>();
		for (JSONObject x : l)
			if (x.optString(key).equals(value))
				m.add(x);
		return m;
	}

	private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			r.put(k, o.opt(k));
		return r;
	}

	private static JSONObject rec(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject code(int code) {
		try {
			return new JSONObject().put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok() {
		return code(1);
	}

	private static JSONObject ok(Object data) throws JSONException {
		return ok().put("data", data);
	}

	private static String s(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static int num(String s, int def) {
		return s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : def;
	}

	private String next() {
		return String.valueOf(++seq);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String today() {
		return now().substring(0, 10);
	}
}
