// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import sfaserver.Auth.Session;
import sfaserver.Http.Fail;
import sfaserver.Http.Req;
import sfaserver.Http.Res;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static sfaserver.Http.fail;

/**
 * Entity download and upload, the job log, configs, item balances and offers, TIN lookup, open
 * items, related documents and image archives.
 * Files: entities.json, jobs.json, files.json + files/, images/, tables/*.json.
 */
final class Sync {
    /** Server-side tables the app never downloads. */
    static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("tinregistry", "itemoffers", "serverconfigs",
            "efttokens", "efttransactions", "transfers", "cancelledentries", "xvanreturns"));

    /** Endpoint names under sync/ that are not entity tables. */
    static final Set<String> RESERVED = new HashSet<>(Arrays.asList("configs", "entities", "app", "itembalances", "itemoffers",
            "itemsimages", "itemcategoryimages", "deviceconfigs", "user", "login", "register", "deviceupdate"));

    /** Primary keys of the tables the app uploads (from its upload schema). */
    static final Map<String, String> KEYS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        String[] k = {"Customers", "CustomerId", "CustomerSites", "CustomerSiteId", "CustomerCategories", "CustomerCategoryId",
                "CustomerCompanySites", "CustomerCompanySiteId", "Contacts", "ContactId", "ContactAddresses", "ContactAddressId",
                "ContactRelations", "ContactRelationId", "Documents", "DocumentId", "DocumentLines", "DocumentLineId",
                "DocumentDiscounts", "DocDiscountId", "DocumentTaxes", "TaxesLineId", "FinDocuments", "FinDocumentId",
                "FinDocumentLines", "FinDocumentLineId", "FinDocumentLineDocs", "FinDocumentLineDocId",
                "FinDocumentLineEFT", "FinDocumentLineId", "Activities", "ActivityId", "ActivityMeasurements", "ActivityMeasurementId",
                "ActivityContacts", "ActivityContactId", "FinEntries", "FinEntryId", "SalesItems", "CrmSalesItemsId",
                "ActivityHistory", "ActivityHistoryId", "ActivityItemServ", "ActivityItemServId", "ActivityResults", "ActivityResultId",
                "ContactAnswers", "ContactAnswerId", "OtherItems", "OtherItemId", "OtherItemCategories", "OtherItemCategoryId",
                "CrmContracts", "CrmContractId", "CrmContractAttributes", "CrmContractAttributeId",
                "CrmContractAttributesMultiValues", "CrmContractAttributesMultiValueId", "WorkShiftLog", "WorkShiftLogId",
                "EntriesRelations", "EntriesRelationId", "Items", "CompanyItemId", "ItemBalances", "ItemBalanceId",
                "DocTypes", "DocTypeId", "FinDocTypes", "FinDocTypeId", "Numberings", "NumberingId", "DocTypeNumberings", "DocTypeNumberingId",
                "FinDocTypeNumberings", "FinDocTypeNumberingId", "PaymentTerms", "PaymentTermId"};
        for (int i = 0; i < k.length; i += 2) KEYS.put(k[i], k[i + 1]);
    }

    /** JSON names the app nests under that differ from the table name. */
    static final Map<String, String> ALIASES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        ALIASES.put("FinEntryInfo", "FinDocuments");
        ALIASES.put("Customer", "Customers");
        ALIASES.put("Contact", "Contacts");
    }

    private final SyncServer server;
    private final Store st;

    Sync(SyncServer server) {
        this.server = server;
        this.st = server.store;
    }

    // ---------------------------------------------------------------- entities

    List<Map<String, Object>> entities() { return st.list("entities.json"); }

    Map<String, Object> entity(String name) {
        for (Map<String, Object> e : entities()) if (name.equalsIgnoreCase(Json.getStr(e, "Name"))) return e;
        return null;
    }

    /** GET entities/groups - one group per Group value in entities.json (the app offers the full sync itself). */
    Res groups() {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> e : entities()) {
            Map<String, Object> ref = Json.map("Name", Json.getStr(e, "Name"));
            String g = Json.getStr(e, "Group");
            if (g != null) groups.computeIfAbsent(g, x -> new ArrayList<>()).add(ref);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) out.add(Json.map("Name", g.getKey(), "Entities", g.getValue()));
        return Res.ok(out);
    }

    /** GET entities - GalaxyEntity list. */
    Res entityList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : entities()) {
            BigDecimal size = Json.num(Json.get(e, "PageSize"));
            out.add(Json.map("Name", Json.getStr(e, "Name"),
                    "GlxEntityName", Json.getStr(e, "GlxEntityName") == null ? Json.getStr(e, "Name") : Json.getStr(e, "GlxEntityName"),
                    "PageSize", size == null ? 0 : size.intValue(),
                    "SyncAllProfiles", Boolean.TRUE.equals(Json.get(e, "SyncAllProfiles"))));
        }
        return Res.ok(out);
    }

    String systemCompany() {
        for (Map<String, Object> c : st.rows("Companies")) {
            BigDecimal sys = Json.num(Json.get(c, "IsSystem"));
            if (sys != null && sys.intValue() == 1) return Json.getStr(c, "CompanyId");
        }
        return null;
    }

    /** GET /services/sfa/sync/{entity}?skip=&take= - rows as a JSON array, paged when asked. */
    Res getEntity(Req req, Session s, String name) {
        List<Map<String, Object>> rows;
        if (name.equalsIgnoreCase("User")) rows = server.auth.userRows(s);
        else {
            String table = st.tableName(name);
            if (table == null || PRIVATE.contains(table.toLowerCase()))
                throw fail(404, "NotFound", "Entity '" + name + "' not found");
            rows = st.rows(table);
            Map<String, Object> cfg = entity(table);
            if (cfg != null && Boolean.TRUE.equals(Json.get(cfg, "SyncAllProfiles")) && s.profile() != null) {
                String sys = systemCompany();
                List<Map<String, Object>> f = new ArrayList<>();
                for (Map<String, Object> r : rows) {
                    String co = Json.getStr(r, "CompanyId");
                    if (co == null || co.equalsIgnoreCase(s.profile()) || co.equalsIgnoreCase(sys)) f.add(r);
                }
                rows = f;
            }
        }
        int skip = intParam(req.q("skip"), 0), take = intParam(req.q("take"), -1);
        int from = Math.min(Math.max(skip, 0), rows.size());
        int to = take < 0 ? rows.size() : Math.min(rows.size(), from + take);
        return Res.ok(new ArrayList<>(rows.subList(from, to)));
    }

    static int intParam(String v, int dflt) {
        if (v == null || v.isEmpty()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw fail(400, "ValidationException", "Not a number: " + v); }
    }

    // ---------------------------------------------------------------- jobs

    List<Map<String, Object>> jobs() { return st.list("jobs.json"); }

    Map<String, Object> job(int id) {
        for (Map<String, Object> j : jobs()) {
            BigDecimal n = Json.num(Json.get(j, "JobID"));
            if (n != null && n.intValue() == id) return j;
        }
        return null;
    }

    static Map<String, Object> ticket(Map<String, Object> j) {
        return Json.map("JobID", Json.num(Json.get(j, "JobID")).intValue(), "EntityName", Json.getStr(j, "EntityName"),
                "EntityID", Json.getStr(j, "EntityID"), "Status", Json.num(Json.get(j, "Status")).intValue(),
                "Data", Json.getStr(j, "Data"), "StatusName", Json.getStr(j, "StatusName"),
                "StatusDate", Json.getStr(j, "StatusDate"), "CreatedDate", Json.getStr(j, "CreatedDate"),
                "StatusText", Json.getStr(j, "StatusText"));
    }

    static String errorText(String code, String message) {
        return Json.write(Json.map("ErrorCode", code, "Message", message, "Errors", List.of(Json.map(
                "MessageFullCode", code, "MessageQualifier", "Error", "MessageDescription", message, "Kind", 1))));
    }

    /**
     * Runs one job now and records it. The work returns the job's Data (a String, or a value
     * written as JSON); a failure gives status 4 with an error the app's getError can read.
     */
    Map<String, Object> runJob(Session s, String entity, String entityId, String action, Callable<Object> work) {
        List<Map<String, Object>> jobs = jobs();
        int id = 1;
        for (Map<String, Object> j : jobs) id = Math.max(id, Json.num(Json.get(j, "JobID")).intValue() + 1);
        String now = SyncServer.now();
        Map<String, Object> job = Json.map("JobID", id, "EntityName", entity, "EntityID", entityId, "Action", action,
                "Status", 1, "StatusName", "Running", "StatusText", "", "Data", null, "CreatedDate", now, "StatusDate", now,
                "UserName", s == null ? null : s.user(), "DeviceID", s == null ? null : s.device());
        try {
            Object data = work.call();
            job.put("Data", data == null ? null : data instanceof String ? data : Json.write(data));
            job.put("Status", 2);
            job.put("StatusName", "Completed");
            job.put("StatusText", Json.write(Json.map("Messages", new ArrayList<>())));
        } catch (Fail f) {
            job.put("Status", 4);
            job.put("StatusName", "Failed");
            job.put("StatusText", errorText(f.code, f.getMessage()));
        } catch (Exception e) {
            job.put("Status", 4);
            job.put("StatusName", "Failed");
            job.put("StatusText", errorText("ServerError", String.valueOf(e.getMessage())));
        }
        job.put("StatusDate", SyncServer.now());
        jobs.add(job);
        while (jobs.size() > 5000) jobs.remove(0);
        st.save("jobs.json");
        server.log("job " + id + " " + action + " " + entity + "/" + entityId + " -> " + job.get("StatusName"));
        return job;
    }

    /** GET documents/getstatus?id= */
    Res status(Req req) {
        Map<String, Object> j = job(intParam(req.q("id"), -1));
        if (j == null) throw fail(404, "NotFound", "Job " + req.q("id") + " not found");
        return Res.ok(List.of(ticket(j)));
    }

    /** POST .../Customers with {"JobStatus":{"Ids":[..]}} - JobStatusResult list. */
    Res jobStatuses(Map<String, Object> body) {
        List<Object> ids = Json.list(Json.get(Json.obj(Json.get(body, "JobStatus")), "Ids"));
        if (ids == null) throw fail(400, "ValidationException", "'JobStatus.Ids' is required");
        List<Object> out = new ArrayList<>();
        for (Object o : ids) {
            BigDecimal n = Json.num(o);
            Map<String, Object> j = n == null ? null : job(n.intValue());
            if (j == null) continue;
            Map<String, Object> t = ticket(j);
            t.remove("Data");
            for (String k : new String[]{"StatusText", "StatusDate", "CreatedDate", "StatusName", "EntityName"})
                if (t.get(k) == null) t.put(k, "");
            out.add(t);
        }
        return Res.ok(out);
    }

    /** The jobs in a request body: {"Jobs":[...]}, a list, or one job object. */
    static List<Map<String, Object>> jobsOf(Object body) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> m = Json.obj(body);
        List<Object> l = m != null && Json.get(m, "Jobs") != null ? Json.list(Json.get(m, "Jobs")) : Json.list(body);
        if (l != null) {
            for (Object o : l) if (Json.obj(o) != null) out.add(Json.obj(o));
        } else if (m != null) out.add(m);
        if (out.isEmpty()) throw fail(400, "ValidationException", "No jobs in request");
        return out;
    }

    /** POST /services/sfa/sync/{entity}[?online=true] - runs each job and answers a ticket per job. */
    Res postEntity(Req req, Session s, String urlEntity) {
        Object body = req.json();
        Map<String, Object> m = Json.obj(body);
        if (m != null && Json.get(m, "JobStatus") != null) return jobStatuses(m);
        List<Object> tickets = new ArrayList<>();
        for (Map<String, Object> job : jobsOf(body)) {
            String entity = Json.getStr(job, "EntityName");
            if (entity == null || entity.isEmpty()) entity = urlEntity;
            String action = Json.getStr(job, "Action");
            String entityId = Json.getStr(job, "EntityID");
            final String ent = entity;
            tickets.add(ticket(runJob(s, entity, entityId, action == null ? "Insert" : action,
                    () -> process(s, ent, entityId, action, job))));
        }
        return Res.ok(tickets);
    }

    private Object process(Session s, String entity, String entityId, String action, Map<String, Object> job) {
        if (entityId == null || entityId.isEmpty()) throw fail(400, "ValidationException", "'EntityID' is required");
        Object src = Json.get(job, "SourceData");
        String act = action == null ? "" : action;
        if (act.equalsIgnoreCase("InsertFile")) return insertFile(s, entity, entityId, Json.obj(src));
        if (entity.equalsIgnoreCase("DocumentTransform")) return server.docs.transform(s, entityId, Json.obj(src));
        if (act.equalsIgnoreCase("Delete")) {
            String table = st.tableName(entity);
            if (table == null || PRIVATE.contains(table.toLowerCase())) throw fail(404, "NotFound", "Entity '" + entity + "' not found");
            List<Map<String, Object>> rows = st.rowsForWrite(table);
            String key = keyOf(table, null);
            boolean removed = rows.removeIf(r -> key != null && entityId.equalsIgnoreCase(Json.getStr(r, key)));
            if (!removed) throw fail(404, "NotFound", entity + " " + entityId + " not found");
            st.saveTable(table, rows);
            return Json.map("EntityID", entityId, "Deleted", 1);
        }
        if (src == null) throw fail(400, "ValidationException", "'SourceData' is required");
        Object stored = Json.copy(src);
        Map<String, Object> single = Json.obj(stored);
        if (single != null) {
            // A row sent without its key column (e.g. WorkShiftLog) is keyed by the job's EntityID.
            String key = keyOf(entity, single);
            if (key != null && Json.get(single, key) == null && single.values().stream().anyMatch(v -> !(v instanceof Map || v instanceof List)))
                single.put(key, entityId);
        }
        upsert(entity, stored);
        normalize(stored);
        return stored;
    }

    /** Uploaded rows are stored as synced: a RecordStatus the app sends becomes 0. */
    static void normalize(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = Json.obj(o);
            for (String k : new ArrayList<>(m.keySet())) {
                if (k.equalsIgnoreCase("RecordStatus")) m.put(k, 0L);
                else normalize(m.get(k));
            }
        } else if (o instanceof List) for (Object x : Json.list(o)) normalize(x);
    }

    /** The key column of a table, from entities.json, the upload schema or the table's own name. */
    String keyOf(String table, Map<String, Object> row) {
        Map<String, Object> cfg = entity(table);
        if (cfg != null && Json.getStr(cfg, "Key") != null) return Json.getStr(cfg, "Key");
        if (KEYS.containsKey(table)) return KEYS.get(table);
        List<String> c = new ArrayList<>();
        c.add(table + "Id");
        if (table.endsWith("ies")) c.add(table.substring(0, table.length() - 3) + "yId");
        if (table.endsWith("es")) c.add(table.substring(0, table.length() - 2) + "Id");
        if (table.endsWith("s")) c.add(table.substring(0, table.length() - 1) + "Id");
        c.add("Id");
        if (row == null) {
            List<Map<String, Object>> rows = st.rows(table);
            row = rows.isEmpty() ? null : rows.get(0);
        }
        if (row != null) for (String k : c) for (String col : row.keySet()) if (col.equalsIgnoreCase(k)) return col;
        return null;
    }

    /**
     * Stores uploaded rows; nested arrays and objects go to their own tables. All rows are checked
     * before any is written, so a refused job changes nothing.
     */
    void upsert(String table, Object source) {
        List<Object[]> rows = new ArrayList<>();
        collect(table, source, rows);
        for (Object[] r : rows) {
            String t = (String) r[0];
            if (!t.matches("[A-Za-z0-9_]+")) throw fail(400, "ValidationException", "Bad entity name " + t);
            if (PRIVATE.contains(t.toLowerCase()) || RESERVED.contains(t.toLowerCase()))
                throw fail(403, "Forbidden", "Entity '" + t + "' cannot be written");
        }
        for (Object[] r : rows) store((String) r[0], Json.obj(r[1]));
    }

    private void collect(String table, Object source, List<Object[]> out) {
        if (source instanceof List) {
            for (Object o : Json.list(source)) collect(table, o, out);
            return;
        }
        Map<String, Object> m = Json.obj(source);
        if (m == null) throw fail(400, "ValidationException", "SourceData of " + table + " must be an object or a list");
        Map<String, Object> row = new LinkedHashMap<>();
        List<Object[]> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            boolean nested = v instanceof Map || (v instanceof List && !Json.list(v).isEmpty() && Json.list(v).get(0) instanceof Map);
            if (nested) {
                String child = ALIASES.get(e.getKey());
                if (child == null) child = e.getKey().equalsIgnoreCase("Lines") ? table + "Lines" : e.getKey();
                children.add(new Object[]{child, v});
            } else if (!(v instanceof List)) row.put(e.getKey(), v);
        }
        normalize(row);
        if (!row.isEmpty()) out.add(new Object[]{table, row});
        for (Object[] c : children) collect((String) c[0], c[1], out);
    }

    private void store(String table, Map<String, Object> row) {
        List<Map<String, Object>> rows = st.rowsForWrite(table);
        String key = keyOf(table, row);
        String id = key == null ? null : Json.getStr(row, key);
        Map<String, Object> existing = null;
        for (Map<String, Object> r : rows) {
            if (id != null ? id.equalsIgnoreCase(Json.getStr(r, key)) : r.equals(row)) existing = r;
        }
        if (existing != null) existing.putAll(row);
        else rows.add(row);
        st.saveTable(table, rows);
    }

    // ---------------------------------------------------------------- configs

    /** GET configs - one GalaxyConfig per company of the user. No licence module is ever granted. */
    Res configs(Session s) {
        Map<String, Object> user = server.auth.user(s.user());
        List<Object> out = new ArrayList<>();
        for (String company : server.auth.profiles(user)) {
            Map<String, Object> base = st.find("ServerConfigs", "CompanyId", company);
            Map<String, Object> c = base == null ? new LinkedHashMap<>() : Json.obj(Json.copy(base));
            // The stand-in holds no licence: whatever the file says, no module is served.
            c.keySet().removeIf(k -> k.equalsIgnoreCase("Modules") || k.equalsIgnoreCase("module"));
            c.put("CompanyId", company);
            List<Object> wh = new ArrayList<>();
            List<Object> uw = Json.list(Json.get(user, "Warehouses"));
            if (uw != null) for (int i = 0; i < uw.size(); i++)
                wh.add(Json.map("WarehouseId", Json.str(uw.get(i)), "IsMain", i == 0 ? 1 : 0, "AllowSales", 1));
            c.put("UserSettings", List.of(Json.map("UserId", Json.getStr(user, "UserId"), "SetContactAccountManager", "0",
                    "AlternativeUserEmail", null, "FundAccounts", new ArrayList<>(), "ItemCategoryIds", null,
                    "AllowItemDiscountsModification", 0, "xVanAddItems", 0, "xVanUserWarehouses", wh,
                    "ExtraDiscountsEnabled", 0, "AllowUserPriceChanges", 0, "AllowUserChangePaymentTerm", 0)));
            c.putIfAbsent("ActivityTypesDeviceMappings", new ArrayList<>());
            c.putIfAbsent("UnassignedResource", "");
            out.add(c);
        }
        return Res.ok(out);
    }

    // ---------------------------------------------------------------- items

    Map<String, Object> item(String id) {
        Map<String, Object> it = st.find("Items", "ItemId", id);
        if (it == null) it = st.find("Items", "CompanyItemId", id);
        if (it == null) it = st.find("Items", "Code", id);
        return it;
    }

    /** GET itembalances?id= - ItemBalanceEntity list for the item in every warehouse. */
    Res itemBalances(Req req) {
        String id = req.q("id");
        if (id == null || id.isEmpty()) throw fail(400, "ValidationException", "'id' is required");
        Map<String, Object> it = item(id);
        if (it == null) throw fail(404, "NotFound", "Item " + id + " not found");
        String itemId = Json.getStr(it, "ItemId"), companyItemId = Json.getStr(it, "CompanyItemId");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : st.rows("ItemBalances")) {
            String bi = Json.getStr(b, "ItemId"), bc = Json.getStr(b, "ItemCompanyId");
            if (!(itemId != null && itemId.equalsIgnoreCase(bi)) && !(companyItemId != null && companyItemId.equalsIgnoreCase(bc))) continue;
            Map<String, Object> wh = st.find("Warehouses", "WarehouseId", Json.getStr(b, "WarehouseId"));
            String co = Json.getStr(b, "CompanyId") != null ? Json.getStr(b, "CompanyId") : Json.getStr(wh, "CompanyId");
            String site = Json.getStr(b, "CompanySiteId") != null ? Json.getStr(b, "CompanySiteId") : Json.getStr(wh, "CompanySiteId");
            BigDecimal bal = Json.num(Json.get(b, "Balance"));
            out.add(Json.map("CompanyId", co == null ? "" : co, "CompanySiteId", site == null ? "" : site,
                    "WarehouseId", Json.getStr(b, "WarehouseId"), "ItemCompanyId", bc == null ? companyItemId : bc,
                    "Balance", bal == null ? BigDecimal.ZERO : bal, "CheckBalance", Json.num(Json.get(b, "CheckBalance"))));
        }
        return Res.ok(out);
    }

    /** POST itemoffers - ComPolicyParams in, {"ItemOffers":[...]} out. */
    Res itemOffers(Req req) {
        Map<String, Object> p = req.jsonObject();
        for (String k : new String[]{"CompCode", "ItemCode", "CustCode", "EntryType", "Date", "WrhsCode"})
            if (Json.get(p, k) == null) throw fail(400, "ValidationException", "'" + k + "' is required");
        String itemCode = Json.getStr(p, "ItemCode"), cust = Json.getStr(p, "CustCode");
        Map<String, Object> it = item(itemCode);
        Set<String> codes = new HashSet<>();
        codes.add(itemCode.toLowerCase());
        if (it != null) for (String k : new String[]{"Code", "ItemId", "CompanyItemId"})
            if (Json.getStr(it, k) != null) codes.add(Json.getStr(it, k).toLowerCase());
        List<Object> offers = new ArrayList<>();
        for (Map<String, Object> o : st.rows("ItemOffers")) {
            String oc = Json.getStr(o, "ItemCode"), oCust = Json.getStr(o, "CustCode");
            if (oc == null || !codes.contains(oc.toLowerCase())) continue;
            if (oCust != null && !oCust.isEmpty() && !oCust.equalsIgnoreCase(cust)) continue;
            BigDecimal pr = Json.num(Json.get(o, "Priority")), ro = Json.num(Json.get(o, "RuleOrder"));
            offers.add(Json.map("ItemCode", oc, "ItcpID", Json.getStr(o, "ItcpID"), "DscnID", Json.getStr(o, "DscnID"),
                    "DrulID", Json.getStr(o, "DrulID"), "Scenario", Json.getStr(o, "Scenario"),
                    "RuleDescription", Json.getStr(o, "RuleDescription"), "Priority", pr == null ? 0 : pr.intValue(),
                    "RuleOrder", ro == null ? 0 : ro.intValue(), "OfferInfo", String.valueOf(Json.get(o, "OfferInfo"))));
        }
        return Res.ok(Json.map("ItemOffers", offers));
    }

    // ---------------------------------------------------------------- customers

    /** GET customers/tinInformation?tin= - TinInfoResponse from the registry table, else from Customers. */
    Res tin(Req req) {
        String tin = req.q("tin");
        if (tin == null || tin.trim().isEmpty()) throw fail(400, "ValidationException", "'tin' is required");
        tin = tin.trim();
        Map<String, Object> r = st.find("TinRegistry", "TIN", tin);
        if (r == null) {
            Map<String, Object> c = st.find("Customers", "TIN", tin);
            if (c != null) r = Json.map("TIN", tin, "Name", Json.getStr(c, "Name"), "DistinctiveTitle", Json.getStr(c, "Name"),
                    "Active", true, "Phone", Json.getStr(c, "Phone"));
        }
        if (r == null) throw fail(404, "NotFound", "[TIN " + tin + " was not found in the registry]");
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"Active", "DistinctiveTitle", "Fax", "Name", "Phone", "PostalCode", "Profession",
                "ProfessionId", "Region", "Street", "StreetNumber", "TaxOfficeCode", "TaxOfficeId", "TIN", "EndDate"}) {
            Object v = Json.get(r, k);
            out.put(k, k.equals("Active") ? (v == null ? null : (Object) (Boolean.TRUE.equals(v) || "1".equals(Json.str(v)))) : Json.str(v));
        }
        return Res.ok(out);
    }

    /** GET customers/tradeentryrcnclopen?customerId=&FinDocTypeID=&customerSiteId= - open items. */
    Res openItems(Req req) {
        String cust = req.q("customerId");
        if (cust == null || cust.isEmpty()) throw fail(400, "ValidationException", "'customerId' is required");
        String site = req.q("customerSiteId");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : st.rows("TradeEntryRcnclOpen")) {
            if (!cust.equalsIgnoreCase(Json.getStr(r, "CustomerId"))) continue;
            if (site != null && !site.isEmpty() && !site.equalsIgnoreCase(Json.getStr(r, "CustomerSiteId"))) continue;
            BigDecimal res = Json.num(Json.get(r, "LResidual"));
            if (res != null && res.signum() == 0) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            for (String k : new String[]{"TradeEntryRecLineId", "TradeEntryId", "TradeCode", "Justification", "EBMARK",
                    "CreationDate", "DueDate", "IssDate", "LAmount", "LResidual", "CustomerId", "CustomerSiteId",
                    "FinDimStructLineID", "FinDimNodeCode", "FinDimNodeDescr"}) {
                Object v = Json.get(r, k);
                if (k.equals("LAmount") || k.equals("LResidual")) o.put(k, v == null ? BigDecimal.ZERO : Json.num(v));
                else if (v == null && !k.startsWith("FinDim") && !k.equals("EBMARK")) o.put(k, "");
                else o.put(k, Json.str(v));
            }
            out.add(o);
        }
        return Res.ok(out);
    }

    // ---------------------------------------------------------------- related documents

    List<Map<String, Object>> files() { return st.list("files.json"); }

    private Object insertFile(Session s, String entity, String entityId, Map<String, Object> src) {
        if (src == null) throw fail(400, "ValidationException", "'SourceData' is required");
        String data = Json.getStr(src, "FileData"), name = Json.getStr(src, "FileName");
        if (data == null || name == null || name.isEmpty()) throw fail(400, "ValidationException", "'FileData' and 'FileName' are required");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw fail(400, "ValidationException", "'FileData' is not base64");
        }
        return Json.map("ID", addFile(entity, entityId, name, Json.getStr(src, "FileDescription"), Json.getStr(src, "TagId"),
                s == null ? "" : s.user(), bytes));
    }

    String addFile(String entity, String entityId, String name, String description, String tag, String user, byte[] bytes) {
        String id = UUID.randomUUID().toString();
        File f = new File(st.dir, "files/" + id);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files().add(Json.map("ID", id, "EntityName", entity, "EntityID", entityId,
                "Description", description == null ? name : description, "Filename", new File(name).getName(),
                "User", user == null ? "" : user, "Date", SyncServer.now(), "Size", (long) bytes.length, "TagId", tag == null ? "" : tag));
        st.save("files.json");
        return id;
    }

    /** GET entitydocuments/{id} - RelatedDocument list of the record with that id. */
    Res relatedList(String entityId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : files()) {
            if (!entityId.equalsIgnoreCase(Json.getStr(f, "EntityID"))) continue;
            out.add(Json.map("ID", Json.getStr(f, "ID"), "Description", Json.getStr(f, "Description"),
                    "Filename", Json.getStr(f, "Filename"), "User", Json.getStr(f, "User"),
                    "Uri", "services/sfa/sync/entitydocument/" + Json.getStr(f, "ID"), "Date", Json.getStr(f, "Date"),
                    "Size", Json.num(Json.get(f, "Size")).longValue()));
        }
        return Res.ok(out);
    }

    /** GET entitydocument/{id} - the file itself. */
    Res relatedFile(String id) {
        for (Map<String, Object> f : files()) {
            if (!id.equalsIgnoreCase(Json.getStr(f, "ID"))) continue;
            File file = new File(st.dir, "files/" + Json.getStr(f, "ID"));
            if (!file.isFile()) break;
            String name = Json.getStr(f, "Filename");
            return Res.file(SyncServer.mime(name), file)
                    .header("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"")
                    .header("X-Original-Content-Length", String.valueOf(file.length()));
        }
        throw fail(404, "NotFound", "Document " + id + " not found");
    }

    // ---------------------------------------------------------------- images

    /** GET itemsimages / itemcategoryimages - a zip of the image folder; X-Original-Content-Length is its size. */
    Res images(String name) {
        File dir = new File(st.dir, "images/" + name.toLowerCase());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            File[] fs = dir.listFiles();
            if (fs != null) {
                Arrays.sort(fs);
                for (File f : fs) {
                    if (!f.isFile()) continue;
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    zos.write(Files.readAllBytes(f.toPath()));
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] zip = bos.toByteArray();
        return Res.bytes(200, "application/zip", zip)
                .header("X-Original-Content-Length", String.valueOf(zip.length))
                .header("Content-Disposition", "attachment; filename=\"" + name.toLowerCase() + ".zip\"");
    }
}
