// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The server's state: JSON files in the data folder, cached in memory and re-read when a file
 * changes on disk (so hand edits and the admin command take effect while the server runs).
 * Callers hold the store's monitor while they read and change state.
 */
final class Store {
    final File dir;
    private final Map<String, Object> cache = new HashMap<>();
    private final Map<String, Long> stamps = new HashMap<>();

    Store(File dir) {
        this.dir = dir;
        new File(dir, "tables").mkdirs();
    }

    File file(String rel) { return new File(dir, rel); }

    synchronized Object read(String rel, Supplier<Object> dflt) {
        File f = file(rel);
        if (!f.exists()) {
            Object v = dflt.get();
            if (v != null) write(rel, v);
            return v;
        }
        long stamp = f.lastModified() ^ (f.length() << 20);
        Long known = stamps.get(rel);
        if (known == null || known != stamp || !cache.containsKey(rel)) {
            try {
                Object v = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                cache.put(rel, v);
                stamps.put(rel, stamp);
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalStateException("Cannot read " + f + ": " + e.getMessage(), e);
            }
        }
        return cache.get(rel);
    }

    synchronized void write(String rel, Object value) {
        File f = file(rel);
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            Files.write(tmp.toPath(), Json.pretty(value).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f + ": " + e.getMessage(), e);
        }
        // The cache keeps a mutable copy, so callers may write immutable lists and maps.
        cache.put(rel, Json.copy(value));
        stamps.put(rel, f.lastModified() ^ (f.length() << 20));
    }

    @SuppressWarnings("unchecked")
    synchronized List<Map<String, Object>> list(String rel) {
        Object v = read(rel, ArrayList::new);
        return (List<Map<String, Object>>) (List<?>) v;
    }

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> map(String rel) {
        Object v = read(rel, LinkedHashMap::new);
        return (Map<String, Object>) v;
    }

    // ---------------------------------------------------------------- entity tables

    /** The stored name of a table, matched without regard to case, or null. */
    synchronized String tableName(String name) {
        if (name == null || name.isEmpty() || !name.matches("[A-Za-z0-9_]+")) return null;
        String[] files = new File(dir, "tables").list();
        if (files == null) return null;
        for (String f : files) {
            if (f.endsWith(".json") && f.substring(0, f.length() - 5).equalsIgnoreCase(name)) return f.substring(0, f.length() - 5);
        }
        return null;
    }

    /** Rows of a table; an unknown table reads as empty. */
    synchronized List<Map<String, Object>> rows(String table) {
        String n = tableName(table);
        if (n == null) return new ArrayList<>();
        return list("tables/" + n + ".json");
    }

    /** Rows of a table, creating the table file when it is new. */
    synchronized List<Map<String, Object>> rowsForWrite(String table) {
        String n = tableName(table);
        if (n == null) {
            if (!table.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Bad table name " + table);
            n = table;
            write("tables/" + n + ".json", new ArrayList<>());
        }
        return list("tables/" + n + ".json");
    }

    synchronized void saveTable(String table, List<Map<String, Object>> rows) {
        String n = tableName(table);
        write("tables/" + (n != null ? n : table) + ".json", rows);
    }

    /** First row whose column equals the value (case-insensitive for both). */
    synchronized Map<String, Object> find(String table, String column, String value) {
        if (value == null) return null;
        for (Map<String, Object> r : rows(table)) {
            String v = Json.getStr(r, column);
            if (v != null && v.equalsIgnoreCase(value)) return r;
        }
        return null;
    }

    synchronized void save(String rel) {
        Object v = cache.get(rel);
        if (v != null) write(rel, v);
    }
}
