/*
 * Stand-in for the app's backend: the REST API under service_host (/api/v4/...) that the app's
 * Retrofit interfaces, its download task and its web screens call. The real server can't be had
 * here, so this one serves the same endpoints on 127.0.0.1 only, computing every answer from
 * stubs/backend/data.json (loaded anew on each start; system property backend.data overrides the
 * path) and from what earlier calls changed in memory (tokens, user, purchases, vouchers, devices).
 * Bodies are {"data": ...} with lower case underscore names, errors {"errors": ["..."]}.
 * Start: java -cp target/classes:<gson jar> backend.BackendServer [port]   (port 8765 by default)
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int PER_PAGE = 20;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String host;
    private final JsonObject data;

    // What calls change: token -> user id (null for an anonymous token); holder (user or token) ->
    // magazines bought, redeemed or read free, and subscriptions; device settings by token; print
    // subscriber sessions; PDF downloads per magazine; redeemed voucher codes.
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, List<Integer>> owned = new HashMap<>();
    private final Map<String, Set<String>> subscribed = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<Integer, Integer> downloads = new HashMap<>();
    private final Set<String> redeemed = new HashSet<>();

    private record Reply(int status, String type, byte[] body) { }

    /** One request: path, query, form fields, JSON body (its data member) and whose token it carries. */
    private final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject body;
        final String token;
        final Integer userId;
        final String holder;
        String[] g;

        Req(String method, String path, Map<String, String> query, Map<String, String> form, JsonObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.body = body;
            String t = query.get("token");
            token = t == null || t.isEmpty() || t.equals("null") ? null : t;
            userId = token == null ? null : tokens.get(token);
            holder = token == null ? null : userId != null ? "user:" + userId : "token:" + token;
        }

        boolean is(String m, String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(path);
            if (!method.equals(m) || !matcher.matches()) return false;
            g = new String[matcher.groupCount()];
            for (int i = 0; i < g.length; i++) {
                g[i] = matcher.group(i + 1);
            }
            return true;
        }

        int id() {
            return Integer.parseInt(g[0]);
        }

        int num(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String str(String name) {
            JsonElement e = body == null ? null : body.get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
        }
    }

    public static BackendServer start(int port) throws IOException {
        String file = System.getProperty("backend.data", "stubs/backend/data.json");
        return new BackendServer(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private BackendServer(int port, String json) throws IOException {
        System.setProperty("java.awt.headless", "true");
        host = "http://127.0.0.1:" + port;
        data = JsonParser.parseString(json.replace("{host}", host)).getAsJsonObject();
        server = bindWhenFree(port);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Waits while another run on this machine holds the port, so test runs take turns. */
    private static HttpServer bindWhenFree(int port) throws IOException {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String[] target = exchange.getRequestURI().toString().split("\\?", 2);
            String path = URLDecoder.decode(target[0].replace("+", "%2B"), StandardCharsets.UTF_8);
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = type.startsWith("application/x-www-form-urlencoded") ? parse(text) : Map.of();
            JsonObject body = null;
            if (type.startsWith("application/json") && !text.isBlank()) {
                JsonElement tree = JsonParser.parseString(text);
                body = tree.isJsonObject() && tree.getAsJsonObject().get("data") instanceof JsonObject
                        ? tree.getAsJsonObject().getAsJsonObject("data") : new JsonObject();
            }
            Req req = new Req(exchange.getRequestMethod(), path, parse(target.length > 1 ? target[1] : null), form, body);
            synchronized (this) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Query or form string to a map; the first of repeated names wins. */
    private static Map<String, String> parse(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private Reply route(Req r) {
        if (r.path.startsWith("/api/v4/") && !r.path.endsWith(".html")
                && !data.get("app_key").getAsString().equals(r.query.get("app_key"))) {
            return error(401, "Unknown app key");
        }
        String mag = "/api/v4/magazines/(\\d+)";
        if (r.is("POST", "/api/v4/auth_tokens.json")) return authToken(r);
        if (r.is("GET", "/api/v4/web/external_login\\.html") || r.is("POST", "/api/v4/web/external_login\\.html")) return externalLogin(r);
        if (r.is("POST", "/api/v4/print_abo_sessions.json")) return printAboSession(r);
        if (r.is("GET", "/api/v4/print_abo_sessions/(\\w+)\\.html")) return sessionPage(r.g[0]);
        if (r.is("POST", "/api/v4/password_reset")) return passwordReset(r);
        if (r.is("POST", "/api/v4/free_reads.json")) return freeRead(r);
        if (r.is("GET", "/api/v4/user.json")) return r.userId == null ? error(401, "Not logged in") : ok(pub(user(r.userId)));
        if (r.is("PATCH", "/api/v4/user.json")) return updateUser(r);
        if (r.is("PUT", "/api/v4/device_settings/([^/]+)\\.json")) return deviceSettings(r);
        if (r.is("GET", "/api/v4/publication_groups.json")) return publicationGroups();
        if (r.is("GET", "/api/v4/publications.json")) return ok(map(list("publications"), this::publicationJson));
        if (r.is("GET", "/api/v4/publications/(\\d+)\\.json")) return publication(r.id());
        if (r.is("GET", "/api/v4/publications/(\\d+)/magazines.json")) return publicationMagazines(r);
        if (r.is("GET", "/api/v4/archive.json")) return archive(r);
        if (r.is("GET", mag + "\\.json")) return magazine(r);
        if (r.is("GET", mag + "\\.pdf")) return magazineFile(r, "pdf");
        if (r.is("GET", mag + "/buttons.json")) return magazineFile(r, "_buttons");
        if (r.is("GET", mag + "/sections.json")) return magazineFile(r, "_sections");
        if (r.is("GET", mag + "/areas.json")) return magazineFile(r, "areas");
        if (r.is("GET", "/api/v4/magazine_articles.json")) return magazineArticles(r);
        if (r.is("GET", "/api/v4/magazine_articles/(\\d+)\\.html")) return articlePage(r);
        if (r.is("GET", "/api/v4/pages/search.json")) return search(r);
        if (r.is("GET", "/api/v4/posts.json")) return posts(r);
        if (r.is("GET", "/api/v4/posts/(\\d+)\\.json")) return post(r);
        if (r.is("GET", "/api/v4/posts/(\\d+)\\.html")) return postPage(r);
        if (r.is("GET", "/api/v4/games.json")) {
            JsonObject games = object("url", data.get("games_url"));
            games.add("promoted", data.get("games_promoted"));
            return ok(games);
        }
        if (r.is("GET", "/api/v4/message.json")) return data.has("message") ? ok(withDate(data.getAsJsonObject("message"), "published_at")) : new Reply(204, "application/json", new byte[0]);
        if (r.is("GET", "/api/v4/coupons.json")) return ok(map(list("coupons"), this::pub));
        if (r.is("GET", "/api/v4/coupons/(\\d+)\\.json")) return coupon(r.id()) == null ? notFound() : ok(pub(coupon(r.id())));
        if (r.is("GET", "/api/v4/web/coupons.html")) return couponsPage(r, "");
        if (r.is("GET", "/api/v4/web/coupon_filters.html")) return couponsPage(r, r.query.getOrDefault("q", ""));
        if (r.is("GET", "/api/v4/web/coupons/(\\d+)\\.html")) return couponPage(r.id());
        if (r.is("GET", "/api/v4/in_app_subscriptions.json")) return ok(map(list("subscriptions"), this::pub));
        if (r.is("POST", "/api/v4/google_purchases.json")) return googlePurchase(r);
        if (r.is("POST", "/api/v4/in_app_purchases.json")) return inAppPurchase(r);
        if (r.is("GET", "/api/v4/purchases.json")) return purchases(r);
        if (r.is("POST", "/api/v4/vouchers.json")) return voucher(r);
        if (r.is("GET", "/images/([\\w-]+)\\.png")) return image(r.g[0]);
        return notFound();
    }

    // Replies and data helpers

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement e) {
        return json(200, object("data", e));
    }

    private static Reply created(JsonElement e) {
        return e == null ? new Reply(201, "application/json", new byte[0]) : json(201, object("data", e));
    }

    private static JsonObject errorBody(String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        return object("errors", errors);
    }

    private static Reply error(int status, String message) {
        return json(status, errorBody(message));
    }

    private static Reply notFound() {
        return error(404, "Not found");
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> items = new ArrayList<>();
        data.getAsJsonArray(key).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    private static JsonArray map(List<JsonObject> items, java.util.function.Function<JsonObject, JsonElement> f) {
        JsonArray array = new JsonArray();
        items.forEach(i -> array.add(f.apply(i)));
        return array;
    }

    /** The items of a 1-based page, starting padding items later. */
    private static <T> List<T> page(List<T> items, int page, int perPage, int padding) {
        int from = Math.min(items.size(), Math.max(0, (page - 1) * perPage + padding));
        return items.subList(from, Math.min(from + perPage, items.size()));
    }

    private JsonObject find(String key, int id) {
        return list(key).stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private JsonObject user(int id) {
        return find("users", id);
    }

    private JsonObject coupon(int id) {
        return find("coupons", id);
    }

    /** A copy without the server's own keys (those starting with _), nested ones included. */
    private JsonElement strip(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(i -> a.add(strip(i)));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        e.getAsJsonObject().entrySet().stream().filter(en -> !en.getKey().startsWith("_"))
                .forEach(en -> o.add(en.getKey(), strip(en.getValue())));
        return o;
    }

    private JsonObject pub(JsonObject o) {
        return strip(o).getAsJsonObject();
    }

    private static LocalDateTime published(JsonObject o) {
        return LocalDate.now(ZoneOffset.UTC).minusDays(o.get("_age").getAsLong()).atTime(6, 0);
    }

    private JsonObject withDate(JsonObject o, String name) {
        JsonObject copy = pub(o);
        copy.addProperty(name, published(o).format(DATE));
        return copy;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean holds(String haystack, String needle) {
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    // Accounts

    private JsonObject user(String email, String password) {
        JsonObject user = list("users").stream().filter(u -> text(u, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
        return user == null || !text(user, "_password").equals(password) ? null : user;
    }

    private String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user == null ? null : user.get("id").getAsInt());
        return token;
    }

    /** The external (web) login page: its success link carries the token and the user, as the app reads them. */
    private Reply externalLogin(Req r) {
        String form = "<form method=\"post\"><input name=\"login_email\" type=\"email\"><input name=\"password\" type=\"password\"><button>Log in</button></form>";
        if (r.method.equals("GET")) return html(200, "Log in", form);
        JsonObject user = user(r.form.getOrDefault("login_email", ""), r.form.getOrDefault("password", ""));
        if (user == null) return html(401, "Log in", "<p>Wrong e-mail or password</p>" + form);
        String url = host + "/api/v4/web/external_login/success?token=" + newToken(user) + "&first_name=" + enc(text(user, "first_name"))
                + "&last_name=" + enc(text(user, "last_name")) + "&email=" + enc(text(user, "email"));
        return html(200, "Logged in", "<meta http-equiv=\"refresh\" content=\"0; url=" + esc(url) + "\"><a href=\"" + esc(url) + "\">Continue</a>");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private Reply authToken(Req r) {
        JsonObject user = null;
        if (r.body != null && (r.body.has("login_email") || r.body.has("password"))) {
            user = user(r.str("login_email"), r.str("password"));
            if (user == null) return error(401, "Wrong e-mail or password");
        }
        String token = newToken(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        if (user != null) {
            answer.add("user", pub(user));
        }
        return created(answer);
    }

    private JsonObject subscriber(String number, String lastName) {
        return list("print_subscribers").stream()
                .filter(s -> text(s, "number").equals(number) && text(s, "last_name").equalsIgnoreCase(lastName))
                .findFirst().orElse(null);
    }

    private Reply printAboSession(Req r) {
        JsonObject subscriber = subscriber(r.str("print_abo"), r.str("last_name"));
        if (subscriber == null) return error(422, "Subscriber number and last name do not match");
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, subscriber);
        return created(object("url", new JsonPrimitive(host + "/api/v4/print_abo_sessions/" + id + ".html")));
    }

    private Reply sessionPage(String id) {
        JsonObject subscriber = sessions.get(id);
        if (subscriber == null) return html(404, "Session not found", "<p>This session does not exist.</p>");
        return html(200, "Print subscription", "<p>Subscriber " + esc(text(subscriber, "number")) + ", "
                + esc(text(subscriber, "last_name")) + ": you are logged in.</p>");
    }

    private Reply passwordReset(Req r) {
        String email = r.str("email");
        if (list("users").stream().noneMatch(u -> text(u, "email").equalsIgnoreCase(email))) {
            return error(404, "No account with this e-mail");
        }
        return new Reply(204, "application/json", new byte[0]);
    }

    private Reply updateUser(Req r) {
        if (r.userId == null) return error(401, "Not logged in");
        JsonObject user = user(r.userId);
        String email = r.str("email");
        if (r.body == null) return error(422, "No user data");
        if (r.body.has("email") && !email.contains("@")) {
            return error(422, "Invalid e-mail");
        }
        if (list("users").stream().anyMatch(u -> u != user && text(u, "email").equalsIgnoreCase(email))) {
            return error(422, "E-mail already taken");
        }
        if (r.body.has("password") && r.str("password").length() < 6) {
            return error(422, "Password too short (at least 6 characters)");
        }
        for (String field : List.of("first_name", "last_name", "email")) {
            if (r.body.has(field)) {
                user.addProperty(field, r.str(field));
            }
        }
        if (r.body.has("password")) {
            user.addProperty("_password", r.str("password"));
        }
        return ok(pub(user));
    }

    private Reply deviceSettings(Req r) {
        if (r.body == null) return error(422, "No device settings");
        JsonObject device = devices.computeIfAbsent(r.g[0], k -> {
            JsonObject d = new JsonObject();
            d.addProperty("serialization_version", 1);
            d.add("publication_ids", new JsonArray());
            d.add("download_publication_ids", new JsonArray());
            return d;
        });
        r.body.entrySet().stream().filter(e -> !e.getValue().isJsonNull()).forEach(e -> device.add(e.getKey(), e.getValue()));
        return ok(device);
    }

    // Publications and issues

    /** The publication's issues, annexes left out, newest first. */
    private List<JsonObject> issues(int publicationId) {
        return list("magazines").stream()
                .filter(m -> m.get("publication_id").getAsInt() == publicationId && !m.has("_annex"))
                .sorted(Comparator.comparingLong(m -> m.get("_age").getAsLong()))
                .collect(Collectors.toList());
    }

    private JsonObject publicationJson(JsonObject p) {
        JsonObject json = pub(p);
        List<JsonObject> issues = issues(p.get("id").getAsInt());
        if (!issues.isEmpty()) {
            json.addProperty("image_url", cover(issues.get(0)));
            json.addProperty("archive_start_year", issues.stream().mapToInt(m -> published(m).getYear()).min().getAsInt());
        }
        return json;
    }

    private Reply publication(int id) {
        JsonObject p = find("publications", id);
        return p == null ? notFound() : ok(publicationJson(p));
    }

    private Reply publicationGroups() {
        JsonArray groups = new JsonArray();
        for (JsonObject group : list("groups")) {
            JsonObject json = pub(group);
            JsonArray publications = new JsonArray();
            group.getAsJsonArray("_publications").forEach(id -> publications.add(publicationJson(find("publications", id.getAsInt()))));
            json.add("publications", publications);
            groups.add(json);
        }
        JsonObject answer = object("data", groups);
        answer.add("meta", data.get("kiosk_message"));
        return json(200, answer);
    }

    private Reply publicationMagazines(Req r) {
        if (find("publications", r.id()) == null) return notFound();
        List<JsonObject> issues = issues(r.id());
        List<JsonObject> page = page(issues, r.num("page", 1), Math.max(1, r.num("per_page", PER_PAGE)), r.num("padding", 0));
        return ok(map(page, m -> magazineJson(m, r.holder)));
    }

    private Reply archive(Req r) {
        String q = r.query.getOrDefault("q", "");
        List<JsonObject> found = issues(r.num("publication_id", 0)).stream().filter(m -> {
            LocalDateTime at = published(m);
            return at.getYear() == r.num("year", 0) && at.getMonthValue() == r.num("month", 0)
                    && (holds(text(m, "name") + " " + text(m, "description"), q) || pages(m).stream().anyMatch(p -> holds(p, q)));
        }).collect(Collectors.toList());
        return ok(map(found, m -> magazineJson(m, r.holder)));
    }

    private String cover(JsonObject m) {
        return host + "/images/magazine-" + m.get("id").getAsInt() + ".png";
    }

    private static List<String> pages(JsonObject m) {
        List<String> pages = new ArrayList<>();
        m.getAsJsonArray("_pages").forEach(p -> pages.add(p.getAsString()));
        return pages;
    }

    private JsonArray items(JsonObject m, String key) {
        return m.has(key) ? m.getAsJsonArray(key) : new JsonArray();
    }

    /** The product for a magazine that needs one, its magazine id and cover filled in. */
    private JsonObject product(JsonObject m) {
        if (!m.has("_product")) return null;
        JsonObject product = data.getAsJsonObject("products").getAsJsonObject(m.get("_product").getAsString()).deepCopy();
        product.addProperty("magazine_id", m.get("id").getAsInt());
        product.addProperty("title", text(m, "name"));
        product.addProperty("image_url", cover(m));
        return product;
    }

    /** Whether the holder may read the magazine: it is free, or bought, redeemed, read free or subscribed. */
    private boolean mayRead(String holder, JsonObject m) {
        if (!m.has("_product")) return true;
        if (holder == null) return false;
        if (owned.getOrDefault(holder, List.of()).contains(m.get("id").getAsInt())) return true;
        int publicationId = m.get("publication_id").getAsInt();
        return list("subscriptions").stream().anyMatch(s -> subscribed.getOrDefault(holder, Set.of()).contains(text(s, "identifier"))
                && s.getAsJsonArray("publication_ids").contains(new JsonPrimitive(publicationId)));
    }

    private JsonObject magazineJson(JsonObject m, String holder) {
        JsonObject json = withDate(m, "published_on");
        json.addProperty("image_url", cover(m));
        json.addProperty("total_articles", items(m, "_articles").size());
        if (!mayRead(holder, m)) {
            json.add("product", product(m));
        }
        JsonArray annexes = new JsonArray();
        items(m, "_annexes").forEach(id -> annexes.add(magazineJson(find("magazines", id.getAsInt()), holder)));
        json.add("annexes", annexes);
        return json;
    }

    private Reply magazine(Req r) {
        JsonObject m = find("magazines", r.id());
        return m == null ? notFound() : ok(magazineJson(m, r.holder));
    }

    /** The files DownloadTask fetches: the PDF, buttons, sections and article areas. */
    private Reply magazineFile(Req r, String what) {
        JsonObject m = find("magazines", r.id());
        if (m == null) return notFound();
        if (!mayRead(r.holder, m)) {
            // The preview of an issue that has to be bought: its first page, without extras.
            return what.equals("pdf") ? new Reply(200, "application/pdf", pdf(pages(m).subList(0, 1))) : ok(new JsonArray());
        }
        switch (what) {
            case "pdf":
                downloads.merge(r.id(), 1, Integer::sum);
                return new Reply(200, "application/pdf", pdf(pages(m)));
            case "areas":
                JsonArray areas = new JsonArray();
                for (JsonElement e : items(m, "_articles")) {
                    JsonObject article = e.getAsJsonObject();
                    JsonArray rect = article.getAsJsonArray("_rect");
                    JsonObject area = new JsonObject();
                    area.add("page_number", article.getAsJsonArray("page_numbers").get(0));
                    area.add("x", rect.get(0));
                    area.add("y", rect.get(1));
                    area.add("width", rect.get(2));
                    area.add("height", rect.get(3));
                    area.addProperty("url", host + "/api/v4/magazine_articles/" + article.get("id").getAsInt() + ".html");
                    areas.add(area);
                }
                return ok(areas);
            default:
                return ok(strip(items(m, what)));
        }
    }

    private JsonObject[] article(int id) {
        for (JsonObject m : list("magazines")) {
            for (JsonElement a : items(m, "_articles")) {
                if (a.getAsJsonObject().get("id").getAsInt() == id) return new JsonObject[]{m, a.getAsJsonObject()};
            }
        }
        return null;
    }

    private Reply magazineArticles(Req r) {
        JsonObject m = find("magazines", r.num("magazine_id", 0));
        if (m == null) return notFound();
        if (!mayRead(r.holder, m)) {
            return error(403, "This issue has to be bought first");
        }
        String q = r.query.getOrDefault("q", "");
        JsonArray found = new JsonArray();
        items(m, "_articles").forEach(e -> {
            JsonObject a = e.getAsJsonObject();
            if (holds(text(a, "title") + " " + text(a, "_text"), q)) {
                found.add(strip(a));
            }
        });
        return ok(found);
    }

    private Reply articlePage(Req r) {
        JsonObject[] found = article(r.id());
        if (found == null) return html(404, "Article not found", "");
        if (!mayRead(r.holder, found[0])) {
            return html(403, "Locked article", "<p>This issue has to be bought first.</p>");
        }
        return html(200, text(found[1], "title"), "<p>" + esc(text(found[1], "_text")) + "</p>");
    }

    private Reply search(Req r) {
        String q = r.query.getOrDefault("q", "").trim();
        int publicationId = r.num("publication_id", 0);
        LocalDate since = r.query.containsKey("date") ? LocalDate.parse(r.query.get("date")) : null;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : list("magazines")) {
            long count = q.isEmpty() ? 0 : pages(m).stream().filter(p -> holds(p, q)).count();
            if (count == 0 || publicationId > 0 && m.get("publication_id").getAsInt() != publicationId
                    || since != null && published(m).toLocalDate().isBefore(since)) {
                continue;
            }
            JsonObject result = new JsonObject();
            result.add("id", m.get("id"));
            result.add("title", m.get("name"));
            result.addProperty("image_url", cover(m));
            result.addProperty("published_at", published(m).format(DATE));
            result.addProperty("count", count);
            result.addProperty("publication_name", text(find("publications", m.get("publication_id").getAsInt()), "name"));
            result.addProperty("magazine_downloads", downloads.getOrDefault(m.get("id").getAsInt(), 0));
            hits.add(result);
        }
        Comparator<JsonObject> order = switch (r.query.getOrDefault("order_by", "published_at")) {
            case "publication_name" -> Comparator.comparing(o -> o.get("publication_name").getAsString());
            case "magazine_downloads" -> Comparator.comparingInt(o -> o.get("magazine_downloads").getAsInt());
            default -> Comparator.comparing(o -> o.get("published_at").getAsString());
        };
        hits.sort("asc".equals(r.query.get("order_way")) ? order : order.reversed());
        JsonObject answer = object("results", map(page(hits, r.num("page", 1), PER_PAGE, 0), this::pub));
        answer.addProperty("total", hits.size());
        return ok(answer);
    }

    // News

    /** Null when the holder may read the post, else the reason: a product to buy or a login. */
    private JsonObject lock(Req r, JsonObject post) {
        if (post.has("_product_magazine")) {
            JsonObject m = find("magazines", post.get("_product_magazine").getAsInt());
            if (!mayRead(r.holder, m)) {
                JsonObject body = errorBody("This article is for subscribers");
                body.add("product", product(m));
                return body;
            }
        }
        if (post.has("_login") && r.userId == null) return errorBody("Log in to read this article");
        return null;
    }

    private Reply posts(Req r) {
        List<JsonObject> all = list("posts");
        all.sort(Comparator.comparingLong(p -> p.get("_age").getAsLong()));
        return ok(map(page(all, r.num("page", 1), Math.max(1, r.num("per_page", PER_PAGE)), 0), p -> {
            JsonObject json = withDate(p, "published_on");
            if (lock(r, p) != null) {
                json.remove("text");
            }
            return json;
        }));
    }

    private Reply post(Req r) {
        JsonObject post = find("posts", r.id());
        if (post == null) return notFound();
        JsonObject lock = lock(r, post);
        return lock != null ? json(403, lock) : ok(withDate(post, "published_on"));
    }

    private Reply postPage(Req r) {
        JsonObject post = find("posts", r.id());
        if (post == null) return html(404, "Not found", "");
        JsonObject lock = lock(r, post);
        if (lock != null) return html(403, text(post, "title"), "<p>" + esc(lock.getAsJsonArray("errors").get(0).getAsString()) + "</p>");
        return html(200, text(post, "title"), "<p><em>" + esc(text(post, "author")) + " "
                + published(post).toLocalDate() + "</em></p><p>" + esc(text(post, "short_text")) + "</p><p>"
                + esc(text(post, "text")) + "</p>");
    }

    // Coupons (JSON and the web pages the coupons tab opens)

    private static double distance(JsonObject location, double lat, double lng) {
        double dLat = Math.toRadians(location.get("latitude").getAsDouble() - lat);
        double dLng = Math.toRadians(location.get("longitude").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(location.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private double nearest(JsonObject coupon, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (JsonElement l : coupon.getAsJsonArray("locations")) {
            best = Math.min(best, distance(l.getAsJsonObject(), lat, lng));
        }
        return best;
    }

    private Reply couponsPage(Req r, String q) {
        List<JsonObject> coupons = list("coupons").stream()
                .filter(c -> holds(text(c, "title") + " " + text(c, "description"), q)).collect(Collectors.toList());
        boolean located = r.query.containsKey("latitude") && r.query.containsKey("longitude");
        double lat = located ? Double.parseDouble(r.query.get("latitude")) : 0;
        double lng = located ? Double.parseDouble(r.query.get("longitude")) : 0;
        if (located) {
            coupons.sort(Comparator.comparingDouble(c -> nearest(c, lat, lng)));
        }
        StringBuilder body = new StringBuilder("<ul>");
        for (JsonObject c : coupons) {
            body.append("<li><a href=\"").append(host).append("/api/v4/web/coupons/").append(c.get("id").getAsInt())
                    .append(".html\">").append(esc(text(c, "title"))).append("</a>")
                    .append(located ? String.format(Locale.ROOT, " (%.0f m)", nearest(c, lat, lng)) : "").append("</li>");
        }
        body.append("</ul>").append(coupons.isEmpty() ? "<p>No coupons found.</p>" : "");
        return html(200, q.isEmpty() ? "Coupons" : "Coupons: " + q, body.toString());
    }

    private Reply couponPage(int id) {
        JsonObject c = coupon(id);
        if (c == null) return html(404, "Coupon not found", "");
        StringBuilder body = new StringBuilder("<img src=\"" + esc(text(c, "image_url")) + "\"><p>" + esc(text(c, "description")) + "</p><ul>");
        for (JsonElement l : c.getAsJsonArray("locations")) {
            JsonObject location = l.getAsJsonObject();
            body.append("<li><a href=\"https://maps.example.org/?q=").append(location.get("latitude")).append(',')
                    .append(location.get("longitude")).append("\">").append(location.get("latitude")).append(", ")
                    .append(location.get("longitude")).append("</a></li>");
        }
        return html(200, text(c, "title"), body.append("</ul>").toString());
    }

    // Purchases, subscriptions, vouchers, free reads

    private void grant(String holder, int magazineId) {
        List<Integer> list = owned.computeIfAbsent(holder, k -> new ArrayList<>());
        if (!list.contains(magazineId)) {
            list.add(magazineId);
        }
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** PurchaseFragment: data[magazine_id], data[purchase] (Base64 of the purchase JSON), data[signature]. */
    private Reply googlePurchase(Req r) {
        if (r.holder == null) return error(401, "Token required");
        JsonObject m = find("magazines", parseId(r.form.get("data[magazine_id]")));
        if (m == null || product(m) == null) return error(422, "Unknown magazine or nothing to buy");
        JsonObject purchase;
        try {
            String json = new String(Base64.getMimeDecoder().decode(r.form.getOrDefault("data[purchase]", "")), StandardCharsets.UTF_8);
            purchase = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(422, "Unreadable purchase");
        }
        if (!text(purchase, "productId").equals(text(product(m), "google_play_id"))) {
            return error(422, "Purchase is for another product");
        }
        grant(r.holder, m.get("id").getAsInt());
        return created(null);
    }

    /** SubscriptionDialogFragment: data[sku], data[purchase_token], data[package_name], data[magazine_id]. */
    private Reply inAppPurchase(Req r) {
        if (r.holder == null) return error(401, "Token required");
        String sku = r.form.getOrDefault("data[sku]", "");
        if (r.form.getOrDefault("data[purchase_token]", "").isEmpty()) return error(422, "Purchase token missing");
        if (list("subscriptions").stream().anyMatch(s -> text(s, "identifier").equals(sku))) {
            subscribed.computeIfAbsent(r.holder, k -> new HashSet<>()).add(sku);
            return created(null);
        }
        JsonObject m = find("magazines", parseId(r.form.get("data[magazine_id]")));
        if (m != null && product(m) != null && text(product(m), "google_play_id").equals(sku)) {
            grant(r.holder, m.get("id").getAsInt());
            return created(null);
        }
        return error(422, "Unknown product " + sku);
    }

    private Reply purchases(Req r) {
        List<Integer> ids = new ArrayList<>(r.holder == null ? List.of() : owned.getOrDefault(r.holder, List.of()));
        Collections.reverse(ids);
        return ok(map(page(ids, r.num("page", 1), PER_PAGE, 0).stream().map(id -> find("magazines", id))
                .collect(Collectors.toList()), m -> magazineJson(m, r.holder)));
    }

    private Reply voucher(Req r) {
        if (r.holder == null) return error(401, "Token required");
        String code = r.str("code");
        JsonObject voucher = list("vouchers").stream().filter(v -> text(v, "code").equalsIgnoreCase(code)).findFirst().orElse(null);
        if (voucher == null) return error(404, "Unknown voucher code");
        if (!redeemed.add(text(voucher, "code"))) {
            return error(422, "Voucher already redeemed");
        }
        grant(r.holder, voucher.get("magazine_id").getAsInt());
        return created(null);
    }

    /** FreeReadDialog: a print subscriber reads an issue free; missing user data is asked for once. */
    private Reply freeRead(Req r) {
        if (r.holder == null) return error(401, "Token required");
        JsonObject m = r.body == null ? null : find("magazines", r.body.has("magazine_id") ? r.body.get("magazine_id").getAsInt() : 0);
        if (m == null || product(m) == null || !product(m).get("is_free_read").getAsBoolean()) {
            return error(422, "No free read for this issue");
        }
        JsonObject subscriber = subscriber(r.str("abo"), r.str("last_name"));
        if (subscriber == null) return error(422, "Subscriber number and last name do not match");
        List<String> missing = new ArrayList<>();
        for (String field : List.of("email", "personal_number", "phone")) {
            if (!subscriber.has(field) && r.str(field).isEmpty()) {
                missing.add(field.replace('_', ' '));
            }
        }
        if (!missing.isEmpty()) {
            JsonObject body = errorBody("Missing user data: " + String.join(", ", missing));
            body.addProperty("missing_user_data", true);
            return json(422, body);
        }
        for (String field : List.of("email", "personal_number", "phone")) {
            if (!subscriber.has(field)) {
                subscriber.addProperty(field, r.str(field));
            }
        }
        grant(r.holder, m.get("id").getAsInt());
        return created(null);
    }

    // Generated files: the issue PDF and plain images

    /** A PDF with one A4 page per text, drawn in Helvetica, lines wrapped at 80 characters. */
    static byte[] pdf(List<String> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(out, "%PDF-1.4\n");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 790 Td");
            for (String line : wrap(pages.get(i), 80)) {
                content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -16 Td");
            }
            content.append(" ET");
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            object(out, offsets, "<< /Length " + stream.length + " >>\nstream\n" + content + "\nendstream");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        offsets.forEach(o -> table.append(String.format("%010d 00000 n \n", o)));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    /** A plain PNG in a colour taken from its name (covers, gallery pictures, coupon images). */
    private Reply image(String name) {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 120, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
