/*
 * A stand-in for the app's learning service, its router center and the home router on the local
 * network: the real services can't be had here, and no registry serves them. One small HTTP server
 * (the JDK's com.sun.net.httpserver) bound to 127.0.0.1, with the endpoints that the app calls under
 * /v1/ and /local/v1/ and the fields that it reads. State is kept in memory and every answer is
 * computed from the requests it has had: a sign-in code is made per request at random and printed
 * on the console; accounts, children, tasks, scores, points, history and reports come from what was
 * signed in and answered; the courses come from the small course shipped in data/. Payments,
 * membership and the parent trial answer unpaid, not entitled.
 *
 * Start: stubs/server/run PORT, or in-process LearningServiceStandIn.start(port) and stop().
 */
package im.startwork.dengke.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public final class LearningServiceStandIn {
    static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    /** An access token's lifetime: two hours, or -Dlearning.stub.accessSeconds when the server starts. */
    private final long accessSeconds = Long.getLong("learning.stub.accessSeconds", 2 * 60 * 60);
    private static final long CODE_SECONDS = 5 * 60;
    /** Days the service's clock runs ahead of the machine's: `day +N` on the console, moveClock in-process. */
    private static volatile long clockDays;

    /** A reply: a status with a JSON body, or raw bytes with their type and headers. */
    static final class Reply {
        final int status;
        final byte[] bytes;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] bytes, String type) {
            this.status = status;
            this.bytes = bytes;
            this.type = type;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply ok(Object body) { return json(200, body); }

        static Reply error(int status, String code, String message) {
            return json(status, Json.of("code", code, "error", message, "message", message));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** One request, as the handlers read it. */
    static final class Call {
        String method;
        /** The path after /v1/ (or /local/v1/), without the query. */
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, Object> body;
        String token = "";
        HttpExchange exchange;

        String q(String key) { return query.getOrDefault(key, ""); }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }
    }

    /** A family account: its phone, profile parts, children, password and learning data. */
    static final class Account {
        String familyID;
        String parentID;
        String phone;
        final List<Map<String, Object>> children = new ArrayList<>();
        final Map<String, Object> legal = Json.of("version", "", "basicAccepted", false, "guardianAccepted", false);
        Map<String, Object> accountDeletion;
        String passwordSalt;
        String passwordHash;
        int passwordLength;
        String passwordRevision = "unset";
        final List<String> proofs = new ArrayList<>();
        long profileRevision = 1;
        /** childID -> courseID -> enrolled version. */
        final Map<String, Map<String, Long>> enrolled = new LinkedHashMap<>();
        /** childID -> reward ledger entries, newest last. */
        final Map<String, List<Map<String, Object>>> ledger = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> offers = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> orders = new LinkedHashMap<>();
        /** orderID -> the membership order placed (never paid). */
        final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
        /** childID -> practice events and answer activity records, as sent. */
        final Map<String, List<Map<String, Object>>> events = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> activity = new LinkedHashMap<>();
        /** childID -> the learning feed (learning-sync), append only: courseID, key, json of each change. */
        final Map<String, List<Map<String, Object>>> feed = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> positions = new LinkedHashMap<>();
        final List<Map<String, Object>> reportShares = new ArrayList<>();
        final List<Map<String, Object>> importDrafts = new ArrayList<>();
        /** deviceID ("" for the board itself) -> the device hook that rewards are sent to. */
        final Map<String, Map<String, Object>> hooks = new LinkedHashMap<>();
        /** childID|courseID -> the parent's settings of that course. */
        final Map<String, Map<String, Object>> courseSettings = new LinkedHashMap<>();
        /** courseID -> the title the parent gave it; courseID -> the version removed from the family. */
        final Map<String, String> courseTitles = new LinkedHashMap<>();
        final Map<String, Long> removedCourses = new LinkedHashMap<>();
        /** childID|courseID -> the last reset of that course's learning (courseID, generation, resetAt). */
        final Map<String, Map<String, Object>> resets = new LinkedHashMap<>();
        /** childID|courseID|day -> the lessons the parent opened as extra lessons that day, in order. */
        final Map<String, List<String>> extraLessons = new LinkedHashMap<>();
        /** operationID of a confirmed extra lesson -> the lesson it opened, so a repeat opens none. */
        final Map<String, String> extraLessonOperations = new LinkedHashMap<>();
        /** The courses this family made and published, and their sharing with other families. */
        final CourseShares courseShares = new CourseShares();
        /** previewID of a parent assignment -> the child, course, title and questions it picked. */
        final Map<String, Map<String, Object>> assignmentPreviews = new LinkedHashMap<>();
        /** operationID of a made parent assignment -> its answer, so a repeat makes nothing new. */
        final Map<String, Map<String, Object>> assignmentOperations = new LinkedHashMap<>();
        /** childID -> the tasks that withdrawn parent assignments took away (the snapshot's rebuiltTaskIDs). */
        final Map<String, List<String>> withdrawnTasks = new LinkedHashMap<>();
    }

    static final class Challenge {
        String id;
        String phone;
        String code;
        String purpose;
        String familyID;
        long expiresAt;
        int attempts;
    }

    static final class Session {
        String familyID;
        long expiresAt;
        String refreshToken;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    final CourseLibrary library;
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> accountsByPhone = new LinkedHashMap<>();
    final Map<String, Challenge> challenges = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** taskID -> round; childID is in the task. */
    final Map<String, TaskRound> tasks = new LinkedHashMap<>();
    final Map<String, String> taskFamilies = new LinkedHashMap<>();
    /** r/ID and w/ID -> the report kept for a shared link. */
    final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    final HomeRouterStandIn router;
    private final Map<String, Object> configuration;
    private final String configurationTag;
    /**
     * The newest app release this service publishes per platform, and the oldest build it still
     * serves without a forced update; app-upgrade compares them with the client's build.
     */
    private final Map<String, Object> releases = Json.of("android", Json.of(
        "version", "1.1.0", "build", 100100L, "minimumBuild", 100000L,
        "notes", "修复已知问题，提升稳定性。", "url", "https://updates.example/android"));

    private LearningServiceStandIn(int port, Path data) throws IOException {
        clockDays = 0;
        library = new CourseLibrary(data);
        router = new HomeRouterStandIn(this);
        configuration = Json.of("schemaVersion", 1L, "revision", 1L, "values", Json.of(
            "routerShop.openWeb", false, "commerce.enabled", true, "ui.parentAssignmentEntry", true));
        configurationTag = "\"" + CourseLibrary.sha256(Json.write(configuration).getBytes(StandardCharsets.UTF_8)).substring(0, 32) + "\"";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port with the course data in stubs/server/data (or -Dlearning.stub.data). */
    public static LearningServiceStandIn start(int port) throws IOException {
        return start(port, defaultData());
    }

    public static LearningServiceStandIn start(int port, Path data) throws IOException {
        return new LearningServiceStandIn(port, data);
    }

    private static Path defaultData() {
        String configured = System.getProperty("learning.stub.data", "");
        if (!configured.isEmpty()) return Paths.get(configured);
        Path here = Paths.get("stubs", "server", "data");
        return Files.isDirectory(here) ? here : Paths.get("data");
    }

    /** The port actually bound, which differs from the one asked for when that was 0. */
    public int port() { return server.getAddress().getPort(); }

    public String baseURL() { return "http://127.0.0.1:" + port(); }

    /**
     * The code last sent to a phone (the one printed on the console), or "" when none is open;
     * for tests that run the service in-process and cannot read its console.
     */
    public synchronized String lastCode(String phone) {
        Challenge latest = null;
        for (Challenge challenge : challenges.values()) {
            if (challenge.phone.equals(phone) && challenge.expiresAt >= nowSeconds()) latest = challenge;
        }
        return latest == null ? "" : latest.code;
    }

    /** Moves the service's clock [days] days on, as `day +N` on the console does. */
    public static void moveClock(long days) { clockDays += days; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: LearningServiceStandIn PORT [DATA_DIR]");
            System.exit(2);
        }
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultData();
        LearningServiceStandIn service = start(Integer.parseInt(args[0]), data);
        System.out.println("learning service stand-in on " + service.baseURL() + " (" + service.library.courses.size()
            + " course(s) from " + data.toAbsolutePath().normalize() + ")");
        System.out.println("home router stand-in: " + service.baseURL() + "/local/v1/ ; router center: " + service.baseURL() + "/v1/");
        System.out.flush();
        // The console: a line `day +N` moves the service's clock N days on (no console, nothing).
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.trim().matches("day \\+\\d+")) continue;
            moveClock(Long.parseLong(line.trim().substring(5)));
            System.out.println("*** service clock: " + today() + " ***");
            System.out.flush();
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException failure) {
            failure.printStackTrace();
            reply = Reply.error(500, "internal", "服务暂不可用，请重试。");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            boolean empty = reply.status == 304 || reply.status == 204 || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.bytes.length);
            if (!empty) out.write(reply.bytes);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        Call call = new Call();
        call.exchange = exchange;
        call.method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                call.query.put(key, value);
            }
        }
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        call.body = Json.object(text);
        String authorization = call.header("Authorization");
        if (authorization.startsWith("Bearer ")) call.token = authorization.substring(7).trim();
        Reply reply;
        synchronized (this) {
            if (rawPath.startsWith("/local/v1/")) {
                call.path = rawPath.substring("/local/v1/".length());
                reply = router.local(call);
            } else if (rawPath.startsWith("/v1/")) {
                call.path = rawPath.substring("/v1/".length());
                reply = service(call);
            } else if (rawPath.matches("/[rw]/[A-Za-z0-9_-]{8}") && shares.containsKey(rawPath.substring(1))) {
                reply = sharedPage(shares.get(rawPath.substring(1)));
            } else {
                reply = Reply.error(404, "not_found", "没有这个地址。");
            }
        }
        System.out.println(call.method + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + reply.status);
        return reply;
    }

    /** A shared report as a plain page, made from the report kept when the link was made. */
    private static Reply sharedPage(Map<String, Object> report) {
        StringBuilder page = new StringBuilder("<!doctype html><meta charset=\"utf-8\"><title>学习报告</title><h1>");
        String name = Json.str(report, "childName");
        String when = Json.str(report, "day").isEmpty() ? Json.str(report, "from") + " 至 " + Json.str(report, "until") : Json.str(report, "day");
        page.append(escape((name.isEmpty() ? "" : name + " · ") + when + " 学习报告")).append("</h1><ul>");
        Map<String, Object> totals = Json.obj(report, "totals") != null ? Json.obj(report, "totals") : report;
        page.append("<li>答题 ").append(Json.num(totals, "answeredCount")).append(" 道，首答正确 ")
            .append(Json.num(totals, "correctCount")).append(" 道</li><li>积分 ").append(Json.num(totals, "points")).append("</li></ul>");
        return new Reply(200, page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) >= 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    static long nowSeconds() { return System.currentTimeMillis() / 1000; }

    static String now() {
        return OffsetDateTime.now(SHANGHAI).plusDays(clockDays).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** [seconds] from now, in the form of now(). */
    static String nowPlus(long seconds) {
        return OffsetDateTime.now(SHANGHAI).plusDays(clockDays).truncatedTo(ChronoUnit.SECONDS).plusSeconds(seconds).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String today() { return LocalDate.now(SHANGHAI).plusDays(clockDays).toString(); }

    // ---------------------------------------------------------------- routing

    private Reply service(Call call) {
        String path = call.path;
        switch (path) {
            case "app-configuration": return appConfiguration(call);
            case "app-upgrade": return appUpgrade(call);
            case "auth/codes": if (!"challenge".equals(Json.str(call.body, "purpose"))) return sendCode(call, null); break;
            case "auth/phone": return phoneLogin(call);
            case "auth/refresh": return refresh(call);
            default: break;
        }
        // The guest family's reports come with the app; the service has none, so the app falls back.
        if (path.startsWith("guest-reports/")) return Reply.error(404, "guest_report_unavailable", "体验家庭的报告由 App 自带。");
        Account account = authenticate(call);
        if (account == null) return Reply.error(401, "unauthorized", "登录已过期，请重新登录。");
        Reply routed = router.center(call, account);
        if (routed != null) return routed;
        return new Family(this, account).route(call);
    }

    private Reply appConfiguration(Call call) {
        if (configurationTag.equals(call.header("If-None-Match"))) return new Reply(304, new byte[0], "application/json").header("ETag", configurationTag);
        return Reply.ok(configuration).header("ETag", configurationTag);
    }

    /**
     * app-upgrade: the client names itself in X-DengKe-Client ("android/1.0.0 (100005); ...").
     * When this service publishes a newer build for its platform, that release is the update:
     * forced below the minimum build, offered otherwise; else no update.
     */
    private Reply appUpgrade(Call call) {
        java.util.regex.Matcher client = java.util.regex.Pattern.compile("^([a-z]+)/\\S+ \\(([0-9]{1,9})\\)")
            .matcher(call.header("X-DengKe-Client"));
        Map<String, Object> release = client.find() ? Json.obj(releases, client.group(1)) : null;
        if (release == null || Json.num(release, "build") <= Long.parseLong(client.group(2))) return Reply.ok(Json.of("update", Json.NULL));
        Map<String, Object> update = Json.copy(release);
        update.remove("minimumBuild");
        update.put("mode", Long.parseLong(client.group(2)) < Json.num(release, "minimumBuild") ? "force" : "prompt");
        return Reply.ok(Json.of("update", update));
    }

    Account authenticate(Call call) {
        Session session = sessions.get(call.token);
        if (session == null) return null;
        if (session.expiresAt < nowSeconds()) {
            sessions.remove(call.token);
            return null;
        }
        return accounts.get(session.familyID);
    }

    // ---------------------------------------------------------------- sign-in

    /** Makes a random six-digit code, prints it on the console and answers with its challenge. */
    Reply sendCode(Call call, Account account) {
        String purpose = Json.str(call.body, "purpose");
        String phone = account != null && "challenge".equals(purpose) ? account.phone
            : Json.str(call.body, "phone").replaceAll("[^0-9]", "");
        if (phone.length() == 13 && phone.startsWith("86")) phone = phone.substring(2);
        if (!phone.matches("1[0-9]{10}")) return Reply.error(400, "invalid_phone", "请输入 11 位手机号。");
        if ("login".equals(purpose) && !accountsByPhone.containsKey(phone) && !accepted(call.body)) {
            return Reply.error(400, "legal_consent_required", "请先阅读并同意用户协议和隐私政策。");
        }
        Challenge challenge = new Challenge();
        challenge.id = token(12);
        challenge.phone = phone;
        challenge.code = String.format("%06d", random.nextInt(1_000_000));
        challenge.purpose = purpose.isEmpty() ? "login" : purpose;
        challenge.familyID = account == null ? "" : account.familyID;
        challenge.expiresAt = nowSeconds() + CODE_SECONDS;
        challenges.put(challenge.id, challenge);
        System.out.println("*** sign-in code for " + phone + " (" + challenge.purpose + "): " + challenge.code + " ***");
        System.out.flush();
        return Reply.ok(Json.of("challengeID", challenge.id, "delivery", "sms", "expiresIn", CODE_SECONDS));
    }

    private static boolean accepted(Map<String, Object> body) {
        Map<String, Object> consent = Json.obj(body, "legalConsent");
        return consent != null && Json.bool(consent, "accepted");
    }

    private Reply phoneLogin(Call call) {
        Challenge challenge = challenges.get(Json.str(call.body, "challengeID"));
        if (challenge == null || challenge.expiresAt < nowSeconds() || !"login".equals(challenge.purpose)) {
            return Reply.error(400, "code_expired", "验证码已过期，请重新获取。");
        }
        if (!challenge.code.equals(Json.str(call.body, "code").trim())) {
            challenge.attempts++;
            if (challenge.attempts >= 5) challenges.remove(challenge.id);
            return Reply.error(400, "code_invalid", "验证码不正确，请重新输入。");
        }
        challenges.remove(challenge.id);
        Account account = accountsByPhone.get(challenge.phone);
        if (account == null) account = createAccount(challenge.phone);
        Map<String, Object> consent = Json.obj(call.body, "legalConsent");
        if (consent != null && Json.bool(consent, "accepted")) {
            account.legal.put("basicAccepted", true);
            account.legal.put("version", Json.str(consent, "version"));
            account.profileRevision++;
        }
        Map<String, Object> reply = issueSession(account);
        String proof = token(16);
        account.proofs.add(proof);
        if (account.proofs.size() > 20) account.proofs.remove(0);
        reply.put("parentPasswordAuthorization", proof);
        return Reply.ok(reply);
    }

    private Account createAccount(String phone) {
        Account account = new Account();
        account.familyID = "family-" + token(6);
        account.parentID = "parent-" + token(6);
        account.phone = phone;
        Map<String, Object> child = Json.of("id", "child-" + token(6), "name", "学员 1", "grade", 1L);
        account.children.add(child);
        Map<String, Long> enrolled = new LinkedHashMap<>();
        // A course marked catalogOnly is in the catalog for the parent to add, not learnt from the start.
        for (CourseLibrary.Course course : library.courses.values()) {
            if (!Json.bool(course.source, "catalogOnly")) enrolled.put(course.id, course.firstVersion());
        }
        account.enrolled.put(Json.str(child, "id"), enrolled);
        accounts.put(account.familyID, account);
        accountsByPhone.put(phone, account);
        return account;
    }

    Map<String, Object> issueSession(Account account) {
        Session session = new Session();
        session.familyID = account.familyID;
        session.expiresAt = nowSeconds() + accessSeconds;
        session.refreshToken = token(24);
        String access = token(24);
        sessions.put(access, session);
        refreshTokens.put(session.refreshToken, account.familyID);
        return Json.of("token", access, "refreshToken", session.refreshToken, "expiresIn", accessSeconds,
            "profile", profile(account));
    }

    private Reply refresh(Call call) {
        String old = Json.str(call.body, "refreshToken");
        String familyID = refreshTokens.remove(old);
        Account account = familyID == null ? null : accounts.get(familyID);
        if (account == null) return Reply.error(401, "refresh_invalid", "登录已过期，请重新登录。");
        // The old access token of that refresh token stops working with the rotation.
        sessions.values().removeIf(session -> old.equals(session.refreshToken));
        return Reply.ok(issueSession(account));
    }

    void logout(Call call) {
        Session session = sessions.remove(call.token);
        if (session != null) refreshTokens.remove(session.refreshToken);
    }

    Map<String, Object> profile(Account account) {
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> child : account.children) children.add(Json.copy(child));
        Map<String, Object> profile = Json.of(
            "id", account.parentID,
            "familyID", account.familyID,
            "phone", account.phone,
            "children", children,
            "legal", Json.copy(account.legal),
            "challengeCodeRequired", false,
            "revision", account.profileRevision);
        if (account.accountDeletion != null) profile.put("accountDeletion", Json.copy(account.accountDeletion));
        return profile;
    }
}
