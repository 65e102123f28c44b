// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import sfaserver.Http.Req;
import sfaserver.Http.Res;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static sfaserver.Http.fail;

/**
 * Server reports (info, pages as HTML, PDF, metadata, source rows), dynamic views and insights,
 * all built from the entity tables.
 * Files: reports.json (definitions), reports/generated/*.json (produced reports), dynviews.json.
 */
final class Reports {
    private static final int ROWS_PER_PAGE = 25;
    private final SyncServer server;
    private final Store st;

    Reports(SyncServer server) {
        this.server = server;
        this.st = server.store;
    }

    // ---------------------------------------------------------------- shared

    /** Columns from a definition, or every scalar column seen in the rows. */
    private static List<Map<String, Object>> columns(Object def, List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> l = Json.list(def);
        if (l != null) {
            for (Object o : l) out.add(o instanceof String ? Json.map("Name", o) : Json.obj(o));
            return out;
        }
        Map<String, Boolean> seen = new LinkedHashMap<>();
        for (Map<String, Object> r : rows)
            for (Map.Entry<String, Object> e : r.entrySet())
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) seen.put(e.getKey(), true);
        for (String k : seen.keySet()) out.add(Json.map("Name", k));
        return out;
    }

    /** A cell value; a column may look a value up in another table ("From", "Key", "Show"). */
    private String cell(Map<String, Object> row, Map<String, Object> col) {
        String name = Json.getStr(col, "Name");
        String from = Json.getStr(col, "From");
        if (from != null) {
            String key = Json.getStr(col, "Key");
            Map<String, Object> hit = st.find(from, key, Json.getStr(row, key));
            return hit == null ? "" : String.valueOf(Json.get(hit, Json.getStr(col, "Show")));
        }
        Object v = Json.get(row, name);
        return v == null ? "" : Json.str(v);
    }

    private static String dataType(Map<String, Object> col, List<Map<String, Object>> rows) {
        if (Json.getStr(col, "DataType") != null) return Json.getStr(col, "DataType");
        if (Json.getStr(col, "From") != null) return "String";
        for (Map<String, Object> r : rows) {
            Object v = Json.get(r, Json.getStr(col, "Name"));
            if (v == null) continue;
            if (v instanceof Long) return "Int32";
            if (v instanceof BigDecimal) return "Decimal";
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}T.*")) return "DateTime";
            return "String";
        }
        return "String";
    }

    private static Map<String, Object> zoom() {
        return Json.map("FieldNameProperty", null, "FieldNameValue", null, "FormAlias", null, "FormAttribute", null);
    }

    /** DynamicViewSchema for a set of columns. */
    private static Map<String, Object> schema(String name, String uri, List<Map<String, Object>> cols, List<Map<String, Object>> rows) {
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> c : cols) {
            String n = Json.getStr(c, "Name");
            fields.add(Json.map("Name", n, "DataType", dataType(c, rows),
                    "Caption", Json.getStr(c, "Caption") == null ? n : Json.getStr(c, "Caption"), "Visible", true,
                    "Width", 120, "DisplayFormat", Json.map("FormatString", null, "FormatType", null),
                    "Summaries", new ArrayList<>(), "ZoomProperties", zoom()));
        }
        return Json.map("Fields", fields, "Name", name, "Uri", uri, "ZoomProperties", zoom());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- reports

    /**
     * POST {path} with {"filters":[{"Name":"value"},...]} - builds the report named by the last path
     * segment (reports.json, or any table of that name) and answers ReportInfoResponse.
     */
    Res info(Req req) {
        String name = req.segs.isEmpty() ? "" : req.segs.get(req.segs.size() - 1);
        Map<String, Object> defs = st.map("reports.json");
        Map<String, Object> def = null;
        for (Map.Entry<String, Object> e : defs.entrySet()) if (e.getKey().equalsIgnoreCase(name)) def = Json.obj(e.getValue());
        if (def == null) {
            String t = st.tableName(name);
            if (t == null || Sync.PRIVATE.contains(t.toLowerCase())) throw fail(404, "NotFound", "Report '" + name + "' not found");
            def = Json.map("Title", t, "Table", t);
        }
        String table = Json.getStr(def, "Table");
        List<Map<String, Object>> rows = new ArrayList<>(st.rows(table));
        Map<String, Object> body = Json.obj(req.json());
        List<Object> filters = body == null ? null : Json.list(Json.get(body, "filters"));
        String dateCol = Json.getStr(def, "DateColumn");
        List<String> applied = new ArrayList<>();
        if (filters != null) for (Object f : filters) {
            Map<String, Object> fm = Json.obj(f);
            if (fm == null) continue;
            for (Map.Entry<String, Object> e : fm.entrySet()) {
                String k = e.getKey(), v = Json.str(e.getValue());
                if (v == null || v.trim().isEmpty() || v.contains("{{") || v.contains("[[")) continue;
                String lk = k.toLowerCase();
                boolean from = lk.contains("from"), to = lk.endsWith("to") || lk.startsWith("to") || lk.contains("todate");
                if ((from || to) && dateCol != null) {
                    String d = v.length() >= 10 ? v.substring(0, 10) : v;
                    rows.removeIf(r -> {
                        String rv = Json.getStr(r, dateCol);
                        if (rv == null) return true;
                        String rd = rv.length() >= 10 ? rv.substring(0, 10) : rv;
                        return from ? rd.compareTo(d) < 0 : rd.compareTo(d) > 0;
                    });
                    applied.add(k + "=" + d);
                } else if (rows.stream().anyMatch(r -> r.keySet().stream().anyMatch(c -> c.equalsIgnoreCase(k)))) {
                    rows.removeIf(r -> !v.equalsIgnoreCase(Json.getStr(r, k)));
                    applied.add(k + "=" + v);
                }
            }
        }
        List<Map<String, Object>> cols = columns(Json.get(def, "Columns"), rows);
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            List<Object> line = new ArrayList<>();
            for (Map<String, Object> c : cols) line.add(cell(r, c));
            data.add(line);
        }
        String id = UUID.randomUUID().toString();
        String title = Json.getStr(def, "Title") == null ? name : Json.getStr(def, "Title");
        int pages = Math.max(1, (data.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        Map<String, Object> doc = Json.map("DocumentId", id, "Name", name, "Title", title, "Filters", applied,
                "Columns", cols, "Rows", data, "Created", SyncServer.now());
        File[] old = st.file("reports/generated").listFiles();
        if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86_400_000L) f.delete();
        st.write("reports/generated/" + id + ".json", doc);
        List<Object> pageInfo = new ArrayList<>();
        for (int i = 0; i < pages; i++) pageInfo.add(Json.map("Height", 595, "Width", 842));
        return Res.ok(Json.map("DocumentId", id, "Name", name, "Pages", pageInfo, "Title", title,
                "Uri", "services/sfa/reports/documents/" + id));
    }

    private Map<String, Object> generated(String id) {
        if (!id.matches("[0-9a-fA-F-]{36}") || !st.file("reports/generated/" + id + ".json").isFile())
            throw fail(404, "NotFound", "Report document " + id + " not found");
        return st.map("reports/generated/" + id + ".json");
    }

    /** GET services/sfa/reports/documents/{id}[/metadata][?page=n | ?format=pdf] */
    Res document(Req req) {
        Map<String, Object> doc = generated(req.seg(4));
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Object o : Json.list(doc.get("Columns"))) cols.add(Json.obj(o));
        List<Object> rows = Json.list(doc.get("Rows"));
        String title = Json.getStr(doc, "Title");
        String uri = "services/sfa/reports/documents/" + Json.getStr(doc, "DocumentId");
        if (req.is(5, "metadata")) return Res.ok(schema(title, uri, cols, new ArrayList<>()));
        int total = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        if ("pdf".equalsIgnoreCase(req.q("format"))) {
            List<List<String>> pages = new ArrayList<>();
            for (int p = 0; p < total; p++) {
                List<String> lines = new ArrayList<>();
                lines.add(title);
                lines.add("Filters: " + Json.list(doc.get("Filters")) + "   Created: " + Json.getStr(doc, "Created"));
                lines.add("");
                StringBuilder h = new StringBuilder();
                for (Map<String, Object> c : cols) h.append(String.format("%-18.18s ", caption(c)));
                lines.add(h.toString());
                for (int i = p * ROWS_PER_PAGE; i < Math.min(rows.size(), (p + 1) * ROWS_PER_PAGE); i++) {
                    StringBuilder sb = new StringBuilder();
                    for (Object v : Json.list(rows.get(i))) sb.append(String.format("%-18.18s ", v));
                    lines.add(sb.toString());
                }
                pages.add(lines);
            }
            return Res.bytes(200, "application/pdf", Pdf.pages(pages))
                    .header("Content-Disposition", "inline; filename=\"" + Json.getStr(doc, "Name") + ".pdf\"");
        }
        if (req.q("page") != null) {
            int page = Sync.intParam(req.q("page"), 1);
            if (page < 1 || page > total) throw fail(404, "NotFound", "Page " + page + " does not exist (1-" + total + ")");
            StringBuilder sb = new StringBuilder("<h3>").append(html(title)).append("</h3><p>").append(page).append(" / ").append(total)
                    .append("</p><table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr>");
            for (Map<String, Object> c : cols) sb.append("<th>").append(html(caption(c))).append("</th>");
            sb.append("</tr>");
            for (int i = (page - 1) * ROWS_PER_PAGE; i < Math.min(rows.size(), page * ROWS_PER_PAGE); i++) {
                sb.append("<tr>");
                for (Object v : Json.list(rows.get(i))) sb.append("<td>").append(html(String.valueOf(v))).append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            return Res.ok(Json.map("DocumentId", Json.getStr(doc, "DocumentId"),
                    "PageContents", List.of(Json.map("Content", sb.toString(), "PageNumber", page)), "Title", title, "TotalPages", total));
        }
        List<Object> out = new ArrayList<>();
        for (Object r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> vals = Json.list(r);
            for (int i = 0; i < cols.size(); i++) m.put(Json.getStr(cols.get(i), "Name"), vals.get(i));
            out.add(m);
        }
        return Res.ok(out);
    }

    private static String caption(Map<String, Object> c) {
        return Json.getStr(c, "Caption") == null ? Json.getStr(c, "Name") : Json.getStr(c, "Caption");
    }

    // ---------------------------------------------------------------- dynamic views

    private List<Map<String, Object>> views(String entity) {
        for (Map.Entry<String, Object> e : st.map("dynviews.json").entrySet()) {
            if (!e.getKey().equalsIgnoreCase(entity)) continue;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : Json.list(e.getValue())) out.add(Json.obj(o));
            return out;
        }
        return new ArrayList<>();
    }

    /**
     * services/sfa/{root}/views/{entity}/dynviews - the list; .../{entity}/{view}/metadata - the
     * schema; .../{entity}/{key}/{view} - the rows of the view's table that belong to the key.
     */
    Res dynamic(Req req) {
        String root = req.seg(2), entity = req.seg(4);
        if (req.segs.size() == 6 && req.is(5, "dynviews")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> v : views(entity))
                out.add(Json.map("Name", Json.getStr(v, "Name"),
                        "Uri", "services/sfa/" + root + "/views/" + entity + "/{KeyValue}/" + Json.getStr(v, "Id")));
            return Res.ok(out);
        }
        if (req.segs.size() != 7) throw fail(404, "NotFound", "No such view");
        boolean meta = req.is(6, "metadata");
        String viewId = meta ? req.seg(5) : req.seg(6), key = meta ? null : req.seg(5);
        Map<String, Object> view = null;
        for (Map<String, Object> v : views(entity)) if (viewId.equalsIgnoreCase(Json.getStr(v, "Id"))) view = v;
        if (view == null) throw fail(404, "NotFound", "View '" + viewId + "' of " + entity + " not found");
        List<Map<String, Object>> rows = new ArrayList<>();
        String keyCol = Json.getStr(view, "KeyColumn");
        for (Map<String, Object> r : st.rows(Json.getStr(view, "Table")))
            if (key == null || key.isEmpty() || keyCol == null || key.equalsIgnoreCase(Json.getStr(r, keyCol))) rows.add(r);
        List<Map<String, Object>> cols = columns(Json.get(view, "Columns"), st.rows(Json.getStr(view, "Table")));
        String uri = "services/sfa/" + root + "/views/" + entity + "/{KeyValue}/" + viewId;
        if (meta) return Res.ok(schema(Json.getStr(view, "Name"), uri, cols, rows));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map<String, Object> c : cols) m.put(Json.getStr(c, "Name"), cell(r, c));
            out.add(m);
        }
        return Res.ok(out);
    }

    // ---------------------------------------------------------------- insights

    /**
     * GET services/sfa/insights/{entity}/{id}/{type} - text about one record: "summary" lists its
     * fields; a table name lists that table's rows which refer to the record, with totals.
     */
    Res insight(Req req) {
        String entity = req.seg(3), id = req.seg(4), type = req.seg(5);
        String table = st.tableName(entity) != null ? st.tableName(entity) : st.tableName(entity + "s");
        if (table == null || Sync.PRIVATE.contains(table.toLowerCase())) throw fail(404, "NotFound", "Entity '" + entity + "' not found");
        String key = server.sync.keyOf(table, null);
        Map<String, Object> rec = key == null ? null : st.find(table, key, id);
        if (rec == null) {
            for (Map<String, Object> r : st.rows(table))
                for (Map.Entry<String, Object> e : r.entrySet())
                    if (rec == null && e.getKey().endsWith("Id") && id.equalsIgnoreCase(Json.str(e.getValue()))) rec = r;
        }
        if (rec == null) throw fail(404, "NotFound", entity + " " + id + " not found");
        StringBuilder sb = new StringBuilder();
        if (type.equalsIgnoreCase("summary") || type.equalsIgnoreCase("info")) {
            for (Map.Entry<String, Object> e : rec.entrySet())
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List))
                    sb.append(e.getKey()).append(": ").append(e.getValue() == null ? "" : Json.str(e.getValue())).append('\n');
            return Res.text(200, sb.toString());
        }
        String other = st.tableName(type);
        if (other == null || Sync.PRIVATE.contains(other.toLowerCase())) throw fail(404, "NotFound", "Unknown insight type '" + type + "'");
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> r : st.rows(other)) {
            boolean refers = false;
            for (Object v : r.values()) if (v instanceof String && id.equalsIgnoreCase((String) v)) refers = true;
            if (!refers) continue;
            count++;
            BigDecimal tv = Json.num(Json.get(r, "TotalValue"));
            if (tv != null) total = total.add(tv);
            if (lines.size() < 10) {
                String date = Json.getStr(r, "DocumentDate") != null ? Json.getStr(r, "DocumentDate") : Json.getStr(r, "StartDate");
                String what = Json.getStr(r, "TradeCode") != null ? Json.getStr(r, "TradeCode") : Json.getStr(r, "Description");
                if (what == null) {
                    List<String> vals = new ArrayList<>();
                    for (Map.Entry<String, Object> e : r.entrySet())
                        if (!e.getKey().endsWith("Id") && e.getValue() != null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List))
                            vals.add(e.getKey() + " " + Json.str(e.getValue()));
                    what = String.join(", ", vals.subList(0, Math.min(4, vals.size())));
                }
                lines.add("- " + (date == null ? "" : date + " ") + (what == null ? "" : what) + (tv == null ? "" : " " + Docs.fmt(tv)));
            }
        }
        sb.append(other).append(" of ").append(table).append(' ').append(id).append(": ").append(count).append('\n');
        if (total.signum() != 0) sb.append("Total value: ").append(Docs.fmt(total)).append('\n');
        for (String l : lines) sb.append(l).append('\n');
        return Res.text(200, sb.toString());
    }

    // ---------------------------------------------------------------- web boards

    /**
     * GET {Path} of a dashboard in ServerConfigs (the app's ConfigDashboards rows) - an HTML page with the
     * board's title, the parameters it was given and the rows of its entity's table that match them; null
     * when no board has that address.
     */
    Res board(Req req) {
        Map<String, Object> board = null;
        for (Map<String, Object> c : st.rows("ServerConfigs")) {
            List<Object> l = Json.list(Json.get(c, "Dashboards"));
            if (l != null) for (Object o : l) if (req.path.equalsIgnoreCase(Json.getStr(Json.obj(o), "Path"))) board = Json.obj(o);
        }
        if (board == null) return null;
        server.auth.require(req);
        String table = st.tableName(Json.getStr(board, "EntityName"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (table != null && !Sync.PRIVATE.contains(table.toLowerCase())) for (Map<String, Object> r : st.rows(table)) {
            boolean match = true;
            for (Map.Entry<String, String> q : req.query.entrySet())
                if (Json.get(r, q.getKey()) != null && !q.getValue().equalsIgnoreCase(Json.getStr(r, q.getKey()))) match = false;
            if (match) rows.add(r);
        }
        String title = Json.getStr(board, "Description");
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(html(title)).append("</title></head><body><h3>")
                .append(html(title)).append("</h3><p>");
        for (Map.Entry<String, String> q : req.query.entrySet()) sb.append(html(q.getKey())).append(": ").append(html(q.getValue())).append("<br>");
        sb.append(rows.size()).append(' ').append(html(Json.getStr(board, "EntityName"))).append("</p><table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr>");
        List<Map<String, Object>> cols = columns(null, rows);
        for (Map<String, Object> c : cols) sb.append("<th>").append(html(caption(c))).append("</th>");
        sb.append("</tr>");
        for (Map<String, Object> r : rows) {
            sb.append("<tr>");
            for (Map<String, Object> c : cols) sb.append("<td>").append(html(cell(r, c))).append("</td>");
            sb.append("</tr>");
        }
        return Res.bytes(200, "text/html; charset=utf-8", sb.append("</table></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
