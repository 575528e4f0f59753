package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the course server, which cannot be had: a small working replacement that answers
 * what the app asks (PROTOCOL.md) from data.json beside it and from what the app sends. It also
 * plays the video host that the com.quasator classes call; the JVM's http.proxyHost setting points
 * that host name at this server. It runs with the JDK alone: {@code java courseserver.CourseServer
 * [port]}.
 */
public final class CourseServer {

	private static final String OK = "000000";
	private static final String TIMED_OUT = "000003";
	/** The key the app encrypts passwords with (SecurityUtils.encryptText). */
	private static final byte[] TEXT_KEY = "zhitu.phone.key!".getBytes(StandardCharsets.US_ASCII);
	private static final Set<String> NEEDS_LOGIN = new LinkedHashSet<String>(java.util.Arrays.asList(
			"course.my", "course.join", "course.learn", "learn.pos", "learn.log", "exam.get.test", "exam.submit.test"));

	private HttpServer http;
	private final int port;
	private final String base;
	private final Map<String, Object> data;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, Object[]> pendingAuth = new HashMap<String, Object[]>();
	private final Map<Long, Set<String>> joined = new HashMap<Long, Set<String>>();
	private final Map<Long, Map<String, long[]>> positions = new HashMap<Long, Map<String, long[]>>();
	private final Map<Long, Map<String, String>> lastItems = new HashMap<Long, Map<String, String>>();
	private final Map<Long, Map<String, Map<String, Object>>> submissions = new HashMap<Long, Map<String, Map<String, Object>>>();
	private final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> checkins = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();
	private int submitCount;

	@SuppressWarnings("unchecked")
	private CourseServer(int port) throws IOException {
		InputStream in = CourseServer.class.getResourceAsStream("data.json");
		data = (Map<String, Object>) Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
		reset();
		listen(port);
		this.port = http.getAddress().getPort();
		base = "http://localhost:" + this.port + "/";
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on the port given; 0 picks a free one. */
	public static CourseServer start(int port) throws IOException {
		return new CourseServer(port);
	}

	public static void main(String[] args) throws IOException {
		CourseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("course server stand-in at " + server.base());
	}

	/** "http://localhost:port/", the app's server setting. */
	public String base() {
		return base;
	}

	public int port() {
		return port;
	}

	public void stop() {
		http.stop(0);
	}

	// ---- what tests and the start read back ----

	public synchronized Set<String> joinedSessions(long userId) {
		return new LinkedHashSet<String>(joinedOf(userId));
	}

	/** [last, max, dragFlag] of an item for a user, or null. */
	public synchronized long[] position(long userId, String itemId) {
		long[] p = positionsOf(userId).get(itemId);
		return p == null ? null : p.clone();
	}

	public synchronized List<Map<String, String>> logs() {
		return new ArrayList<Map<String, String>>(logs);
	}

	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<Map<String, String>>(feedback);
	}

	public synchronized List<Map<String, String>> checkins() {
		return new ArrayList<Map<String, String>>(checkins);
	}

	/** Enrolments and the old-protocol calls that record something (offline progress, scores). */
	public synchronized List<Map<String, String>> records() {
		return new ArrayList<Map<String, String>>(records);
	}

	/** The score of a user's last submission of a test item, or null. */
	public synchronized String score(long userId, String itemId) {
		Map<String, Object> s = submissionsOf(userId).get(itemId);
		return s == null ? null : (String) s.get("score");
	}

	/** The bytes received so far for an uploaded video. */
	public synchronized byte[] uploaded(String videoId) {
		Object[] upload = uploads.get(videoId);
		return upload == null ? null : ((ByteArrayOutputStream) upload[1]).toByteArray();
	}

	/** Forgets all that the app sent: the server as it starts from its data. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		for (Map<?, ?> state : new Map<?, ?>[] { sessions, pendingAuth, joined, positions, lastItems, submissions, uploads }) {
			state.clear();
		}
		for (List<?> state : new List<?>[] { logs, feedback, checkins, records, comments }) {
			state.clear();
		}
		for (Map<String, Object> user : list(data, "users")) {
			joined.put(num(user, "userId"), new LinkedHashSet<String>((List<String>) (Object) user.get("joined")));
		}
		for (Object c : (List<Object>) data.get("comments")) {
			comments.add(new LinkedHashMap<String, Object>((Map<String, Object>) c));
		}
	}

	/** Answers again after stop(), on the same port and with all it holds. */
	public void up() throws IOException {
		listen(port);
	}

	/** Ends every login session, as a server restart does. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** The bytes served for a media path such as "media/video/i111.mp4". */
	public byte[] media(String path) {
		if (path.startsWith("media/pdf/")) {
			String itemId = path.substring("media/pdf/".length()).replaceAll("\\.pdf.*$", "");
			Map<String, Object> item = item(itemId);
			return pdf(item == null ? 1 : (int) num(item, "meta"));
		}
		long seed = path.hashCode();
		int length = 120000 + (int) ((seed & 0x7fffffff) % 40000);
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			bytes[i] = (byte) (seed >>> 56);
		}
		return bytes;
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> form = form(ex);
			if (path.equals("/") && form.containsKey("cmd")) {
				Map<String, Object> reply = cmd(first(form, "cmd"), form, userOf(ex));
				String token = (String) reply.remove("sessionToken");
				if (token != null) {
					SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
					gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
					ex.getResponseHeaders().add("Set-Cookie", "moocvk=" + token + "; Expires="
							+ gmt.format(new Date(System.currentTimeMillis() + 30L * 86400000L)) + "; Path=/");
				}
				reply(ex, 200, "application/json", Json.write(reply));
			} else if (path.startsWith("/school/")) {
				reply(ex, 200, "application/json", Json.write(schoolLogin(path.substring(8).replace("/", ""), form)));
			} else if (path.matches("/pad\\.\\w+\\.do")) {
				reply(ex, 200, "application/json", Json.write(pad(path.substring(1), form, userOf(ex))));
			} else if (path.startsWith("/checkin/")) {
				reply(ex, 200, "application/json", Json.write(checkin(path.substring(9), userOf(ex))));
			} else if (path.startsWith("/img/")) {
				reply(ex, 200, "image/png", png(path.hashCode()));
			} else if (path.startsWith("/media/srt/")) {
				String[] parts = path.substring(11).split("/");
				byte[] srt = srt(parts[0], parts[1].replace(".srt", ""));
				reply(ex, srt == null ? 404 : 200, "text/plain; charset=utf-8", srt == null ? new byte[0] : srt);
			} else if (path.startsWith("/media/") || path.startsWith("/apk/") || path.startsWith("/file/")) {
				ranged(ex, media(path.substring(1)));
			} else if (path.startsWith("/api/video/create")) {
				reply(ex, 200, "application/json", Json.write(createUpload(query(ex))));
			} else if (path.startsWith("/servlet/uploadrange")) {
				reply(ex, 200, "text/plain", String.valueOf(uploadRange(first(query(ex), "ccvid"))));
			} else if (path.startsWith("/servlet/resumereceive")) {
				Map<String, List<String>> q = query(ex);
				reply(ex, 200, "text/plain", receive(first(q, "ccvid"), Long.parseLong(first(q, "range")), readAll(ex.getRequestBody())));
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized Map<String, Object> cmd(String cmd, Map<String, List<String>> f, Long userId) {
		if (NEEDS_LOGIN.contains(cmd) && userId == null) {
			return fail(TIMED_OUT, "会话已过期，请重新登录");
		}
		switch (cmd) {
		case "sys.login":
			return passwordLogin(first(f, "user"), first(f, "password"));
		case "sys.auth":
			return redeemAuth(first(f, "from"), first(f, "data"), first(f, "key"));
		case "sys.org":
			return sysOrg(f);
		case "sys.update":
			return sysUpdate();
		case "course.subject":
			return ok(map("subjects", data.get("subjects")));
		case "course.my":
			return courseMy(userId, f);
		case "course.recommend":
			return courseRecommend(f);
		case "course.list":
			return courseList(f);
		case "course.detail":
			return courseDetail(first(f, "course"), first(f, "session"));
		case "course.join":
			return courseJoin(userId, first(f, "session"), first(f, "type"));
		case "course.learn":
			return courseLearn(userId, first(f, "session"));
		case "learn.pos":
			return learnPos(userId, f);
		case "learn.log":
			return learnLog(userId, f);
		case "exam.get.test":
			return getTest(userId, first(f, "itemid"), "1".equals(first(f, "withkey")));
		case "exam.submit.test":
			return submitTest(userId, first(f, "paperid"), first(f, "answers"));
		default:
			return fail("900001", "未知命令 " + cmd);
		}
	}

	// ---- login ----

	private Map<String, Object> passwordLogin(String login, String encrypted) {
		for (Map<String, Object> user : list(data, "users")) {
			if (login != null && login.equals(user.get("login"))) {
				if (user.get("password").equals(decrypt(encrypted))) {
					return loggedIn(user);
				}
				break;
			}
		}
		return fail("100001", "用户名或密码错误");
	}

	private Map<String, Object> schoolLogin(String orgId, Map<String, List<String>> f) {
		synchronized (this) {
			Map<String, Object> school = find(list(data, "schools"), "orgId", orgId);
			if (school == null || !"auth.login".equals(first(f, "cmd"))) {
				return fail("200001", "学校不存在");
			}
			for (Map<String, Object> account : list(school, "accounts")) {
				if (account.get("user").equals(first(f, "user"))
						&& account.get("password").equals(decrypt(first(f, "password")))) {
					String token = token();
					String key = token();
					pendingAuth.put(token, new Object[] { num(account, "userId"), key, orgId });
					return ok(map("data", token, "from", orgId, "key", key));
				}
			}
			return fail("200002", "学号或密码错误");
		}
	}

	private Map<String, Object> redeemAuth(String from, String token, String key) {
		Object[] pending = pendingAuth.remove(token);
		if (pending == null || !pending[1].equals(key) || !pending[2].equals(from)) {
			return fail("200003", "认证信息无效");
		}
		return loggedIn(find(list(data, "users"), "userId", pending[0]));
	}

	private Map<String, Object> loggedIn(Map<String, Object> user) {
		String token = token();
		sessions.put(token, num(user, "userId"));
		Map<String, Object> reply = ok(map("user", map("userId", user.get("userId"), "aliasName", user.get("aliasName"),
				"avatarUrl", user.get("avatarUrl"), "inSchool", user.get("inSchool"), "spoc", user.get("spoc"))));
		reply.put("sessionToken", token);
		return reply;
	}

	private String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(TEXT_KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private Map<String, Object> sysOrg(Map<String, List<String>> f) {
		List<Object> orgs = new ArrayList<Object>();
		for (Map<String, Object> school : list(data, "schools")) {
			orgs.add(map("orgId", school.get("orgId"), "orgName", school.get("orgName"), "englishName",
					school.get("englishName"), "shortName", school.get("shortName"), "apiUrl",
					base + "school/" + school.get("orgId") + "/", "logoUrl", school.get("logoUrl")));
		}
		return ok(map("orgs", page(orgs, f)));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sysUpdate() {
		Map<String, Object> update = new LinkedHashMap<String, Object>((Map<String, Object>) data.get("update"));
		update.put("url", base + "apk/zhitu-" + update.get("version") + ".apk");
		return ok(update);
	}

	// ---- courses ----

	private Map<String, Object> courseMy(Long userId, Map<String, List<String>> f) {
		String status = first(f, "status");
		List<Object> courses = new ArrayList<Object>();
		for (String sessionId : joinedOf(userId)) {
			Map<String, Object> session = session(sessionId);
			if (status == null || status.equals(String.valueOf(session.get("status")))) {
				courses.add(courseItem(courseOf(sessionId), session));
			}
		}
		return ok(map("courses", page(courses, f), "count", courses.size()));
	}

	private Map<String, Object> courseRecommend(Map<String, List<String>> f) {
		String spoc = first(f, "spoc");
		List<Object> courses = new ArrayList<Object>();
		for (Map<String, Object> course : list(data, "courses")) {
			if (Boolean.TRUE.equals(course.get("recommend"))
					&& (spoc == null || spoc.equals(String.valueOf(course.get("spoc"))))) {
				courses.add(courseItem(course, list(course, "sessions").get(0)));
			}
		}
		return ok(map("courses", page(courses, f), "count", courses.size()));
	}

	private Map<String, Object> courseList(Map<String, List<String>> f) {
		String subject = first(f, "subject");
		String keyword = first(f, "keyword");
		String spoc = first(f, "spoc");
		List<Object> courses = new ArrayList<Object>();
		for (Map<String, Object> course : list(data, "courses")) {
			if ((isEmpty(subject) || subject.equals(course.get("subject")))
					&& (isEmpty(keyword) || ((String) course.get("courseName")).contains(keyword))
					&& (isEmpty(spoc) || spoc.equals(String.valueOf(course.get("spoc"))))) {
				courses.add(courseItem(course, list(course, "sessions").get(0)));
			}
		}
		return ok(map("courses", page(courses, f), "count", courses.size()));
	}

	private Map<String, Object> courseItem(Map<String, Object> course, Map<String, Object> session) {
		return map("courseId", course.get("courseId"), "courseName", course.get("courseName"), "sessionId",
				session.get("sessionId"), "sessionName", session.get("sessionName"), "coverUrl",
				Collections.singletonList("img/course/" + course.get("courseId") + ".png"), "videoUrl",
				Collections.singletonList(base + "media/video/trailer-" + course.get("courseId") + ".mp4"), "status",
				session.get("status"), "startDate", session.get("startDate"), "leftTime", session.get("leftTime"),
				"endDate", session.get("endDate"), "elapsedWeek", session.get("elapsedWeek"), "totalWeek",
				session.get("totalWeek"), "teachers", course.get("teachers"));
	}

	private Map<String, Object> courseDetail(String courseId, String sessionId) {
		Map<String, Object> course = find(list(data, "courses"), "courseId", courseId);
		if (course == null) {
			return fail("300002", "课程不存在");
		}
		Map<String, Object> session = isEmpty(sessionId) ? list(course, "sessions").get(0) : session(sessionId);
		Map<String, Object> detail = courseItem(course, session);
		detail.remove("courseId");
		for (String key : new String[] { "courseLanguage", "captionLanguage", "hourPerWeek" }) {
			detail.put(key, course.containsKey(key) ? course.get(key) : "");
		}
		detail.put("signupLeftTime", session.get("signupLeftTime"));
		detail.put("signupStartDate", session.containsKey("signupStartDate") ? session.get("signupStartDate") : "");
		detail.put("signupEndDate", session.containsKey("signupEndDate") ? session.get("signupEndDate") : "");
		detail.put("attributes", course.containsKey("attributes") ? course.get("attributes") : new ArrayList<Object>());
		return ok(map("course", detail));
	}

	/** Joins the session for the user, keeping the purpose (type) given. */
	private Map<String, Object> courseJoin(Long userId, String sessionId, String type) {
		if (session(sessionId) == null) {
			return fail("620001", "开课不存在");
		}
		if (!joinedOf(userId).add(sessionId)) {
			return fail("620006", "您已加入该课程");
		}
		Map<String, String> rec = new LinkedHashMap<String, String>();
		rec.put("call", "course.join");
		rec.put("userId", String.valueOf(userId));
		rec.put("session", sessionId);
		rec.put("type", type);
		records.add(rec);
		return ok(map());
	}

	private Map<String, Object> courseLearn(Long userId, String sessionId) {
		Map<String, Object> session = session(sessionId);
		if (session == null) {
			return fail("300002", "课程不存在");
		}
		String last = lastItemsOf(userId).get(sessionId);
		return ok(map("lastItemId", last == null ? "" : last, "units", units(userId, session)));
	}

	private List<Object> units(Long userId, Map<String, Object> session) {
		List<Object> units = new ArrayList<Object>();
		for (Map<String, Object> unit : list(session, "units")) {
			List<Object> lessons = new ArrayList<Object>();
			for (Map<String, Object> lesson : list(unit, "lessons")) {
				List<Object> items = new ArrayList<Object>();
				for (Map<String, Object> item : list(lesson, "items")) {
					items.add(itemFor(userId, item));
				}
				lessons.add(map("lessonId", lesson.get("lessonId"), "lessonNo", lesson.get("lessonNo"), "lessonName",
						lesson.get("lessonName"), "items", items));
			}
			units.add(map("unitId", unit.get("unitId"), "unitNo", unit.get("unitNo"), "unitName", unit.get("unitName"),
					"lessons", lessons));
		}
		return units;
	}

	private Map<String, Object> itemFor(Long userId, Map<String, Object> item) {
		String id = (String) item.get("itemId");
		long type = num(item, "itemType");
		long[] p = positionsOf(userId).get(id);
		String url = "";
		int status = 0;
		if (type == 10) {
			url = base + "media/video/" + id + ".mp4";
		} else if (type == 20) {
			url = base + "media/pdf/" + id + ".pdf?type={t}&page={p}";
		} else if (type == 30) {
			url = base + "media/audio/" + id + ".mp3";
		} else if (type == 50 && submissionsOf(userId).containsKey(id)) {
			url = (String) submissionsOf(userId).get(id).get("score");
			status = 2;
		}
		List<Object> captions = new ArrayList<Object>();
		for (Map<String, Object> caption : list(item, "captions")) {
			captions.add(map("url", base + "media/srt/" + id + "/" + caption.get("code") + ".srt", "label",
					caption.get("label"), "code", caption.get("code")));
		}
		return map("itemId", id, "itemName", item.get("itemName"), "itemType", type, "url", url, "meta",
				item.containsKey("meta") ? item.get("meta") : 0, "maxPos", p == null ? 0 : p[1], "lastPos",
				p == null ? 0 : p[0], "status", status, "dragFlag", p == null ? 0 : p[2], "captions", captions);
	}

	// ---- progress and logs ----

	private Map<String, Object> learnPos(Long userId, Map<String, List<String>> f) {
		List<String> items = all(f, "item");
		for (int i = 0; i < items.size(); i++) {
			String meta = at(f, "meta", i);
			record(userId, items.get(i), parse(at(f, "last", i)), parse(at(f, "max", i)),
					"1".equals(meta) || "2".equals(meta) ? parse(meta) : -1);
		}
		return ok(map());
	}

	/** Keeps the last position, the furthest one and, when given (>= 0), the finished flag. */
	private void record(Long userId, String itemId, long last, long max, long done) {
		long[] p = positionsOf(userId).get(itemId);
		if (p == null) {
			p = new long[3];
			positionsOf(userId).put(itemId, p);
		}
		p[0] = last;
		p[1] = Math.max(p[1], max);
		if (done >= 0) {
			p[2] = done;
		}
		String sessionId = sessionOfItem(itemId);
		if (sessionId != null) {
			lastItemsOf(userId).put(sessionId, itemId);
		}
	}

	private Map<String, Object> learnLog(Long userId, Map<String, List<String>> f) {
		List<String> ids = f.containsKey("ii") ? all(f, "ii") : all(f, "item");
		for (int i = 0; i < ids.size(); i++) {
			Map<String, String> log = new LinkedHashMap<String, String>();
			log.put("userId", String.valueOf(userId));
			for (String key : new String[] { "ds", "dc", "os", "ov", "ln" }) {
				log.put(key, first(f, key));
			}
			log.put("item", ids.get(i));
			for (String key : new String[] { "si", "vs", "it", "sp", "at", "ad" }) {
				log.put(key, at(f, key, i));
			}
			logs.add(log);
		}
		return ok(map());
	}

	// ---- tests ----

	private Map<String, Object> getTest(Long userId, String itemId, boolean withKey) {
		Map<String, Object> item = item(itemId);
		if (item == null || num(item, "itemType") != 50) {
			return fail("300001", "测验不存在");
		}
		Map<String, Object> submission = submissionsOf(userId).get(itemId);
		@SuppressWarnings("unchecked")
		Map<String, Object> answers = submission == null ? new HashMap<String, Object>()
				: (Map<String, Object>) submission.get("answers");
		List<Object> paper = new ArrayList<Object>();
		for (Map<String, Object> quiz : list(item, "quizzes")) {
			Map<String, Object> q = map("quizId", quiz.get("quizId"), "quizTypeId", quiz.get("quizTypeId"),
					"quizContent", quiz.get("quizContent"));
			if (num(quiz, "quizTypeId") == 5) {
				q.put("options", quiz.get("options"));
			} else {
				String answer = withKey ? (String) answers.get(quiz.get("quizId")) : null;
				List<Object> options = new ArrayList<Object>();
				for (Map<String, Object> option : list(quiz, "options")) {
					boolean chosen = answer != null
							&& java.util.Arrays.asList(answer.split(",")).contains(option.get("optionId"));
					options.add(map("optionId", option.get("optionId"), "optionContent", option.get("optionContent"),
							"isAnswer", String.valueOf(withKey && Boolean.TRUE.equals(option.get("isAnswer"))),
							"chooseFlag", String.valueOf(chosen)));
				}
				q.put("quizOptionses", options);
			}
			paper.add(q);
		}
		String score = submission == null ? "" : (String) submission.get("score");
		return ok(map("submitId", "sub-" + (++submitCount), "paperId", "p-" + itemId, "testPaperId", "tp-" + itemId,
				"readoverScore", score, "paper", paper));
	}

	/** Marks the answers against the paper: single and judge by option, multiple by the whole set. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> submitTest(Long userId, String paperId, String answersJson) {
		String itemId = paperId == null ? "" : paperId.replaceFirst("^p-", "");
		Map<String, Object> item = item(itemId);
		if (item == null) {
			return fail("300001", "测验不存在");
		}
		Map<String, Object> answers = new HashMap<String, Object>();
		for (Object a : (List<Object>) Json.parse(answersJson == null ? "[]" : answersJson)) {
			Map<String, Object> answer = (Map<String, Object>) a;
			answers.put((String) answer.get("quizId"), String.valueOf(answer.get("userAnswer")));
		}
		List<Map<String, Object>> quizzes = list(item, "quizzes");
		int correct = 0;
		for (Map<String, Object> quiz : quizzes) {
			Set<String> right = new java.util.TreeSet<String>();
			for (Map<String, Object> option : list(quiz, "options")) {
				if (Boolean.TRUE.equals(option.get("isAnswer"))) {
					right.add((String) option.get("optionId"));
				}
			}
			String given = (String) answers.get(quiz.get("quizId"));
			if (given != null && !right.isEmpty()
					&& right.equals(new java.util.TreeSet<String>(java.util.Arrays.asList(given.split(","))))) {
				correct++;
			}
		}
		String score = String.valueOf(Math.round(100.0 * correct / quizzes.size()));
		submissionsOf(userId).put(itemId, map("score", score, "answers", answers));
		return ok(map("readoverScore", score));
	}

	// ---- the old pad.*.do calls and check-in ----

	private synchronized Map<String, Object> pad(String name, Map<String, List<String>> f, Long userId) {
		Map<String, String> rec = new LinkedHashMap<String, String>();
		rec.put("call", name);
		rec.put("userId", String.valueOf(userId));
		for (String key : f.keySet()) {
			rec.put(key, first(f, key));
		}
		switch (name) {
		case "pad.feedback.do":
			if (isEmpty(first(f, "content"))) {
				return padReply(400, "反馈内容不能为空", null);
			}
			feedback.add(rec);
			return padReply(200, "提交成功", null);
		case "pad.myCourse.do":
			List<Object> mine = new ArrayList<Object>();
			for (String sessionId : joinedOf(userId)) {
				mine.add(courseItem(courseOf(sessionId), session(sessionId)));
			}
			return padReply(200, "成功", map("courses", oldPage(mine, f), "count", mine.size()));
		case "pad.moreCourse.do":
			List<Object> more = new ArrayList<Object>();
			for (Map<String, Object> course : list(data, "courses")) {
				String keyWord = first(f, "keyWord");
				String category = first(f, "categoryId");
				if ((isEmpty(keyWord) || ((String) course.get("courseName")).contains(keyWord))
						&& (isEmpty(category) || parse(category) == parse((String) course.get("subject")))) {
					more.add(courseItem(course, list(course, "sessions").get(0)));
				}
			}
			return padReply(200, "成功", map("courses", oldPage(more, f), "count", more.size()));
		case "pad.selectedCourseDetail.do":
		case "pad.courseDetail.do":
			Map<String, Object> detail = courseDetail(first(f, "courseId"), null);
			if (!OK.equals(detail.get("code"))) {
				return padReply(404, (String) detail.get("message"), null);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> course = (Map<String, Object>) ((Map<String, Object>) detail.get("result")).get("course");
			course.put("comments", oldPage(commentsOf(first(f, "courseId")), f));
			return padReply(200, "成功", course);
		case "pad.selectedCourse.do":
			Map<String, Object> c = find(list(data, "courses"), "courseId", first(f, "courseId"));
			return c == null ? padReply(404, "课程不存在", null)
					: padReply(200, "成功", map("units", units(userId, list(c, "sessions").get(0))));
		case "pad.courseCommentList.do":
			List<Object> list = commentsOf(first(f, "courseId"));
			return padReply(200, "成功", map("comments", oldPage(list, f), "count", list.size()));
		case "pad.courseComment.do":
			if (userId == null) {
				return padReply(401, "请先登录", null);
			}
			Map<String, Object> user = find(list(data, "users"), "userId", userId);
			comments.add(0, map("courseId", first(f, "courseId"), "userId", userId, "userName", user.get("aliasName"),
					"commStar", parse(first(f, "star")), "content", first(f, "content"), "timeStr",
					new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date())));
			return padReply(200, "评价成功", map("comments", commentsOf(first(f, "courseId"))));
		case "pad.updateMyDuration.do":
			if (userId == null) {
				return padReply(401, "请先登录", null);
			}
			long progress = parse(first(f, "progress"));
			record(userId, first(f, "lectureId"), progress, progress, "1".equals(first(f, "videoOver")) ? 1 : -1);
			return padReply(200, "成功", null);
		case "pad.updateDurationOffline.do":
		case "pad.submitScore.do":
			records.add(rec);
			return padReply(200, "成功", null);
		case "pad.next.do":
			return padReply(200, "成功", map("canLearning", canLearn(userId, first(f, "chapterId"))));
		case "pad.test.do":
			Map<String, Object> test = testOfUnit(first(f, "chapterId"));
			if (test == null) {
				return padReply(404, "测验不存在", null);
			}
			List<Map<String, Object>> quizzes = list(test, "quizzes");
			int count = (int) Math.min(quizzes.size(), Math.max(0, parse(first(f, "itemsCount"))));
			return padReply(200, "成功", map("quizzes", new ArrayList<Object>(quizzes.subList(0, count))));
		default:
			return padReply(404, "未知接口 " + name, null);
		}
	}

	/** A unit can be studied when every test of the units before it in its course was submitted. */
	private boolean canLearn(Long userId, String unitId) {
		for (Map<String, Object> course : list(data, "courses")) {
			for (Map<String, Object> session : list(course, "sessions")) {
				for (Map<String, Object> unit : list(session, "units")) {
					if (unit.get("unitId").equals(unitId)) {
						return true;
					}
					for (Map<String, Object> lesson : list(unit, "lessons")) {
						for (Map<String, Object> item : list(lesson, "items")) {
							if (num(item, "itemType") == 50 && !submissionsOf(userId).containsKey(item.get("itemId"))
									&& containsUnit(session, unitId)) {
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean containsUnit(Map<String, Object> session, String unitId) {
		return find(list(session, "units"), "unitId", unitId) != null;
	}

	private Map<String, Object> testOfUnit(String unitId) {
		for (Map<String, Object> course : list(data, "courses")) {
			for (Map<String, Object> session : list(course, "sessions")) {
				Map<String, Object> unit = find(list(session, "units"), "unitId", unitId);
				if (unit != null) {
					for (Map<String, Object> lesson : list(unit, "lessons")) {
						for (Map<String, Object> item : list(lesson, "items")) {
							if (num(item, "itemType") == 50) {
								return item;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private synchronized Map<String, Object> checkin(String code, Long userId) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		Map<String, Object> check = find(list(data, "checkins"), "code", code);
		if (userId == null) {
			reply.put("code", TIMED_OUT);
			reply.put("messsage", "请先登录");
			return reply;
		}
		if (check == null) {
			reply.put("code", "800001");
			reply.put("messsage", "签到码无效");
			return reply;
		}
		Map<String, Object> user = find(list(data, "users"), "userId", userId);
		boolean again = false;
		for (Map<String, String> done : checkins) {
			again |= done.get("code").equals(code) && done.get("userId").equals(String.valueOf(userId));
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		if (!again) {
			Map<String, String> done = new LinkedHashMap<String, String>();
			done.put("code", code);
			done.put("userId", String.valueOf(userId));
			done.put("time", time);
			checkins.add(done);
		}
		reply.put("code", OK);
		reply.put("messsage", again ? "您已签到" : "签到成功");
		reply.put("title", check.get("title"));
		reply.put("detail", "签到时间：" + time);
		reply.put("result", user.get("aliasName"));
		return reply;
	}

	// ---- the video host's upload calls ----

	private synchronized Map<String, Object> createUpload(Map<String, List<String>> q) {
		long size = parse(first(q, "filesize"));
		if (size <= 0 || isEmpty(first(q, "userid"))) {
			return map("error", "无效的文件");
		}
		String videoId = "v" + (uploads.size() + 1);
		uploads.put(videoId, new Object[] { size, new ByteArrayOutputStream() });
		return map("videoid", videoId, "server", base);
	}

	private synchronized long uploadRange(String videoId) {
		Object[] upload = uploads.get(videoId);
		return upload == null ? -1 : ((ByteArrayOutputStream) upload[1]).size();
	}

	/** Appends the bytes at range; "1" once the whole file is here. */
	private synchronized String receive(String videoId, long range, byte[] body) {
		Object[] upload = uploads.get(videoId);
		if (upload == null) {
			return "0";
		}
		ByteArrayOutputStream held = (ByteArrayOutputStream) upload[1];
		if (range < held.size()) {
			byte[] kept = java.util.Arrays.copyOf(held.toByteArray(), (int) range);
			held.reset();
			held.write(kept, 0, kept.length);
		}
		if (range == held.size()) {
			held.write(body, 0, body.length);
		}
		return held.size() == (Long) upload[0] ? "1" : "0";
	}

	// ---- media ----

	private byte[] srt(String itemId, String code) {
		Map<String, Object> item = item(itemId);
		Map<String, Object> caption = item == null ? null : find(list(item, "captions"), "code", code);
		if (caption == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int n = 1;
		for (Object c : (List<?>) caption.get("cues")) {
			List<?> cue = (List<?>) c;
			sb.append(n++).append('\n').append(srtTime((Long) cue.get(0))).append(" --> ")
					.append(srtTime((Long) cue.get(1))).append('\n').append(cue.get(2)).append("\n\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String srtTime(long ms) {
		return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** A PDF of the given number of pages, each saying its number. */
	static byte[] pdf(int pages) {
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < pages; i++) {
			String text = "BT /F1 36 Tf 72 720 Td (Page " + (i + 1) + ") Tj ET";
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (5 + 2 * i)
					+ " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An 80x60 image of one colour, picked by seed. */
	static byte[] png(int seed) {
		int w = 80, h = 60;
		byte[] raw = new byte[h * (1 + 3 * w)];
		int rgb = 0x404040 | (seed & 0xbfbfbf);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * (1 + 3 * w) + 1 + 3 * x;
				raw[i] = (byte) (rgb >> 16);
				raw[i + 1] = (byte) (rgb >> 8);
				raw[i + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, body.length);
		out.write(t, 0, 4);
		out.write(body, 0, body.length);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/**
	 * Answers a Range request with the part asked for, any other request with the whole, at the
	 * pace of a phone's network: 8 KB every 20 ms.
	 */
	private void ranged(HttpExchange ex, byte[] body) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = body.length - 1;
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", -1);
			from = Integer.parseInt(ends[0].trim());
			if (ends.length > 1 && !ends[1].trim().isEmpty()) {
				to = Math.min(Integer.parseInt(ends[1].trim()), to);
			}
			if (from >= body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				reply(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			status = 206;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(status, to + 1 - from);
		OutputStream out = ex.getResponseBody();
		try {
			for (int at = from; at <= to; at += 8192) {
				out.write(body, at, Math.min(8192, to + 1 - at));
				out.flush();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The app stopped reading: a paused or removed download.
		}
		try {
			out.close();
		} catch (IOException e) {
			// Already gone with the app's connection.
		}
	}

	// ---- helpers ----

	private Map<String, Object> ok(Map<String, Object> result) {
		return map("code", OK, "message", "成功", "result", result);
	}

	private static Map<String, Object> fail(String code, String message) {
		return map("code", code, "message", message);
	}

	private static Map<String, Object> padReply(int code, String msg, Object data) {
		return map("returnCode", code, "msg", msg, "data", data);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
		Object value = owner.get(key);
		return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> entry : list) {
			Object v = entry.get(key);
			if (v != null && value != null && String.valueOf(v).equals(String.valueOf(value))) {
				return entry;
			}
		}
		return null;
	}

	private static long num(Map<String, Object> owner, String key) {
		Object v = owner.get(key);
		return v instanceof Number ? ((Number) v).longValue() : parse(String.valueOf(v));
	}

	private static long parse(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private List<Object> page(List<Object> all, Map<String, List<String>> f) {
		if (!f.containsKey("index") || !f.containsKey("size")) {
			return all;
		}
		int size = (int) parse(first(f, "size"));
		int from = (int) Math.max(0, (parse(first(f, "index")) - 1) * size);
		return new ArrayList<Object>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
	}

	private List<Object> oldPage(List<Object> all, Map<String, List<String>> f) {
		Map<String, List<String>> paging = new HashMap<String, List<String>>();
		paging.put("index", all(f, "curPage").isEmpty() ? Collections.singletonList("1") : all(f, "curPage"));
		paging.put("size", all(f, "pageCount").isEmpty() ? Collections.singletonList("10") : all(f, "pageCount"));
		return page(all, paging);
	}

	private List<Object> commentsOf(String courseId) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> comment : comments) {
			if (comment.get("courseId").equals(courseId)) {
				list.add(comment);
			}
		}
		return list;
	}

	private Map<String, Object> session(String sessionId) {
		for (Map<String, Object> course : list(data, "courses")) {
			Map<String, Object> session = find(list(course, "sessions"), "sessionId", sessionId);
			if (session != null) {
				return session;
			}
		}
		return null;
	}

	private Map<String, Object> courseOf(String sessionId) {
		for (Map<String, Object> course : list(data, "courses")) {
			if (find(list(course, "sessions"), "sessionId", sessionId) != null) {
				return course;
			}
		}
		return null;
	}

	private Map<String, Object> item(String itemId) {
		String[] found = new String[1];
		return itemIn(itemId, found);
	}

	private String sessionOfItem(String itemId) {
		String[] found = new String[1];
		return itemIn(itemId, found) == null ? null : found[0];
	}

	private Map<String, Object> itemIn(String itemId, String[] sessionFound) {
		for (Map<String, Object> course : list(data, "courses")) {
			for (Map<String, Object> session : list(course, "sessions")) {
				for (Map<String, Object> unit : list(session, "units")) {
					for (Map<String, Object> lesson : list(unit, "lessons")) {
						Map<String, Object> item = find(list(lesson, "items"), "itemId", itemId);
						if (item != null) {
							sessionFound[0] = (String) session.get("sessionId");
							return item;
						}
					}
				}
			}
		}
		return null;
	}

	private Set<String> joinedOf(Long userId) {
		Set<String> set = joined.get(userId);
		if (set == null) {
			set = new LinkedHashSet<String>();
			joined.put(userId, set);
		}
		return set;
	}

	private Map<String, long[]> positionsOf(Long userId) {
		Map<String, long[]> map = positions.get(userId);
		if (map == null) {
			map = new HashMap<String, long[]>();
			positions.put(userId, map);
		}
		return map;
	}

	private Map<String, String> lastItemsOf(Long userId) {
		Map<String, String> map = lastItems.get(userId);
		if (map == null) {
			map = new HashMap<String, String>();
			lastItems.put(userId, map);
		}
		return map;
	}

	private Map<String, Map<String, Object>> submissionsOf(Long userId) {
		Map<String, Map<String, Object>> map = submissions.get(userId);
		if (map == null) {
			map = new HashMap<String, Map<String, Object>>();
			submissions.put(userId, map);
		}
		return map;
	}

	private String token() {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** The user of the request's moocvk cookie, or null. */
	private synchronized Long userOf(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("moocvk")) {
					return sessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private static Map<String, List<String>> form(HttpExchange ex) throws IOException {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		if ("POST".equals(ex.getRequestMethod()) && !ex.getRequestURI().getPath().startsWith("/servlet/")) {
			parseInto(form, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static Map<String, List<String>> query(HttpExchange ex) {
		Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
		parseInto(query, ex.getRequestURI().getRawQuery());
		return query;
	}

	private static void parseInto(Map<String, List<String>> into, String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			try {
				String key = URLDecoder.decode(kv[0], "UTF-8");
				if (!into.containsKey(key)) {
					into.put(key, new ArrayList<String>());
				}
				into.get(key).add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static List<String> all(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? new ArrayList<String>() : values;
	}

	/** The i-th value of a repeated field, or its only value. */
	private static String at(Map<String, List<String>> form, String key, int i) {
		List<String> values = all(form, key);
		return values.isEmpty() ? null : values.get(Math.min(i, values.size() - 1));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type.equals("application/json")) {
			type = "application/json; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
