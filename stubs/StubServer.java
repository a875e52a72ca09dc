/*
 * Stands in, on this machine, for the servers that the app talks to:
 * - its API server: the matches feed (/api/matches), the legacy updates feed (/api/updates), the app
 *   config (/api/app-config) and the startup pings (/api/track, /api/admin/track);
 * - the Xtream-style media server: /player_api.php and the files at /movie/<user>/<pass>/<id>.<ext>
 *   and /series/<user>/<pass>/<id>.<ext>;
 * - the hosts of the streams and images that the data names: any other GET path is a file of the data
 *   folder (HLS playlists and segments, a ClearKey DASH stream, mp4 clips, PNG art); paths under
 *   /restricted/ answer 403, as a stream host that refuses the app would.
 * The data files are read on each request, so a run can change what they say; "{base}" in them
 * becomes this server's address. Every request is logged to stdout with its headers.
 *
 * Plain JDK, no build: java stubs/StubServer.java [host] [port] [dataDir]
 * Defaults 127.0.0.2 8089 stubs/data (env STUB_HOST, STUB_PORT, STUB_DATA). The pings are checked
 * with STAVO_SIGNING_KEY (default "local-signing-key") and appended to STUB_PING_LOG
 * (default target/stub-pings.log); GET on a ping path lists the pings it kept.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every request from one JDK HttpServer on a cached thread pool. handle logs the request,
 * picks a handler by the raw path, and answers any exception with a 500 that carries the
 * exception's text; the finally block closes every exchange, including failed ones. Each reply
 * goes out through json or send. Each data file goes through read, which puts base in place of
 * "{base}" and parses the text with the small Json class, so main must set data and base before
 * the first request arrives. The pool threads share the pings list, so a GET on a ping path copies
 * it while holding the list's own lock.
 */
public class StubServer {
    static String base;
    static Path data;
    static String signingKey = env("STAVO_SIGNING_KEY", "local-signing-key");
    static Path pingLog = Path.of(env("STUB_PING_LOG", "target/stub-pings.log"));
    static final List<Map<String, Object>> pings = Collections.synchronizedList(new ArrayList<>());
    static final DateTimeFormatter START_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : env("STUB_HOST", "127.0.0.2");
        int port = Integer.parseInt(args.length > 1 ? args[1] : env("STUB_PORT", "8089"));
        data = Path.of(args.length > 2 ? args[2] : env("STUB_DATA", "stubs/data"));
        base = "http://" + host + ":" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub server on " + base + ", data " + data.toAbsolutePath());
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        StringBuilder log = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.getRequestHeaders().forEach((k, v) -> log.append("\n    ").append(k).append(": ").append(String.join(", ", v)));
        System.out.println(log);
        try {
            switch (path) {
                case "/api/matches" -> json(ex, 200, matchesFeed());
                case "/api/updates" -> json(ex, 200, read("updates.json"));
                case "/api/app-config" -> json(ex, 200, read("app-config.json"));
                case "/api/track", "/api/admin/track" -> ping(ex, path);
                case "/player_api.php" -> playerApi(ex);
                default -> files(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- API server ----

    /** Start times come as minutes from now; categories get counts from the matches. */
    @SuppressWarnings("unchecked")
    static Object matchesFeed() throws IOException {
        Map<String, Object> root = (Map<String, Object>) read("matches.json");
        List<Map<String, Object>> matches = (List<Map<String, Object>>) root.get("matches");
        long now = System.currentTimeMillis();
        for (Map<String, Object> m : matches) {
            Object offset = m.remove("start_offset_min");
            if (offset != null) {
                m.put("start_time", START_FORMAT.format(Instant.ofEpochMilli(now + ((Number) offset).longValue() * 60_000)));
            }
        }
        for (Map<String, Object> c : (List<Map<String, Object>>) root.get("categories")) {
            String name = String.valueOf(c.get("category_name")).trim();
            int total = 0, live = 0;
            for (Map<String, Object> m : matches) {
                if (!name.equalsIgnoreCase(String.valueOf(m.get("category")).trim())) continue;
                total++;
                if ("live".equalsIgnoreCase(String.valueOf(m.get("status")))) live++;
            }
            c.put("total_events", total);
            c.put("live_events", live);
            c.put("has_live", live > 0);
        }
        return root;
    }

    static void ping(HttpExchange ex, String path) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) {
            List<Object> kept = new ArrayList<>();
            synchronized (pings) { for (Map<String, Object> p : pings) if (path.equals(p.get("path"))) kept.add(p); }
            json(ex, 200, kept);
            return;
        }
        var h = ex.getRequestHeaders();
        String uid = h.getFirst("X-App-UID"), time = h.getFirst("X-Request-Time"), signature = h.getFirst("X-App-Signature");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (uid == null || time == null || signature == null
                || !MessageDigest.isEqual(hmac(uid + ":" + time + ":" + path).getBytes(), signature.getBytes())) {
            json(ex, 401, Map.of("ok", false, "error", "invalid signature"));
            return;
        }
        Map<String, Object> headers = new TreeMap<>();
        h.forEach((k, v) -> headers.put(k, String.join(", ", v)));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("path", path);
        record.put("received", Instant.now().toString());
        record.put("headers", headers);
        record.put("body", body.isBlank() ? null : new Json(body).value());
        pings.add(record);
        if (pingLog.getParent() != null) Files.createDirectories(pingLog.getParent());
        Files.writeString(pingLog, Json.write(record) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        json(ex, 200, Map.of("ok", true, "uid", uid));
    }

    static String hmac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- media server ----

    @SuppressWarnings("unchecked")
    static void playerApi(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map<String, Object> x = (Map<String, Object>) read("xtream.json");
        if (!authorized(x, q.get("username"), q.get("password"))) {
            json(ex, 401, Map.of("user_info", Map.of("auth", 0)));
            return;
        }
        String action = q.getOrDefault("action", ""), category = q.get("category_id");
        List<Map<String, Object>> vods = (List<Map<String, Object>>) x.get("vod_streams");
        List<Map<String, Object>> series = (List<Map<String, Object>>) x.get("series");
        Object reply = switch (action) {
            case "" -> Map.of("user_info", Map.of("username", q.get("username"), "auth", 1, "status", "Active"),
                    "server_info", Map.of("url", base, "server_protocol", "http"));
            case "get_vod_categories" -> x.get("vod_categories");
            case "get_series_categories" -> x.get("series_categories");
            case "get_vod_streams" -> listOf(vods, category, "info", "file");
            case "get_series" -> listOf(series, category, "seasons", "episodes");
            case "get_vod_info" -> find(vods, "stream_id", q.get("vod_id")).map(v -> {
                Map<String, Object> info = new LinkedHashMap<>((Map<String, Object>) v.get("info"));
                info.put("name", v.get("name"));
                info.put("movie_image", v.get("stream_icon"));
                info.put("rating", v.get("rating"));
                Map<String, Object> movie = new LinkedHashMap<>();
                for (String k : List.of("stream_id", "name", "category_id", "container_extension")) movie.put(k, v.get(k));
                return (Object) Map.of("info", info, "movie_data", movie);
            }).orElse(List.of());
            case "get_series_info" -> find(series, "series_id", q.get("series_id")).map(s -> {
                Map<String, Object> info = new LinkedHashMap<>(s);
                info.remove("seasons");
                info.remove("episodes");
                Map<String, Object> episodes = (Map<String, Object>) s.get("episodes");
                episodes.values().forEach(list -> ((List<Map<String, Object>>) list).forEach(e -> e.remove("file")));
                return (Object) Map.of("seasons", s.get("seasons"), "info", info, "episodes", episodes);
            }).orElse(List.of());
            default -> List.of();
        };
        json(ex, 200, reply);
    }

    static boolean authorized(Map<String, Object> x, String user, String pass) {
        return Objects.equals(x.get("username"), user) && Objects.equals(x.get("password"), pass);
    }

    /** The items of one category (all without one), without the keys kept for the info actions. */
    static List<Object> listOf(List<Map<String, Object>> items, String category, String... drop) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (category != null && !category.isBlank() && !category.equals(String.valueOf(item.get("category_id")))) continue;
            Map<String, Object> copy = new LinkedHashMap<>(item);
            for (String k : drop) copy.remove(k);
            out.add(copy);
        }
        return out;
    }

    static Optional<Map<String, Object>> find(List<Map<String, Object>> items, String key, String id) {
        return items.stream().filter(i -> Json.write(i.get(key)).replace("\"", "").equals(id)).findFirst();
    }

    // ---- files ----

    @SuppressWarnings("unchecked")
    static void files(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Path file = null;
        if (path.startsWith("/restricted/")) {
            send(ex, 403, "text/plain", "Forbidden".getBytes());
            return;
        } else if (parts.length == 5 && (parts[1].equals("movie") || parts[1].equals("series"))) {
            // /movie|series/<user>/<pass>/<id>.<ext>: the item's "file" in xtream.json names the clip.
            Map<String, Object> x = (Map<String, Object>) read("xtream.json");
            if (!authorized(x, decode(parts[2]), decode(parts[3]))) {
                send(ex, 401, "text/plain", "Unauthorized".getBytes());
                return;
            }
            String id = parts[4].replaceFirst("\\.[^.]*$", "");
            List<Map<String, Object>> items = new ArrayList<>();
            if (parts[1].equals("movie")) items.addAll((List<Map<String, Object>>) x.get("vod_streams"));
            else for (Map<String, Object> s : (List<Map<String, Object>>) x.get("series"))
                for (Object season : ((Map<String, Object>) s.get("episodes")).values()) items.addAll((List<Map<String, Object>>) season);
            Object clip = find(items, parts[1].equals("movie") ? "stream_id" : "id", id).map(i -> i.get("file")).orElse(null);
            if (clip != null) file = data.resolve("media").resolve(clip.toString());
        } else if (!path.contains("..")) {
            file = data.resolve(decode(path.substring(1)));
        }
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes());
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".m4s") ? "video/iso.segment"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- helpers ----

    static Object read(String name) throws IOException {
        return new Json(Files.readString(data.resolve(name)).replace("{base}", base)).value();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        System.out.println("  -> " + status + " " + ex.getRequestURI().getRawPath() + " (" + body.length + " bytes)");
    }

    /** Just enough JSON: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    if (s.charAt(i) == ',') { i++; continue; }
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    if (s.charAt(i) == ',') { i++; continue; }
                    l.add(value());
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; continue; }
                        ch = switch (ch) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> ch; };
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return switch (t) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
            };
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) return String.valueOf(v);
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof Collection<?> c) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                c.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            return b.append('"').toString();
        }
    }
}
