// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Request and response types shared by the handlers. */
final class Http {
    private Http() { }

    /** Thrown by handlers to answer with an error body the app's clients understand. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Fail fail(int status, String code, String message) { return new Fail(status, code, message); }

    static final class Req {
        final String method;
        /** Path after the server prefix, without a leading slash, e.g. "services/sfa/sync/login". */
        final String path;
        /** Path segments; segs[i] keeps the original case. */
        final List<String> segs;
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Headers headers;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            headers = ex.getRequestHeaders();
            String full = ex.getRequestURI().getPath();
            path = stripPrefix(full == null ? "" : full);
            segs = new ArrayList<>(Arrays.asList(path.split("/", -1)));
            while (!segs.isEmpty() && segs.get(segs.size() - 1).isEmpty()) segs.remove(segs.size() - 1);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String p : q.split("&")) {
                    if (p.isEmpty()) continue;
                    int eq = p.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
                    query.put(k, v);
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        /**
         * The app puts its server extension (default "sfaapi/v1") in front of every path; the
         * routes start at the first "services/", "auth/" or "util/" segment.
         */
        static String stripPrefix(String full) {
            String p = full.startsWith("/") ? full : "/" + full;
            String lower = p.toLowerCase();
            int best = -1;
            for (String m : new String[]{"/services/", "/auth/", "/util/"}) {
                int at = lower.indexOf(m);
                if (at >= 0 && (best < 0 || at < best)) best = at;
            }
            if (best < 0) {
                for (String m : new String[]{"/util/newguids", "/services", "/auth"}) {
                    int at = lower.indexOf(m);
                    if (at >= 0 && lower.length() == at + m.length()) best = at;
                }
            }
            return best >= 0 ? p.substring(best + 1) : p.substring(1);
        }

        String seg(int i) { return i < segs.size() ? segs.get(i) : null; }

        boolean is(int i, String value) { return value.equalsIgnoreCase(seg(i)); }

        String q(String name) { return query.get(name); }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The body as JSON; an empty body gives null, broken JSON answers 400. */
        Object json() {
            String t = text().trim();
            if (t.isEmpty()) return null;
            try {
                return Json.parse(t);
            } catch (IllegalArgumentException e) {
                throw fail(400, "SerializationException", "Invalid JSON body: " + e.getMessage());
            }
        }

        Map<String, Object> jsonObject() {
            Map<String, Object> m = Json.obj(json());
            if (m == null) throw fail(400, "SerializationException", "A JSON object body is required");
            return m;
        }

        String header(String name) { return headers.getFirst(name); }

        /** A cookie value from any Cookie header; the app sends back the whole Set-Cookie text. */
        String cookie(String name) {
            List<String> all = headers.get("Cookie");
            if (all == null) return null;
            for (String h : all) {
                for (String part : h.split("[;,]")) {
                    String t = part.trim();
                    if (t.regionMatches(true, 0, name + "=", 0, name.length() + 1)) return t.substring(name.length() + 1).trim();
                }
            }
            return null;
        }
    }

    static final class Res {
        int status;
        String type = "application/json; charset=utf-8";
        byte[] body;
        File file;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Res(int status) { this.status = status; }

        static Res json(int status, Object value) {
            Res r = new Res(status);
            r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res ok(Object value) { return json(200, value); }

        static Res bytes(int status, String type, byte[] body) {
            Res r = new Res(status);
            r.type = type;
            r.body = body;
            return r;
        }

        static Res text(int status, String text) {
            return bytes(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res file(String type, File f) {
            Res r = new Res(200);
            r.type = type;
            r.file = f;
            return r;
        }

        static Res empty(int status) { return new Res(status); }

        static Res error(int status, String code, String message) {
            return json(status, Json.map("ResponseStatus", Json.map(
                    "ErrorCode", code, "Message", message, "Errors", new ArrayList<>())));
        }

        Res header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            Headers h = ex.getResponseHeaders();
            for (Map.Entry<String, List<String>> e : headers.entrySet()) for (String v : e.getValue()) h.add(e.getKey(), v);
            boolean noBody = status == 204 || status == 304 || "HEAD".equalsIgnoreCase(ex.getRequestMethod())
                    || (body == null && file == null);
            if (!noBody) h.set("Content-Type", type);
            if (noBody) {
                ex.sendResponseHeaders(status, -1);
                ex.close();
                return;
            }
            long len = file != null ? file.length() : body.length;
            ex.sendResponseHeaders(status, len == 0 ? -1 : len);
            try (OutputStream os = ex.getResponseBody()) {
                if (file != null) Files.copy(file.toPath(), os);
                else os.write(body);
            }
        }
    }
}
