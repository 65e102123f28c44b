// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import sfaserver.Http.Req;
import sfaserver.Http.Res;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static sfaserver.Http.fail;

/**
 * Device customizations and app updates. The customization zip is built at request time from the
 * assets folder (the app's definition files); when that folder is missing or empty, the configs
 * a device uploaded are served instead. The version goes up by one whenever the content changes.
 * Files: customization.json, customizations/uploaded/ (+ .zip), app/*.apk (e.g. sfa-1463.apk).
 */
final class Custom {
    private static final Pattern APK = Pattern.compile("(\\d+)\\.apk$");
    private final Store st;
    private final File assets;

    Custom(SyncServer server, File assets) {
        this.st = server.store;
        this.assets = assets;
    }

    private File uploaded() { return st.file("customizations/uploaded"); }

    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        java.util.Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) listFiles(f, prefix + f.getName() + "/", out);
            else if (f.isFile()) out.add(prefix + f.getName());
        }
    }

    private static List<String> files(File dir) {
        List<String> out = new ArrayList<>();
        if (dir != null && dir.isDirectory()) listFiles(dir, "", out);
        return out;
    }

    /** Where customizations come from right now, or null when the server has none. */
    File source() {
        if (!files(assets).isEmpty()) return assets;
        if (!files(uploaded()).isEmpty()) return uploaded();
        return null;
    }

    /** The customization version, raised when the content of the source changes. */
    int version(File src) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String f : files(src)) {
                md.update(f.getBytes(StandardCharsets.UTF_8));
                md.update(Files.readAllBytes(new File(src, f).toPath()));
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : md.digest()) hash.append(String.format("%02x", b));
            Map<String, Object> info = st.map("customization.json");
            java.math.BigDecimal v = Json.num(info.get("Version"));
            int version = v == null ? 0 : v.intValue();
            if (!hash.toString().equals(info.get("Hash"))) {
                version++;
                info.put("Hash", hash.toString());
                info.put("Version", version);
                info.put("Source", src.getAbsolutePath());
                info.put("Date", SyncServer.now());
                st.save("customization.json");
            }
            return version;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read customizations: " + e.getMessage(), e);
        }
    }

    private File newestApk(int above) {
        File best = null;
        int bestV = above;
        File[] fs = st.file("app").listFiles();
        if (fs != null) for (File f : fs) {
            Matcher m = APK.matcher(f.getName());
            if (f.isFile() && m.find()) {
                int v = Integer.parseInt(m.group(1));
                if (v > bestV) {
                    bestV = v;
                    best = f;
                }
            }
        }
        return best;
    }

    /** GET custom/checkVersion - 202 new app, 206 server has no configs, 200 up to date, 204 update needed. */
    Res checkVersion(Req req) {
        int app = Sync.intParam(req.q("DeviceConfigsVersion"), 0), custom = Sync.intParam(req.q("CustomsVersion"), 0);
        boolean checkUpdate = !"false".equalsIgnoreCase(req.q("CheckUpdate"));
        File apk = checkUpdate ? newestApk(app) : null;
        if (apk != null) {
            Matcher m = APK.matcher(apk.getName());
            m.find();
            return Res.json(202, Json.map("AppVersion", Integer.parseInt(m.group(1))));
        }
        File src = source();
        if (src == null) return Res.json(206, Json.map("Message", "The server has no device configurations"));
        int v = version(src);
        if (v == custom) return Res.ok(Json.map("CustomsVersion", v));
        return Res.empty(204);
    }

    /** GET custom/deviceConfigs (and sync/DeviceConfigs) - the zip, named "<app>.<version>.zip". */
    Res download(Req req) {
        File src = source();
        if (src == null) throw fail(404, "NotFound", "The server has no device configurations");
        int v = version(src);
        String app = req.q("DeviceConfigsVersion") != null ? req.q("DeviceConfigsVersion") : req.q("version");
        int appVersion = Sync.intParam(app, 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (String f : files(src)) {
                zos.putNextEntry(new ZipEntry(f));
                zos.write(Files.readAllBytes(new File(src, f).toPath()));
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] zip = bos.toByteArray();
        return Res.bytes(200, "application/zip", zip)
                .header("Content-Disposition", "attachment; filename=\"" + appVersion + "." + v + ".zip\"; size=" + zip.length)
                .header("X-Original-Content-Length", String.valueOf(zip.length));
    }

    /** GET custom/file?Path= - one customization file. */
    Res file(Req req) {
        String path = req.q("Path");
        File src = source();
        if (path == null || path.isEmpty()) throw fail(400, "ValidationException", "'Path' is required");
        if (src == null) throw fail(404, "NotFound", "The server has no device configurations");
        try {
            File f = new File(src, path.replace('\\', '/').replaceAll("^/+", "")).getCanonicalFile();
            if (!f.toPath().startsWith(src.getCanonicalFile().toPath()) || !f.isFile())
                throw fail(404, "NotFound", "File " + path + " not found");
            return Res.file(SyncServer.mime(f.getName()), f)
                    .header("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"")
                    .header("X-Original-Content-Length", String.valueOf(f.length()));
        } catch (IOException e) {
            throw fail(404, "NotFound", "File " + path + " not found");
        }
    }

    /** POST custom/deviceConfigs - multipart with the device's bundled configs as a zip ("configs" part). */
    Res upload(Req req) {
        String type = req.header("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (m == null || !m.find()) throw fail(400, "ValidationException", "A multipart/form-data body is required");
        byte[] zip = filePart(req.body, m.group(1));
        if (zip == null) throw fail(400, "ValidationException", "The 'configs' file part is missing");
        File dir = uploaded();
        File tmp = st.file("customizations/uploading");
        deleteTree(tmp);
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(tmp, e.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(tmp.getCanonicalFile().toPath())) throw fail(400, "ValidationException", "Bad zip entry " + e.getName());
                if (e.isDirectory()) continue;
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), zis.readAllBytes());
                count++;
            }
        } catch (IOException e) {
            deleteTree(tmp);
            throw fail(400, "ValidationException", "The configs part is not a zip: " + e.getMessage());
        }
        if (count == 0) {
            deleteTree(tmp);
            throw fail(400, "ValidationException", "The configs zip is empty");
        }
        deleteTree(dir);
        if (!tmp.renameTo(dir)) throw new IllegalStateException("Cannot store uploaded configs");
        try {
            Files.write(st.file("customizations/uploaded.zip").toPath(), zip);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Res.empty(200);
    }

    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i <= body.length - delim.length; i++) {
            boolean hit = true;
            for (int k = 0; k < delim.length && hit; k++) hit = body[i + k] == delim[k];
            if (hit) marks.add(i);
        }
        byte[] fallback = null;
        for (int p = 0; p + 1 < marks.size(); p++) {
            int start = marks.get(p) + delim.length + 2, end = marks.get(p + 1) - 2;
            String head = null;
            int bodyAt = -1;
            for (int i = start; i + 3 < end + 2; i++) {
                if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') {
                    head = new String(body, start, i - start, StandardCharsets.UTF_8);
                    bodyAt = i + 4;
                    break;
                }
            }
            if (head == null || bodyAt > end) continue;
            byte[] content = java.util.Arrays.copyOfRange(body, bodyAt, end);
            if (head.contains("name=\"configs\"")) return content;
            if (head.contains("filename=") && fallback == null) fallback = content;
        }
        return fallback;
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** GET sync/app?DeviceVersion= - the newest APK above the device's version. */
    Res app(Req req) {
        int v = Sync.intParam(req.q("DeviceVersion"), 0);
        File apk = newestApk(v);
        if (apk == null) throw fail(404, "NotFound", "No newer application version than " + v);
        return Res.file("application/vnd.android.package-archive", apk)
                .header("Content-Disposition", "attachment; filename=\"" + apk.getName() + "\"")
                .header("X-Original-Content-Length", String.valueOf(apk.length()));
    }
}
