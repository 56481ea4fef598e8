/*
 * Stand-in for the app's web service (the host the app talks to), for tests and manual runs.
 * JDK HttpServer on 127.0.0.1, in-memory store (Store). No canned answers: each answer is
 * computed from the store and the request. Serves the mobile_app web pages (sign-in, launchpad,
 * two-factor, stack pages), the mobile_app JSON/form calls (menus, me.json, todo complete/reopen,
 * uploads), the REST API under /api/v2 and attachment/icon/avatar files. Every request is
 * recorded in `requests`.
 */
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubservice.Store.Attachment;
import stubservice.Store.Comment;
import stubservice.Store.Item;
import stubservice.Store.Mail;
import stubservice.Store.Member;
import stubservice.Store.Project;
import stubservice.Store.Session;
import stubservice.Store.Team;
import stubservice.Store.Token;
import stubservice.Store.User;

public class StubWebService {

    /** One received request, as it arrived (path not normalised). */
    public static class Recorded {
        public String method, path, query, body;
        public byte[] bodyBytes;
        public Map<String, List<String>> headers = new LinkedHashMap<>();

        /** First value of a header, name case-insensitive; null when absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    public static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    /**
     * This value is only reported in token answers. The stub never checks a token's age, and the
     * only place that drops a token is a successful force_reset_password.
     */
    public static final int EXPIRES_IN = 7200;
    public static final int SEARCH_PAGE_SIZE = 20;
    public static final int MAIL_PAGE_SIZE = 10;

    public final Store store = new Store();
    public final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());
    private HttpServer server;
    /** A thread per call, so a call waiting for the store does not hold back reading the next. */
    private final ExecutorService calls = Executors.newCachedThreadPool();

    /** Seeds the store and starts serving on 127.0.0.1 at a free port. */
    public static StubWebService start() {
        final StubWebService s = new StubWebService();
        s.store.seed();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        s.server.setExecutor(s.calls);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        calls.shutdown();
    }

    /** Last recorded request with this method whose path contains pathPart; null when none. */
    public Recorded lastRequest(String method, String pathPart) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                Recorded r = requests.get(i);
                if (r.method.equals(method) && r.path.contains(pathPart)) return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- request plumbing

    private static class Call {
        HttpExchange ex;
        String method, path;
        byte[] body;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> cookies = new LinkedHashMap<>();

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Call c = new Call();
            c.ex = ex;
            c.method = ex.getRequestMethod().toUpperCase(Locale.US);
            c.body = readAll(ex.getRequestBody());
            URI uri = ex.getRequestURI();
            Recorded r = new Recorded();
            r.method = c.method;
            r.path = uri.getRawPath();
            r.query = uri.getRawQuery();
            r.bodyBytes = c.body;
            r.body = new String(c.body, StandardCharsets.UTF_8);
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                r.headers.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            requests.add(r);

            c.path = uri.getPath().replaceAll("/{2,}", "/");
            parseForm(c.params, uri.getRawQuery());
            String type = c.header("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                parseForm(c.params, r.body);
            }
            String cookie = c.header("Cookie");
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) c.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            synchronized (store) {
                route(c);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(Call c) {
        String p = c.path;
        if (p.equals("/api/v2") || p.startsWith("/api/v2/")) {
            rest(c, trimSlashes(p.substring("/api/v2".length())));
        } else if (p.startsWith("/mobile_app/")) {
            mobile(c, trimSlashes(p.substring("/mobile_app/".length())));
        } else if (p.startsWith("/tower/") && c.method.equals("GET")) {
            Attachment a = store.attachments.get(trimSlashes(p.substring("/tower/".length())));
            if (a == null) text(c, 404, "No such attachment");
            else send(c.ex, 200, a.contentType, a.bytes);
        } else if ((p.startsWith("/icons/") || p.startsWith("/avatars/")) && p.endsWith(".png")) {
            send(c.ex, 200, "image/png", png(p));
        } else {
            text(c, 404, "Not found: " + p);
        }
    }

    // ---------------------------------------------------------------- mobile_app: pages and calls

    private void mobile(Call c, String p) {
        String[] seg = p.split("/");
        boolean get = c.method.equals("GET");
        boolean post = c.method.equals("POST");
        if (p.equals("signin")) {
            if (post) signin(c);
            else html(c, 200, signinPage(null, ""));
        } else if (p.equals("launchpad")) {
            launchpad(c);
        } else if (p.equals("two_factor_auth")) {
            twoFactorPage(c);
        } else if (p.equals("assets/app.css")) {
            send(c.ex, 200, "text/css", CSS.getBytes(StandardCharsets.UTF_8));
        } else if (p.equals("menus") && get) {
            if (gate(c)) menus(c);
        } else if (p.equals("me.json") && get) {
            Session s = needSession(c);
            if (s != null) meJson(c, s);
        } else if (p.equals("uploads") && post) {
            Session s = needCsrf(c);
            if (s != null) upload(c);
        } else if (post && seg.length == 3 && seg[0].equals("todos")
                && (seg[2].equals("complete") || seg[2].equals("reopen"))) {
            Session s = needCsrf(c);
            Item todo = store.item(seg[1]);
            if (s == null) return;
            if (todo == null || !todo.type.equals("todo")) {
                text(c, 404, "No such todo");
                return;
            }
            setCompleted(todo, seg[2].equals("complete"));
            json(c, 200, itemJson(todo));
        } else if (get) {
            if (gate(c)) stackPage(c, p);
        } else {
            text(c, 404, "Not found: " + c.method + " /mobile_app/" + p);
        }
    }

    private Session session(Call c) {
        String token = c.cookies.get("_session");
        return token == null ? null : store.sessions.get(token);
    }

    /** Pages that need a team: 407 for a session marked as needing two-factor. */
    private boolean gate(Call c) {
        Session s = session(c);
        if ((s != null && s.needsTwoFactor) || (s == null && store.twoFactorWhenNoSession)) {
            text(c, 407, "Two-factor authentication required");
            return false;
        }
        return true;
    }

    private Session needSession(Call c) {
        Session s = session(c);
        if (s == null) {
            text(c, 401, "Not signed in");
        } else if (s.needsTwoFactor) {
            text(c, 407, "Two-factor authentication required");
            return null;
        }
        return s;
    }

    private Session needCsrf(Call c) {
        Session s = needSession(c);
        if (s != null && !s.csrf.equals(c.header("X-CSRF-Token"))) {
            text(c, 422, "Invalid authenticity token");
            return null;
        }
        return s;
    }

    private void signin(Call c) {
        String email = nz(c.param("email"));
        User u = store.userByEmail(email);
        if (u == null || !u.password.equals(c.param("password"))) {
            html(c, 401, signinPage("Wrong email or password", email));
            return;
        }
        List<Member> ms = store.membersOf(u.guid);
        Session s = store.addSession(u, ms.isEmpty() ? null : store.team(ms.get(0).teamGuid));
        c.ex.getResponseHeaders().add("Set-Cookie", "_session=" + s.token + "; path=/");
        c.ex.getResponseHeaders().add("Set-Cookie", "_csrf_token=" + s.csrf + "; path=/");
        if (c.param("trust") != null) {
            c.ex.getResponseHeaders().add("Set-Cookie", "trust_computer=1; path=/; Max-Age=2592000");
        }
        // A device trusted at an earlier sign-in skips the code.
        if (u.twoFactor && !"1".equals(c.cookies.get("trust_computer"))) {
            s.needsTwoFactor = true;
            html(c, 200, twoFactorForm(s, "login", null));
        } else {
            loginDone(c, s);
        }
    }

    /** The page that hands the session to the app, or the team list when no team is picked. */
    private void loginDone(Call c, Session s) {
        Team team = s.teamGuid == null ? null : store.team(s.teamGuid);
        if (team == null) {
            html(c, 200, teamList(s));
            return;
        }
        User u = store.user(s.userGuid);
        Member m = store.memberOf(u.guid, team.guid);
        Map<String, Object> info = obj(
                "team", obj("guid", team.guid, "name", team.name),
                "member", obj("guid", m.guid, "nickname", m.nickname, "avatar", m.avatar),
                "user", obj("email", u.email, "guid", u.guid),
                "cookies", "_session=" + s.token + "; _csrf_token=" + s.csrf);
        String body = "<p>Signed in as " + esc(u.email) + " in " + esc(team.name) + ".</p>\n"
                + "<script>\nvar info = " + json(info).replace("</", "<\\/") + ";\n"
                + "if (window.AndroidBridge) { AndroidBridge.loginComplete(JSON.stringify(info)); }\n</script>";
        html(c, 200, page(team.name, s.csrf, body));
    }

    private void launchpad(Call c) {
        Session s = session(c);
        if (s == null) {
            c.ex.getResponseHeaders().add("Location", "/mobile_app/signin");
            send(c.ex, 302, "text/plain", new byte[0]);
            return;
        }
        if (s.needsTwoFactor) {
            html(c, 200, twoFactorForm(s, "login", null));
            return;
        }
        String team = c.param("team");
        if (team != null && store.memberOf(s.userGuid, team) != null) {
            s.teamGuid = team;
            loginDone(c, s);
        } else {
            html(c, 200, teamList(s));
        }
    }

    private String teamList(Session s) {
        StringBuilder b = new StringBuilder("<ul class=\"teams\">\n");
        for (Member m : store.membersOf(s.userGuid)) {
            Team t = store.team(m.teamGuid);
            b.append("<li><a href=\"/mobile_app/launchpad?team=").append(t.guid).append("\">")
                    .append(esc(t.name)).append("</a></li>\n");
        }
        return page("Pick a team", s.csrf, b.append("</ul>").toString());
    }

    private void twoFactorPage(Call c) {
        Session s = session(c);
        if (c.method.equals("GET")) {
            html(c, 200, twoFactorForm(s, nz(c.param("next")), null));
            return;
        }
        if (s == null) {
            html(c, 401, page("Two-factor authentication", "", "<p>Sign in first.</p>"));
            return;
        }
        User u = store.user(s.userGuid);
        if (!u.twoFactorCode.equals(c.param("captcha"))) {
            html(c, 422, twoFactorForm(s, nz(c.param("next")), "Wrong code"));
            return;
        }
        s.needsTwoFactor = false;
        for (Member m : store.membersOf(u.guid)) m.needsTwoFactor = false;
        if ("login".equals(c.param("next"))) {
            loginDone(c, s);
        } else {
            html(c, 200, page("Verified", s.csrf, "<p>Verified.</p>\n<script>\n"
                    + "if (window.AndroidBridge) { AndroidBridge.popStack(JSON.stringify({action: 'reloadData'})); }\n"
                    + "</script>"));
        }
    }

    private String twoFactorForm(Session s, String next, String error) {
        String body = (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>\n")
                + "<form method=\"post\" action=\"/mobile_app/two_factor_auth\">\n"
                + "<input type=\"hidden\" name=\"next\" value=\"" + esc(next) + "\">\n"
                + "<input type=\"text\" name=\"captcha\" placeholder=\"Code\" autocomplete=\"off\">\n"
                + "<button type=\"submit\">Verify</button>\n</form>";
        return page("Two-factor authentication", s == null ? "" : s.csrf, body);
    }

    private String signinPage(String error, String email) {
        String body = (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>\n")
                + "<form method=\"post\" action=\"/mobile_app/signin\">\n"
                + "<input type=\"email\" name=\"email\" placeholder=\"Email\" value=\"" + esc(email) + "\">\n"
                + "<input type=\"password\" name=\"password\" placeholder=\"Password\">\n"
                + "<label><input type=\"checkbox\" name=\"trust\" value=\"1\"> Trust this device</label>\n"
                + "<button type=\"submit\">Sign in</button>\n</form>";
        return page("Sign in", "", body);
    }

    private void menus(Call c) {
        String base = base(c);
        List<Object> list = new ArrayList<>();
        for (Store.Menu m : store.menus) {
            list.add(obj("identifier", m.identifier, "title", m.title,
                    "page_url", "/mobile_app/" + m.identifier,
                    "icon_url", base + "/icons/" + m.identifier + ".png",
                    "selected_icon_url", base + "/icons/" + m.identifier + "-selected.png"));
        }
        json(c, 200, list);
    }

    /** The signed-in member's todos in four buckets: undated, today (and overdue), next week, later. */
    private void meJson(Call c, Session s) {
        Member me = store.memberOf(s.userGuid, s.teamGuid);
        List<Object> fresh = new ArrayList<>(), today = new ArrayList<>(), next = new ArrayList<>(),
                later = new ArrayList<>();
        ZonedDateTime tomorrow = Store.day(1), week = Store.day(7);
        for (Item t : store.items) {
            if (me == null || !t.type.equals("todo") || !me.guid.equals(t.assigneeGuid)) continue;
            if (t.completed) {
                if (t.closedAt != null && !t.closedAt.isBefore(Store.day(0))) today.add(itemJson(t));
            } else if (t.dueAt == null) {
                fresh.add(itemJson(t));
            } else if (t.dueAt.isBefore(tomorrow)) {
                today.add(itemJson(t));
            } else if (t.dueAt.isBefore(week)) {
                next.add(itemJson(t));
            } else {
                later.add(itemJson(t));
            }
        }
        json(c, 200, obj("new_todos", fresh, "today_todos", today, "next_todos", next, "later_todos", later));
    }

    private void upload(Call c) {
        String type = nz(c.header("Content-Type"));
        // Only the first part that carries a filename is stored and answered. Any further files in
        // the same body are ignored.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm.find()) {
            String all = new String(c.body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (!fn.find()) continue;
                String data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
                String name = new String(fn.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Attachment a = store.addAttachment(name, ct.find() ? ct.group(1).trim() : "application/octet-stream",
                        data.getBytes(StandardCharsets.ISO_8859_1));
                json(c, 200, obj("guid", a.guid, "name", a.name, "size", a.bytes.length));
                return;
            }
        }
        json(c, 422, obj("msg", "No file in the upload"));
    }

    /** Any other mobile_app page: content computed from the path and the session's team. */
    private void stackPage(Call c, String p) {
        Session s = session(c);
        String csrf = s == null ? "" : s.csrf;
        String teamGuid = s == null ? null : s.teamGuid;
        Member me = s == null ? null : store.memberOf(s.userGuid, s.teamGuid);
        String[] seg = p.split("/");
        String title = p;
        StringBuilder b = new StringBuilder();
        if (seg[0].equals("projects") && seg.length == 1) {
            title = "Projects";
            for (Project pr : store.projects) {
                if (pr.teamGuid.equals(teamGuid)) b.append(link("projects/" + pr.guid, pr.name));
            }
        } else if (seg[0].equals("projects") && seg.length > 1 && store.project(seg[1]) != null) {
            Project pr = store.project(seg[1]);
            title = pr.name;
            for (Item i : store.items) {
                if (pr.guid.equals(i.projectGuid)) b.append(link(plural(i.type) + "/" + i.guid, i.title));
            }
        } else if (seg[0].equals("progress")) {
            title = "Progress";
            for (int i = store.items.size() - 1; i >= 0; i--) {
                Item it = store.items.get(i);
                if (it.teamGuid.equals(teamGuid)) b.append(link(plural(it.type) + "/" + it.guid, it.title));
            }
        } else if (seg[0].equals("me")) {
            title = "Me";
            for (Item i : store.items) {
                if (me != null && i.type.equals("todo") && !i.completed && me.guid.equals(i.assigneeGuid)) {
                    b.append(link("todos/" + i.guid, i.title));
                }
            }
        } else if (seg[0].equals("search")) {
            String kw = nz(c.param("keyword"));
            title = kw.isEmpty() ? "Search" : "Search: " + kw;
            for (Item i : store.items) {
                if (!kw.isEmpty() && i.teamGuid.equals(teamGuid) && matches(kw, i.title, i.content)) {
                    b.append(link(plural(i.type) + "/" + i.guid, i.title));
                }
            }
        } else if (seg.length > 1 && store.item(seg[1]) != null) {
            Item i = store.item(seg[1]);
            title = i.title;
            b.append("<div class=\"content\">").append(i.content).append("</div>\n");
            for (Comment cm : store.comments) {
                if (cm.itemGuid.equals(i.guid)) {
                    b.append("<p class=\"comment\"><b>").append(esc(store.member(cm.creatorGuid).nickname))
                            .append("</b>: ").append(esc(cm.content)).append("</p>\n");
                }
            }
        }
        if (b.length() > 0 && b.indexOf("<li>") >= 0) {
            b.insert(0, "<ul>\n").append("</ul>");
        }
        html(c, 200, page(title, csrf, b.toString()));
    }

    private static String link(String path, String title) {
        return "<li><a href=\"/mobile_app/" + path + "\" onclick=\"return go(this)\">" + esc(title) + "</a></li>\n";
    }

    private static final String BRIDGE_JS = "window.bridgeHandlers = {\n"
            + "  reloadData: function () { if (window.AndroidBridge) { AndroidBridge.stopRefresh(); } },\n"
            + "  resetTouchState: function () {},\n"
            + "  selectedDueDate: function (s) {},\n"
            + "  selectedDateTime: function (s) {},\n"
            + "  doSimditorCommand: function (n) {},\n"
            + "  onFileUploadedApi19: function (r) {}\n"
            + "};\n"
            + "function go(a) {\n"
            + "  if (window.AndroidBridge && AndroidBridge.pushStack) {\n"
            + "    AndroidBridge.pushStack(JSON.stringify({url: a.getAttribute('href'), title: a.textContent}));\n"
            + "    return false;\n"
            + "  }\n"
            + "  return true;\n"
            + "}\n"
            + "window.addEventListener('load', function () {\n"
            + "  if (window.AndroidBridge) {\n"
            + "    if (AndroidBridge.pageLoaded) { AndroidBridge.pageLoaded(); }\n"
            + "    if (AndroidBridge.showLoadingMask) { AndroidBridge.showLoadingMask(false); }\n"
            + "  }\n"
            + "});\n";

    private static final String CSS = "body { font-family: sans-serif; margin: 12px; }\n"
            + ".error { color: #c00; }\nli { padding: 6px 0; }\n";

    /** The csrf meta stays alone on its line with content first (the widget reads it by regex). */
    private static String page(String title, String csrf, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<meta content=\"" + esc(csrf) + "\" name=\"csrf-token\">\n"
                + "<title>" + esc(title) + "</title>\n"
                + "<link rel=\"stylesheet\" href=\"/mobile_app/assets/app.css\">\n"
                + "<script>\n" + BRIDGE_JS + "</script>\n</head>\n<body>\n"
                + "<h1>" + esc(title) + "</h1>\n" + body + "\n</body>\n</html>\n";
    }

    // ---------------------------------------------------------------- REST /api/v2

    private void rest(Call c, String rel) {
        String[] s = rel.split("/");
        String m = c.method;
        if (m.equals("POST") && rel.equals("oauth/token")) {
            oauthToken(c);
            return;
        }
        if (m.equals("POST") && rel.equals("two_factor_auth")) {
            Token t = bearer(c);
            if (t == null || !t.kind.equals("two_factor")) {
                json(c, 401, obj("errors", list(obj("msg", "Sign in again"))));
            } else if (!store.user(t.userGuid).twoFactorCode.equals(c.param("captcha"))) {
                json(c, 422, obj("errors", list(obj("msg", "Wrong code"))));
            } else {
                t.kind = "full";
                json(c, 200, loginBody(store.user(t.userGuid), t));
            }
            return;
        }
        if (m.equals("PUT") && rel.equals("user/force_reset_password")) {
            Token t = bearer(c);
            String pw = nz(c.param("password"));
            if (t == null || !t.kind.equals("reset")) {
                json(c, 401, obj("msg", "Sign in again"));
            } else if (pw.length() < 4) {
                json(c, 422, obj("msg", "Password is too short (minimum is 4 characters)"));
            } else {
                User u = store.user(t.userGuid);
                u.password = pw;
                u.mustResetPassword = false;
                store.tokens.remove(t.access);
                json(c, 200, obj("success", true));
            }
            return;
        }

        Session sess = session(c);
        User u = sess == null ? null : store.user(sess.userGuid);
        if (u == null) {
            Token t = bearer(c);
            if (t != null && t.kind.equals("full")) u = store.user(t.userGuid);
        }
        if (u == null) {
            text(c, 401, "Unauthorized");
            return;
        }
        if (sess != null && sess.needsTwoFactor) {
            text(c, 407, "Two-factor authentication required");
            return;
        }

        if (m.equals("GET") && rel.equals("teams")) {
            json(c, 200, teamsOf(u));
        } else if (s[0].equals("teams") && s.length == 3 && m.equals("GET")) {
            if (acting(c, u, s[1]) == null) return;
            if (s[2].equals("projects")) {
                List<Object> list = new ArrayList<>();
                for (Project p : store.projects) {
                    if (p.teamGuid.equals(s[1])) list.add(obj("guid", p.guid, "name", p.name));
                }
                json(c, 200, list);
            } else if (s[2].equals("search")) {
                search(c, s[1]);
            } else {
                text(c, 404, "Not found");
            }
        } else if (s[0].equals("members") && s.length >= 3) {
            Member me = store.member(s[1]);
            if (me == null) {
                text(c, 404, "No such member");
            } else if (!me.userGuid.equals(u.guid)) {
                text(c, 403, "Forbidden");
            } else if (me.needsTwoFactor) {
                text(c, 407, "Two-factor authentication required");
            } else {
                memberCall(c, me, s);
            }
        } else if (m.equals("PUT") && s.length == 4 && s[0].equals("inbox_mails") && s[2].equals("move")) {
            moveMail(c, u, s[1], s[3]);
        } else if (s.length == 2 && singular(s[0]) != null && (m.equals("PUT") || m.equals("DELETE"))) {
            Item i = store.item(s[1]);
            if (i == null || !i.type.equals(singular(s[0]))) {
                text(c, 404, "Not found");
            } else if (acting(c, u, i.teamGuid) != null) {
                if (m.equals("DELETE")) {
                    store.items.remove(i);
                    for (Iterator<Comment> it = store.comments.iterator(); it.hasNext();) {
                        if (it.next().itemGuid.equals(i.guid)) it.remove();
                    }
                    json(c, 200, itemJson(i));
                } else if (i.type.equals("todo") && c.param("completed") != null) {
                    setCompleted(i, c.param("completed").equals("1"));
                    json(c, 200, itemJson(i));
                } else {
                    json(c, 422, obj("msg", "Nothing to change"));
                }
            }
        } else if (m.equals("PUT") && s.length == 4 && singular(s[0]) != null && s[2].equals("move")) {
            Item i = store.item(s[1]);
            Project p = store.project(s[3]);
            if (i == null || !i.type.equals(singular(s[0])) || p == null) {
                text(c, 404, "Not found");
            } else if (acting(c, u, i.teamGuid) != null) {
                if (!p.teamGuid.equals(i.teamGuid)) {
                    json(c, 422, obj("msg", "The project is in another team"));
                } else {
                    i.projectGuid = p.guid;
                    json(c, 200, itemJson(i));
                }
            }
        } else {
            text(c, 404, "Not found: " + m + " /api/v2/" + rel);
        }
    }

    private Token bearer(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return store.tokens.get(auth.substring("Bearer ".length()).trim());
    }

    /** The caller's member in the team, or null after answering 403 / 407. */
    private Member acting(Call c, User u, String teamGuid) {
        Member me = store.memberOf(u.guid, teamGuid);
        if (me == null) {
            text(c, 403, "Forbidden");
        } else if (me.needsTwoFactor) {
            text(c, 407, "Two-factor authentication required");
            return null;
        }
        return me;
    }

    private void oauthToken(Call c) {
        // Only the password grant is served, so any other grant_type, refresh_token included, gets
        // 400. The refresh tokens issued below are therefore never accepted by the stub.
        if (!"password".equals(c.param("grant_type"))) {
            json(c, 400, obj("error", "unsupported_grant_type", "error_description", "Only grant_type=password"));
            return;
        }
        User u = store.userByEmail(nz(c.param("username")));
        if (u == null || !u.password.equals(c.param("password"))) {
            json(c, 401, obj("error", "invalid_grant", "error_description", "Wrong email or password"));
        } else if (u.twoFactor) {
            Token t = store.addToken(u, "two_factor");
            json(c, 401, obj("error", "two_factor_auth_required",
                    "error_description", "Enter the code from your authenticator",
                    "access_token", t.access, "refresh_token", t.refresh, "expires_in", EXPIRES_IN));
        } else if (u.mustResetPassword) {
            Token t = store.addToken(u, "reset");
            json(c, 401, obj("error", "force_reset_password", "error_description", "Set a new password",
                    "access_token", t.access, "refresh_token", t.refresh, "expires_in", EXPIRES_IN));
        } else {
            json(c, 200, loginBody(u, store.addToken(u, "full")));
        }
    }

    private Map<String, Object> loginBody(User u, Token t) {
        return obj("guid", u.guid, "email", u.email, "nickname", u.nickname,
                "access_token", t.access, "refresh_token", t.refresh, "expires_in", EXPIRES_IN,
                "teams", teamsOf(u));
    }

    private List<Object> teamsOf(User u) {
        List<Object> list = new ArrayList<>();
        for (Member m : store.membersOf(u.guid)) {
            list.add(obj("team_guid", m.teamGuid, "team_name", store.team(m.teamGuid).name,
                    "member_guid", m.guid, "avatar", m.avatar));
        }
        return list;
    }

    private void memberCall(Call c, Member me, String[] s) {
        String m = c.method;
        List<Object> list = new ArrayList<>();
        if (m.equals("GET") && s.length == 3 && s[2].equals("todos")) {
            for (Item i : store.items) {
                if (i.type.equals("todo") && !i.completed && me.guid.equals(i.assigneeGuid)) list.add(itemJson(i));
            }
            json(c, 200, list);
        } else if (m.equals("GET") && s.length == 3 && s[2].equals("star_items")) {
            for (Item i : store.items) {
                if (i.starredBy.contains(me.guid)) list.add(obj("type", i.type, i.type, itemJson(i)));
            }
            json(c, 200, list);
        } else if (m.equals("GET") && s.length == 3 && s[2].equals("inbox_mails")) {
            String till = c.param("till_guid");
            if (till != null && store.failMailPages) {
                text(c, 500, "Server error");
                return;
            }
            boolean on = till == null;
            for (Mail mail : store.mails) {
                if (!mail.memberGuid.equals(me.guid)) continue;
                if (on && list.size() < MAIL_PAGE_SIZE) list.add(mailJson(mail, false));
                if (mail.guid.equals(till)) on = true;
            }
            json(c, 200, list);
        } else if (s.length == 4 && s[2].equals("inbox_mails") && (m.equals("GET") || m.equals("DELETE"))) {
            Mail mail = store.mail(s[3]);
            if (mail == null || !mail.memberGuid.equals(me.guid)) {
                text(c, 404, "No such mail");
                return;
            }
            if (m.equals("DELETE")) store.mails.remove(mail);
            json(c, 200, mailJson(mail, true));
        } else {
            text(c, 404, "Not found");
        }
    }

    /** Files the mail as a message in the project and takes it out of the inbox. */
    private void moveMail(Call c, User u, String guid, String projectGuid) {
        Mail mail = store.mail(guid);
        Member owner = mail == null ? null : store.member(mail.memberGuid);
        Project p = store.project(projectGuid);
        if (mail == null || !owner.userGuid.equals(u.guid) || p == null) {
            text(c, 404, "Not found");
            return;
        }
        Member me = acting(c, u, p.teamGuid);
        if (me == null) return;
        Item msg = store.addItem("message", p, mail.title, me);
        msg.content = mail.content;
        msg.attachmentGuids.addAll(mail.attachmentGuids);
        store.mails.remove(mail);
        json(c, 200, itemJson(msg));
    }

    private void search(Call c, String teamGuid) {
        String kw = nz(c.param("keyword")).trim();
        int size = intParam(c, "page_size", SEARCH_PAGE_SIZE);
        int page = intParam(c, "page", 1);
        List<Object> all = new ArrayList<>();
        if (!kw.isEmpty()) {
            for (Item i : store.items) {
                if (!i.teamGuid.equals(teamGuid)) continue;
                if (matches(kw, i.title, i.content)) {
                    String type = i.type.equals("upload") ? "file_attachment"
                            : i.type.equals("event") ? "project_calendar_event" : i.type;
                    all.add(obj("type", type, i.type.equals("upload") ? "file" : i.type, itemJson(i)));
                }
                if (i.type.equals("message")) {
                    for (String ag : i.attachmentGuids) {
                        if (matches(kw, store.attachments.get(ag).name, null)) {
                            all.add(obj("type", "message_attachment", "message", itemJson(i)));
                        }
                    }
                }
            }
            for (Comment cm : store.comments) {
                Item i = store.item(cm.itemGuid);
                if (i != null && i.teamGuid.equals(teamGuid) && matches(kw, cm.content, null)) {
                    all.add(obj("type", i.type + "_comment", i.type, itemJson(i),
                            "comment", obj("content", cm.content, "creator", memberJson(cm.creatorGuid))));
                }
            }
        }
        int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
        json(c, 200, obj("keyword", kw, "page", page,
                "results", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)))));
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> itemJson(Item i) {
        Map<String, Object> o = obj("guid", i.guid, "creator", memberJson(i.creatorGuid));
        Project p = store.project(i.projectGuid);
        if (p != null) o.put("project", obj("guid", p.guid, "name", p.name));
        List<Object> atts = new ArrayList<>();
        for (String ag : i.attachmentGuids) atts.add(attachmentJson(store.attachments.get(ag)));
        if (i.type.equals("todo")) {
            Matcher pm = Pattern.compile("^(!*)\\s*(.*)$", Pattern.DOTALL).matcher(i.title);
            pm.matches();
            Item list = i.todolistGuid == null ? null : store.item(i.todolistGuid);
            o.put("content", i.title);
            o.put("content_without_gtd_marks", pm.group(2));
            o.put("priority_marks", pm.group(1));
            o.put("is_completed", i.completed);
            o.put("assignee", i.assigneeGuid == null ? null : memberJson(i.assigneeGuid));
            o.put("due_at", time(i.dueAt));
            o.put("closed_at", time(i.closedAt));
            o.put("tags", i.tags);
            o.put("todolist", list == null ? null : obj("guid", list.guid, "name", list.title));
        } else if (i.type.equals("todolist")) {
            o.put("name", i.title);
        } else if (i.type.equals("message")) {
            o.put("subject", i.title);
            o.put("content", i.content);
            o.put("attachments", atts);
        } else if (i.type.equals("upload")) {
            o.put("name", i.title);
            o.put("attachment", atts.isEmpty() ? null : atts.get(0));
        } else if (i.type.equals("document")) {
            o.put("title", i.title);
            o.put("content", i.content);
        } else if (i.type.equals("event")) {
            o.put("content", i.title);
            o.put("starts_at", time(i.startsAt));
            o.put("ends_at", time(i.endsAt));
        }
        return o;
    }

    private Map<String, Object> memberJson(String guid) {
        Member m = store.member(guid);
        return m == null ? null : obj("guid", m.guid, "nickname", m.nickname, "avatar", m.avatar);
    }

    private static Map<String, Object> attachmentJson(Attachment a) {
        Map<String, Object> o = obj("guid", a.guid, "name", a.name, "content_type", a.contentType,
                "size", a.bytes.length);
        if (a.iconPath != null) o.put("icon_path", a.iconPath);
        return o;
    }

    private Map<String, Object> mailJson(Mail m, boolean withFiles) {
        Map<String, Object> o = obj("guid", m.guid, "title", m.title, "content", m.content,
                "from_mail", esc(m.fromName + " <" + m.fromEmail + ">"));
        if (withFiles) {
            List<Object> files = null;
            for (String ag : m.attachmentGuids) {
                if (files == null) files = new ArrayList<>();
                files.add(attachmentJson(store.attachments.get(ag)));
            }
            o.put("attfiles", files);
        }
        return o;
    }

    private static void setCompleted(Item todo, boolean completed) {
        todo.completed = completed;
        todo.closedAt = completed ? ZonedDateTime.now(ZoneId.systemDefault()).withNano(0) : null;
    }

    private static String time(ZonedDateTime t) {
        return t == null ? null : API_TIME.format(t);
    }

    private static final String[][] PLURALS = {{"todos", "todo"}, {"todolists", "todolist"},
            {"messages", "message"}, {"uploads", "upload"}, {"documents", "document"},
            {"calendar_events", "event"}, {"events", "event"}};

    private static String singular(String plural) {
        for (String[] p : PLURALS) if (p[0].equals(plural)) return p[1];
        return null;
    }

    private static String plural(String type) {
        for (String[] p : PLURALS) if (p[1].equals(type)) return p[0];
        return type + "s";
    }

    // ---------------------------------------------------------------- small helpers

    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }

    /** JSON text of maps, collections, strings, numbers, booleans and null. */
    public static String json(Object o) {
        StringBuilder b = new StringBuilder();
        writeJson(b, o);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            boolean first = true;
            for (Object v : (Collection<?>) o) {
                if (!first) b.append(',');
                first = false;
                writeJson(b, v);
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static boolean matches(String kw, String a, String b) {
        String k = kw.toLowerCase(Locale.ROOT);
        return nz(a).toLowerCase(Locale.ROOT).contains(k) || nz(b).toLowerCase(Locale.ROOT).contains(k);
    }

    private static int intParam(Call c, String name, int dflt) {
        try {
            return Integer.parseInt(c.param(name));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String trimSlashes(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    /** The address the client used (Host header), so links work from an emulator too. */
    private String base(Call c) {
        String host = c.header("Host");
        return host == null ? url() : "http://" + host;
    }

    private static void parseForm(Map<String, String> into, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** Form-encodes pairs (for tests posting to the service). */
    public static String form(String... kv) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (b.length() > 0) b.append('&');
                b.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void json(Call c, int status, Object o) {
        send(c.ex, status, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(Call c, int status, String html) {
        send(c.ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Plain-text answers (401/403/404/407/500 on REST) so the app's string failure callbacks run. */
    private static void text(Call c, int status, String msg) {
        send(c.ex, status, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
    }

    /** A small square PNG whose colour is derived from the seed text (icons, avatars, images). */
    public static byte[] png(String seed) {
        int rgb = 0x303030 | (seed.hashCode() & 0xcfcfcf);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) img.setRGB(x, y, (x < 4 || y < 4 || x > 43 || y > 43) ? 0xffffff : rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
