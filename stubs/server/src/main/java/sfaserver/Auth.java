// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import sfaserver.Http.Req;
import sfaserver.Http.Res;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static sfaserver.Http.fail;

/**
 * Users, devices, sessions and two-factor codes.
 * Files: users.json, devices.json, sessions.json, tfa.json, server.json (settings and secret).
 */
final class Auth {
    /**
     * deviceStatus upper-cases whatever Status is stored, so these three constants can be compared
     * with equals; a device with no entry or no Status counts as UNREGISTERED.
     */
    static final String UNREGISTERED = "UNREGISTERED", INACTIVE = "INACTIVE", REGISTERED = "REGISTERED";
    /**
     * One generator is shared by session ids, password salts and the six-digit codes.
     */
    private static final SecureRandom RND = new SecureRandom();

    /**
     * Every list and map used here comes from this store; a change reaches its file only when
     * st.save is called with that file's name.
     */
    private final Store st;
    private final SyncServer server;

    Auth(SyncServer server) {
        this.server = server;
        this.st = server.store;
    }

    /**
     * Wraps one entry of sessions.json under its id (the cookie or bearer value); the three
     * getters read the fields newSession wrote.
     */
    static final class Session {
        final String id;
        final Map<String, Object> data;

        Session(String id, Map<String, Object> data) {
            this.id = id;
            this.data = data;
        }

        String user() { return Json.getStr(data, "UserName"); }
        String device() { return Json.getStr(data, "DeviceID"); }
        String profile() { return Json.getStr(data, "ProfileID"); }
    }

    // ---------------------------------------------------------------- helpers

    static String randomId(int len) {
        // Each of the len characters is drawn on its own from these 62 letters and digits, so
        // randomId(20) has 62^20 possible values.
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            // Each digest byte becomes two lowercase hex digits (0x0a gives "0a", never "a"), so
            // the result is always 64 characters; SHA-256 is required on every Java platform, so
            // the catch only wraps the checked exception.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPassword(Map<String, Object> user, String password) {
        // A fresh 16-character salt is drawn on every call, and the hash covers "salt:password";
        // removing the plain Password makes checkPassword take the hashed path from then on.
        String salt = randomId(16);
        user.put("Salt", salt);
        user.put("PasswordHash", sha256(salt + ":" + password));
        user.remove("Password");
    }

    Map<String, Object> settings() { return st.map("server.json"); }

    String secret() { return Json.getStr(settings(), "Secret"); }

    int setting(String name, int dflt) {
        // When Json.num gives null the default is used; otherwise intValue drops any fraction, so
        // 1.5 becomes 1.
        java.math.BigDecimal v = Json.num(Json.get(settings(), name));
        return v == null ? dflt : v.intValue();
    }

    /**
     * Only a stored JSON true counts; a missing key or the string "true" gives false.
     */
    boolean flag(String name) { return Boolean.TRUE.equals(Json.get(settings(), name)); }

    List<Map<String, Object>> users() { return st.list("users.json"); }

    List<Map<String, Object>> devices() { return st.list("devices.json"); }

    Map<String, Object> user(String name) {
        if (name == null) return null;
        // User names match ignoring case and the first match in users.json wins; device() below
        // matches ids exactly.
        for (Map<String, Object> u : users()) if (name.equalsIgnoreCase(Json.getStr(u, "UserName"))) return u;
        return null;
    }

    Map<String, Object> device(String id) {
        if (id == null) return null;
        for (Map<String, Object> d : devices()) if (id.equals(Json.getStr(d, "DeviceID"))) return d;
        return null;
    }

    String deviceStatus(String id) {
        Map<String, Object> d = device(id);
        String s = d == null ? null : Json.getStr(d, "Status");
        return s == null ? UNREGISTERED : s.toUpperCase();
    }

    /** Sets a device's status (admin command); creates the entry when missing. */
    void setDeviceStatus(String id, String status) {
        // Upper-casing first lets "registered" pass the check; a missing device gets a new entry
        // named after its id with no user.
        String s = status.toUpperCase();
        if (!s.equals(UNREGISTERED) && !s.equals(INACTIVE) && !s.equals(REGISTERED))
            throw new IllegalArgumentException("Status must be UNREGISTERED, INACTIVE or REGISTERED");
        Map<String, Object> d = device(id);
        if (d == null) {
            d = Json.map("DeviceID", id, "DeviceName", id, "Status", s, "FirebaseKey", "", "UserName", null,
                    "RegisteredAt", SyncServer.now());
            devices().add(d);
        } else d.put("Status", s);
        st.save("devices.json");
    }

    boolean checkPassword(Map<String, Object> user, String password) {
        // Active must be explicitly false to reject; a user without an Active field can log in.
        if (user == null || password == null) return false;
        if (Boolean.FALSE.equals(Json.get(user, "Active"))) return false;
        String plain = Json.getStr(user, "Password");
        // On a match this path also rewrites and saves users.json, so a plain check has a side
        // effect.
        if (plain != null) {
            // A password typed into users.json by hand is accepted and stored hashed from now on.
            if (!plain.equals(password)) return false;
            setPassword(user, password);
            st.save("users.json");
            return true;
        }
        // The stored salt is reused to rebuild the hash, and MessageDigest.isEqual compares the
        // whole arrays in a time that does not depend on where they differ.
        String salt = Json.getStr(user, "Salt"), hash = Json.getStr(user, "PasswordHash");
        return salt != null && hash != null && MessageDigest.isEqual(
                hash.getBytes(StandardCharsets.UTF_8), sha256(salt + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    List<String> profiles(Map<String, Object> user) {
        List<String> out = new ArrayList<>();
        // Order is kept, which matters because login falls back to the first profile; no Profiles
        // field gives an empty list.
        List<Object> l = Json.list(Json.get(user, "Profiles"));
        if (l != null) for (Object o : l) out.add(Json.str(o));
        return out;
    }

    // ---------------------------------------------------------------- sessions

    private Map<String, Object> sessions() { return st.map("sessions.json"); }

    /** The session named by the ss-id cookie (or a "Bearer" Authorization header); null when none is valid. */
    Session session(Req req) {
        // The cookie takes precedence over the header; "bearer abc; x" also matches (regionMatches
        // ignores case) and yields the id "abc".
        String sid = req.cookie("ss-id");
        if (sid == null) {
            String auth = req.header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) sid = auth.substring(7).split(";")[0].trim();
        }
        if (sid == null || sid.isEmpty()) return null;
        Map<String, Object> s = Json.obj(sessions().get(sid));
        if (s == null) return null;
        java.math.BigDecimal last = Json.num(Json.get(s, "LastSeen"));
        // With SessionMinutes 60 the limit is 3,600,000 ms: an entry last seen 61 minutes ago, or
        // one without LastSeen, is deleted and the file saved.
        long ttl = setting("SessionMinutes", 60) * 60_000L;
        if (last == null || System.currentTimeMillis() - last.longValue() > ttl) {
            sessions().remove(sid);
            st.save("sessions.json");
            return null;
        }
        // Refreshing LastSeen makes the expiry slide with use; st.save is not called here, so
        // nothing is written to sessions.json on this path.
        s.put("LastSeen", System.currentTimeMillis());
        return new Session(sid, s);
    }

    /** Session check for every endpoint after login: a valid session on a device that is still registered. */
    Session require(Req req) {
        // Checks run in this order: no session gives 401, an INACTIVE device 403, any other
        // non-REGISTERED status 404, and a deleted user 401; so setting a device INACTIVE after
        // login ends its sessions on the next request.
        Session s = session(req);
        if (s == null) throw fail(401, "Unauthorized", "Not authenticated: missing or expired session");
        String status = deviceStatus(s.device());
        if (status.equals(INACTIVE)) throw fail(403, "Forbidden", "Device is inactive");
        if (!status.equals(REGISTERED)) throw fail(404, "NotFound", "Device not found");
        if (user(s.user()) == null) throw fail(401, "Unauthorized", "Unknown user");
        return s;
    }

    private String newSession(Map<String, Object> user, String deviceId, String profileId) {
        Map<String, Object> all = sessions();
        long now = System.currentTimeMillis();
        long ttl = setting("SessionMinutes", 60) * 60_000L;
        // Expired entries, and values that are not maps, are purged before each new session is
        // added.
        for (Iterator<Map.Entry<String, Object>> it = all.entrySet().iterator(); it.hasNext(); ) {
            Map<String, Object> s = Json.obj(it.next().getValue());
            java.math.BigDecimal seen = s == null ? null : Json.num(Json.get(s, "LastSeen"));
            if (seen == null || now - seen.longValue() > ttl) it.remove();
        }
        String sid = randomId(20);
        // The same 20-character id serves as the ss-id cookie and, in login, as BearerToken.
        all.put(sid, Json.map("UserName", Json.getStr(user, "UserName"), "DeviceID", deviceId, "ProfileID", profileId,
                "Created", SyncServer.now(), "LastSeen", now));
        st.save("sessions.json");
        return sid;
    }

    // ---------------------------------------------------------------- two factor

    private Map<String, Object> tfa() {
        Map<String, Object> t = st.map("tfa.json");
        // The two lists are added when absent, so later Json.list calls on Pending and Trusted
        // have a list to read.
        t.putIfAbsent("Pending", new ArrayList<>());
        t.putIfAbsent("Trusted", new ArrayList<>());
        return t;
    }

    private boolean trusted(String user, String device) {
        long now = System.currentTimeMillis();
        for (Object o : Json.list(tfa().get("Trusted"))) {
            Map<String, Object> t = Json.obj(o);
            // Trust comes only from tfaValidate: the user matches ignoring case, the device
            // exactly, and Until must still lie ahead.
            if (user.equalsIgnoreCase(Json.getStr(t, "UserName")) && device.equals(Json.getStr(t, "DeviceID"))
                    && Json.num(Json.get(t, "Until")).longValue() > now) return true;
        }
        return false;
    }

    /** The last code sent to a user (what the real server would text or mail). */
    String lastCode(String user) {
        // The last match in list order wins; since tfaSend drops a pair's earlier code, this is
        // the newest code for any of the user's devices, or null when none is pending.
        String code = null;
        for (Object o : Json.list(tfa().get("Pending"))) {
            Map<String, Object> p = Json.obj(o);
            if (user.equalsIgnoreCase(Json.getStr(p, "UserName"))) code = Json.getStr(p, "Code");
        }
        return code;
    }

    private String jwt(String user, String device, long exp) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Header and body are base64url without padding; exp is stored in seconds, so an expiry of
        // now + 3,600,000 ms becomes a value 3,600 seconds ahead.
        String head = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b.encodeToString(Json.write(Json.map("sub", user, "dev", device, "exp", exp / 1000))
                .getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b.encodeToString(hmac(head + "." + body));
    }

    byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the Secret from server.json, read again on every call.
            mac.init(new SecretKeySpec(secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean validJwt(String token, String user, String device) {
        if (token == null) return false;
        String t = token.trim();
        // A "Bearer " prefix is accepted, as in the Authorization header login passes in.
        if (t.regionMatches(true, 0, "Bearer ", 0, 7)) t = t.substring(7).trim();
        String[] p = t.split("\\.");
        if (p.length != 3) return false;
        // The signature is recomputed over the first two parts and compared as text with the third
        // before the body is decoded at all.
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(p[0] + "." + p[1]));
        if (!MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), p[2].getBytes(StandardCharsets.UTF_8))) return false;
        try {
            Map<String, Object> c = Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)));
            // sub matches ignoring case, dev exactly, and exp times 1000 must exceed the current
            // time in milliseconds; any decoding or parsing error gives false.
            return user.equalsIgnoreCase(Json.getStr(c, "sub")) && device.equals(Json.getStr(c, "dev"))
                    && Json.num(Json.get(c, "exp")).longValue() * 1000 > System.currentTimeMillis();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- endpoints

    private static String need(Map<String, Object> m, String key) {
        String v = Json.getStr(m, key);
        // Missing and empty values are both rejected with 400.
        if (v == null || v.isEmpty()) throw fail(400, "ValidationException", "'" + key + "' is required");
        return v;
    }

    /** POST /services/sfa/sync/login - LoginCredentials; answers the codes DoLoginBlock handles. */
    Res login(Req req) {
        Map<String, Object> c = req.jsonObject();
        String userName = need(c, "UserName"), password = Json.getStr(c, "Password"), deviceId = need(c, "DeviceID");
        Map<String, Object> user = user(userName);
        // Credentials are checked before device status, then two-factor, then the profile.
        if (!checkPassword(user, password)) return Res.error(401, "Unauthorized", "Invalid UserName or Password");
        String status = deviceStatus(deviceId);
        if (status.equals(UNREGISTERED)) return Res.error(404, "NotFound", "Device not found");
        if (status.equals(INACTIVE)) return Res.error(403, "Forbidden", "Device is inactive");
        // With RequireTfa set, login passes only for a trusted device or with a valid token from
        // tfaValidate in the Authorization header.
        if (Boolean.TRUE.equals(Json.get(user, "RequireTfa")) && !trusted(userName, deviceId)
                && !validJwt(req.header("Authorization"), userName, deviceId)) {
            return Res.error(401, "TFARequired", "TFARequired");
        }
        List<String> profiles = profiles(user);
        String profile = Json.getStr(c, "ProfileID");
        if (profile != null && !profile.isEmpty()) {
            String match = null;
            // The requested profile matches ignoring case and is replaced by the stored spelling;
            // without a request the first profile is used, or null when there is none.
            for (String p : profiles) if (p.equalsIgnoreCase(profile)) match = p;
            if (match == null) return Res.error(404, "NotFound", "Profile not found");
            profile = match;
        } else profile = profiles.isEmpty() ? null : profiles.get(0);
        String sid = newSession(user, deviceId, profile);
        Map<String, Object> dev = device(deviceId);
        // String.valueOf turns a missing DeviceName into the text "null" in the device-info
        // cookie.
        String devName = dev == null ? deviceId : String.valueOf(Json.get(dev, "DeviceName"));
        Map<String, Object> body = Json.map("SessionId", sid, "UserName", Json.getStr(user, "UserName"),
                "ReferrerUrl", null, "ResponseStatus", new LinkedHashMap<>(), "BearerToken", sid);
        return Res.ok(body)
                .header("Set-Cookie", "ss-id=" + sid + "; path=/; HttpOnly")
                .header("Set-Cookie", "device-info=" + Json.write(Json.map("DeviceName", devName)) + "; path=/");
    }

    /** POST /auth/tfasend - makes a six digit code and "sends" it (outbox/tfa.log and the console). */
    Res tfaSend(Req req) {
        Map<String, Object> c = req.jsonObject();
        String userName = need(c, "UserName"), deviceId = need(c, "DeviceID");
        Map<String, Object> user = user(userName);
        if (!checkPassword(user, Json.getStr(c, "Password"))) return Res.error(401, "Unauthorized", "Invalid UserName or Password");
        // %06d pads the number to six digits, so 4217 becomes "004217".
        String code = String.format("%06d", RND.nextInt(1_000_000));
        List<Object> pending = Json.list(tfa().get("Pending"));
        long now = System.currentTimeMillis();
        // Expired codes and any earlier code for the same user and device go first, leaving one
        // pending code per pair, valid for 600,000 ms (ten minutes).
        pending.removeIf(o -> Json.num(Json.get(Json.obj(o), "Expires")).longValue() < now
                || userName.equalsIgnoreCase(Json.getStr(Json.obj(o), "UserName")) && deviceId.equals(Json.getStr(Json.obj(o), "DeviceID")));
        pending.add(Json.map("UserName", Json.getStr(user, "UserName"), "DeviceID", deviceId, "Code", code,
                "Expires", now + 10 * 60_000L));
        st.save("tfa.json");
        server.outbox("tfa.log", SyncServer.now() + " code " + code + " for " + Json.getStr(user, "UserName")
                + " (device " + deviceId + ", " + Json.getStr(user, "Email") + ")");
        // The answer is 200 with an empty body; the code appears only in the outbox log.
        return Res.empty(200);
    }

    /** POST /auth/tfavalidate - checks the code; the body of the answer is the token the app re-logs in with. */
    Res tfaValidate(Req req) {
        Map<String, Object> c = req.jsonObject();
        String userName = need(c, "UserName"), deviceId = need(c, "DeviceID"), code = need(c, "Code");
        Map<String, Object> user = user(userName);
        if (!checkPassword(user, Json.getStr(c, "Password"))) return Res.error(401, "Unauthorized", "Invalid UserName or Password");
        List<Object> pending = Json.list(tfa().get("Pending"));
        long now = System.currentTimeMillis();
        Map<String, Object> hit = null;
        for (Object o : pending) {
            Map<String, Object> p = Json.obj(o);
            // The code is trimmed before comparing, and expiry here is inclusive (Expires >= now),
            // matching tfaSend, which removes only codes with Expires < now.
            if (userName.equalsIgnoreCase(Json.getStr(p, "UserName")) && deviceId.equals(Json.getStr(p, "DeviceID"))
                    && code.trim().equals(Json.getStr(p, "Code")) && Json.num(Json.get(p, "Expires")).longValue() >= now) hit = p;
        }
        if (hit == null) return Res.error(401, "InvalidCode", "Invalid or expired verification code");
        // Removing the hit makes each code usable once.
        pending.remove(hit);
        // With the default 30 days, Until lies 30 × 86,400,000 = 2,592,000,000 ms ahead; the
        // returned token itself lasts one hour.
        long days = setting("TfaTrustDays", 30);
        Json.list(tfa().get("Trusted")).add(Json.map("UserName", Json.getStr(user, "UserName"), "DeviceID", deviceId,
                "Until", now + days * 86_400_000L));
        st.save("tfa.json");
        return Res.text(200, jwt(Json.getStr(user, "UserName"), deviceId, now + 3_600_000L));
    }

    /** POST /services/sfa/sync/register - DeviceRegistrationData; a new device waits for an administrator. */
    Res register(Req req) {
        Map<String, Object> c = req.jsonObject();
        String userName = need(c, "UserName"), deviceId = need(c, "DeviceID");
        Map<String, Object> user = user(userName);
        if (!checkPassword(user, Json.getStr(c, "Password"))) return Res.error(401, "Unauthorized", "Invalid UserName or Password");
        Map<String, Object> d = device(deviceId);
        // An entry still UNREGISTERED is reused and overwritten; any other existing entry is
        // refused with 500.
        if (d != null && !UNREGISTERED.equals(deviceStatus(deviceId))) return Res.error(500, "DeviceExists", "Device already exists");
        // Without AutoActivateDevices a new device is INACTIVE, which login rejects with 403 until
        // setDeviceStatus makes it REGISTERED.
        String status = flag("AutoActivateDevices") ? REGISTERED : INACTIVE;
        if (d == null) {
            d = new LinkedHashMap<>();
            devices().add(d);
        }
        d.put("DeviceID", deviceId);
        d.put("DeviceName", Json.getStr(c, "DeviceName"));
        d.put("Status", status);
        d.put("FirebaseKey", Json.getStr(c, "FirebaseKey"));
        d.put("UserName", Json.getStr(user, "UserName"));
        d.put("RegisteredAt", SyncServer.now());
        st.save("devices.json");
        server.log("device " + deviceId + " registered by " + userName + " -> " + status);
        return Res.ok(new LinkedHashMap<>());
    }

    /** POST /services/sfa/sync/deviceupdate - DeviceUpdateFirebaseData for the session's device. */
    Res deviceUpdate(Req req, Session s) {
        Map<String, Object> c = req.jsonObject();
        Map<String, Object> d = device(s.device());
        if (d == null) return Res.error(404, "NotFound", "Device not found");
        // The key is overwritten only when the body holds one; LastUpdate is set either way.
        String key = Json.getStr(c, "FirebaseKey");
        if (key != null) d.put("FirebaseKey", key);
        d.put("LastUpdate", SyncServer.now());
        st.save("devices.json");
        return Res.ok(new LinkedHashMap<>());
    }

    /** GET /services/sfa/sync/{DeviceId}/profiles - the companies the user may connect to. */
    Res profiles(Req req, Session s) {
        List<Object> out = new ArrayList<>();
        for (String p : profiles(user(s.user()))) {
            Map<String, Object> co = st.find("Companies", "CompanyId", p);
            // A profile with no matching company keeps its id as its name.
            out.add(Json.map("ID", p, "Name", co == null ? p : Json.getStr(co, "Title")));
        }
        return Res.ok(out);
    }

    /** For the User entity: the session's own user, without secrets. */
    List<Map<String, Object>> userRows(Session s) {
        Map<String, Object> u = user(s.user());
        List<Map<String, Object>> out = new ArrayList<>();
        // Zero or one row; Description repeats FullName, and Salt and PasswordHash are left out.
        if (u != null) out.add(Json.map("ID", Json.getStr(u, "UserId"), "LoginName", Json.getStr(u, "UserName"),
                "FullName", Json.getStr(u, "FullName"), "Description", Json.getStr(u, "FullName"),
                "Email", Json.getStr(u, "Email"), "ResourceId", Json.getStr(u, "ResourceId"), "Picture", null));
        return out;
    }
}
