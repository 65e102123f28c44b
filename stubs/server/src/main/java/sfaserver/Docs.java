// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import sfaserver.Auth.Session;
import sfaserver.Http.Req;
import sfaserver.Http.Res;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static sfaserver.Http.fail;

/**
 * Document actions: commercial policy computation, transfer registration and delivery,
 * cancellation, ex-van returns, document transformation, PDFs of documents and activities, and
 * the card payment (EFT) actions. Everything reads and writes the entity tables; the EFT state
 * lives in the server-only tables EftTokens and EftTransactions.
 */
final class Docs {
    private static final SecureRandom RND = new SecureRandom();
    private final SyncServer server;
    private final Store st;

    Docs(SyncServer server) {
        this.server = server;
        this.st = server.store;
    }

    private static BigDecimal n(Object o) {
        BigDecimal b = Json.num(o);
        return b == null ? BigDecimal.ZERO : b;
    }

    private static BigDecimal money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }

    /** VAT percentage for an item VAT type at a site VAT status (VatAssignments + VatCategories). */
    BigDecimal vatPercent(String itemVatTypeId, String siteVatStatusId) {
        if (itemVatTypeId == null || siteVatStatusId == null) return BigDecimal.ZERO;
        for (Map<String, Object> a : st.rows("VatAssignments")) {
            if (itemVatTypeId.equalsIgnoreCase(Json.getStr(a, "ItemVatTypeId"))
                    && siteVatStatusId.equalsIgnoreCase(Json.getStr(a, "SiteVatStatusId"))) {
                Map<String, Object> c = st.find("VatCategories", "VatCategoryId", Json.getStr(a, "VatCategoryId"));
                if (c != null) return n(Json.get(c, "Percentage"));
            }
        }
        return BigDecimal.ZERO;
    }

    /** Prices and totals of a document from the server's items and VAT tables. */
    Map<String, Object> compute(Map<String, Object> doc) {
        Map<String, Object> out = Json.obj(Json.copy(doc));
        List<Object> lines = Json.list(Json.get(out, "DocumentLines"));
        if (lines == null) throw fail(400, "ValidationException", "'DocumentLines' is required");
        Map<String, Object> site = st.find("CustomerSites", "CustomerSiteId", Json.getStr(out, "CustomerSiteId"));
        String vatStatus = Json.getStr(site, "VATStatusId");
        if (vatStatus == null) {
            Map<String, Object> cs = st.find("CompanySites", "CompanySiteId", Json.getStr(out, "CompanySiteId"));
            vatStatus = Json.getStr(cs, "SiteVATStatusId");
        }
        BigDecimal net = BigDecimal.ZERO, vat = BigDecimal.ZERO;
        for (Object o : lines) {
            Map<String, Object> l = Json.obj(o);
            if (l == null) continue;
            String itemId = Json.getStr(l, "ItemId") != null ? Json.getStr(l, "ItemId") : Json.getStr(l, "CompanyItemId");
            Map<String, Object> item = itemId == null ? null : server.sync.item(itemId);
            if (itemId != null && item == null) throw fail(404, "NotFound", "Item " + itemId + " not found");
            BigDecimal qty = Json.get(l, "QuantityUnit1") != null ? n(Json.get(l, "QuantityUnit1")) : n(Json.get(l, "Quantity"));
            BigDecimal price = n(Json.get(l, "Price"));
            if (price.signum() == 0 && item != null) price = n(Json.get(item, "WholeSalePrice"));
            BigDecimal discount = n(Json.get(l, "DiscountPerc"));
            BigDecimal lineNet = money(qty.multiply(price).multiply(BigDecimal.valueOf(100).subtract(discount)).divide(BigDecimal.valueOf(100)));
            String vatType = Json.getStr(l, "VatTypeId") != null ? Json.getStr(l, "VatTypeId") : Json.getStr(item, "VatTypeId");
            BigDecimal pct = vatPercent(vatType, vatStatus);
            BigDecimal lineVat = money(lineNet.multiply(pct).divide(BigDecimal.valueOf(100)));
            l.put("Price", price);
            if (vatType != null) l.put("VatTypeId", vatType);
            l.put("VatPercent", pct);
            l.put("NetValue", lineNet);
            l.put("VatValue", lineVat);
            l.put("TotalValue", lineNet.add(lineVat));
            net = net.add(lineNet);
            vat = vat.add(lineVat);
        }
        out.put("NetValue", net);
        out.put("VatValue", vat);
        out.put("TotalValue", net.add(vat));
        return out;
    }

    /** POST documents/actions/computeentry - {"Args":[],"EntityID":..,"SourceData":[document]}; the job's Data is the priced document. */
    Res computeEntry(Req req, Session s) {
        Map<String, Object> body = req.jsonObject();
        String id = Json.getStr(body, "EntityID");
        Object src = Json.get(body, "SourceData");
        List<Object> l = Json.list(src);
        Map<String, Object> doc = l != null && !l.isEmpty() ? Json.obj(l.get(0)) : Json.obj(src);
        Map<String, Object> job = server.sync.runJob(s, "Documents", id, "ComputeEntry", () -> {
            if (doc == null) throw fail(400, "ValidationException", "'SourceData' is required");
            return compute(doc);
        });
        return Res.ok(List.of(Sync.ticket(job)));
    }

    // ---------------------------------------------------------------- transfers and deliveries

    private static final String[][] DOC_TABLES = {{"Documents", "DocumentId"}, {"FinDocuments", "FinDocumentId"}, {"Activities", "ActivityId"}};

    private String[] locate(String id) {
        for (String[] t : DOC_TABLES) if (st.find(t[0], t[1], id) != null) return t;
        return null;
    }

    /** POST documents/RegisterTransfer | ConfirmDelivery | RegisterTransferANDConfirmDelivery ?DocumentID= */
    Res transfer(Req req, Session s, boolean register, boolean confirm) {
        String id = req.q("DocumentID");
        String action = register && confirm ? "RegisterTransferANDConfirmDelivery" : register ? "RegisterTransfer" : "ConfirmDelivery";
        Map<String, Object> result = Json.map("TransferId", UUID.randomUUID().toString(), "DocumentID", id, "Action", action);
        if (id == null || id.isEmpty()) {
            if (confirm) throw fail(400, "ValidationException", "'DocumentID' is required");
            // The ex-van day: register the transfer of the user's van stock.
            result.put("Warehouses", Json.get(server.auth.user(s.user()), "Warehouses"));
        } else {
            String[] t = locate(id);
            if (t == null) throw fail(404, "NotFound", "Document " + id + " not found");
            List<Map<String, Object>> rows = st.rowsForWrite(t[0]);
            Map<String, Object> row = st.find(t[0], t[1], id);
            if (confirm && !register && n(Json.get(row, "TransferRegistered")).intValue() != 1)
                throw fail(409, "InvalidState", "The transfer of " + id + " has not been registered");
            if (register) row.put("TransferRegistered", 1L);
            if (confirm) row.put("DeliveryConfirmed", 1L);
            row.put("TransferDate", SyncServer.now());
            st.saveTable(t[0], rows);
            result.put("Entity", t[0]);
        }
        result.put("UserName", s.user());
        result.put("DeviceID", s.device());
        result.put("Date", SyncServer.now());
        List<Map<String, Object>> log = st.rowsForWrite("Transfers");
        log.add(result);
        st.saveTable("Transfers", log);
        return Res.ok(result);
    }

    /** POST documents/actions/CancelEntry?offline=true - cancels stored documents, one ticket per job. */
    Res cancelEntry(Req req, Session s) {
        List<Object> tickets = new ArrayList<>();
        for (Map<String, Object> job : Sync.jobsOf(req.json())) {
            String id = Json.getStr(job, "EntityID");
            String entity = Json.getStr(job, "EntityName") == null ? "Documents" : Json.getStr(job, "EntityName");
            tickets.add(Sync.ticket(server.sync.runJob(s, entity, id, "CancelEntry", () -> {
                if (id == null || id.isEmpty()) throw fail(400, "ValidationException", "'EntityID' is required");
                String[] t = null;
                for (String[] c : DOC_TABLES) if (!c[0].equals("Activities") && st.find(c[0], c[1], id) != null) t = c;
                if (t == null) throw fail(404, "NotFound", "Entry " + id + " not found");
                List<Map<String, Object>> rows = st.rowsForWrite(t[0]);
                Map<String, Object> row = st.find(t[0], t[1], id);
                if (n(Json.get(row, "Cancelled")).intValue() == 1) throw fail(409, "InvalidState", "Entry " + id + " is already cancelled");
                row.put("Cancelled", 1L);
                row.put("CancelledDate", SyncServer.now());
                st.saveTable(t[0], rows);
                List<Map<String, Object>> log = st.rowsForWrite("CancelledEntries");
                log.add(Json.map("EntityName", t[0], "EntityID", id, "UserName", s.user(), "Date", SyncServer.now(),
                        "SourceData", Json.get(job, "SourceData")));
                st.saveTable("CancelledEntries", log);
                return Json.map("EntityID", id, "Cancelled", 1);
            })));
        }
        return Res.ok(tickets);
    }

    /** POST documents/actions/TransferReturnFromXVan?offline=true - records the van's return; the job's Data is the report. */
    Res returnFromXVan(Req req, Session s) {
        Object body = req.json();
        if (body == null) throw fail(400, "ValidationException", "A body is required");
        Map<String, Object> m = Json.obj(body);
        String id = m != null && Json.getStr(m, "EntityID") != null ? Json.getStr(m, "EntityID") : UUID.randomUUID().toString();
        Map<String, Object> job = server.sync.runJob(s, "TransferReturnFromXVan", id, "TransferReturnFromXVan", () -> {
            Object src = m != null && Json.get(m, "SourceData") != null ? Json.get(m, "SourceData") : body;
            List<Object> lines = Json.list(src) != null ? Json.list(src) : new ArrayList<>(List.of(src));
            Map<String, Object> report = Json.map("ReturnId", id, "UserName", s.user(), "DeviceID", s.device(),
                    "Date", SyncServer.now(), "Status", "Received", "Lines", lines);
            List<Map<String, Object>> log = st.rowsForWrite("XVanReturns");
            log.add(report);
            st.saveTable("XVanReturns", log);
            return report;
        });
        return Res.ok(List.of(Sync.ticket(job)));
    }

    /** DocumentTransform job: copies a stored document into a new one of another type. Data is the new document. */
    Object transform(Session s, String destId, Map<String, Object> src) {
        if (src == null) throw fail(400, "ValidationException", "'SourceData' is required");
        List<Object> ids = Json.list(Json.get(src, "SrcCentIDs"));
        String srcId = ids == null || ids.isEmpty() ? null : Json.str(ids.get(0));
        Map<String, Object> source = srcId == null ? null : st.find("Documents", "DocumentId", srcId);
        if (source == null) throw fail(404, "NotFound", "Source document " + srcId + " not found");
        Map<String, Object> doc = Json.obj(Json.copy(source));
        doc.put("DocumentId", destId);
        String[][] overrides = {{"DestCoetID", "DocumentTypeId"}, {"CompanyID", "CompanyId"}, {"CompanySiteID", "CompanySiteId"}, {"WarehouseID", "WarehouseId"}};
        for (String[] o : overrides) if (Json.getStr(src, o[0]) != null) doc.put(o[1], Json.getStr(src, o[0]));
        doc.put("DocumentDate", SyncServer.now());
        doc.put("RecordStatus", 0L);
        doc.remove("TradeCode");
        doc.remove("Cancelled");
        doc.remove("TransferRegistered");
        doc.remove("DeliveryConfirmed");
        Map<String, String> newQty = new LinkedHashMap<>();
        List<Object> info = Json.list(Json.get(src, "SrcCenlInfo"));
        if (info != null) for (Object o : info) newQty.put(Json.getStr(Json.obj(o), "CenlID").toLowerCase(), Json.getStr(Json.obj(o), "NewCenlQty"));
        List<Object> lines = new ArrayList<>();
        for (Map<String, Object> l : st.rows("DocumentLines")) {
            if (!srcId.equalsIgnoreCase(Json.getStr(l, "DocumentId"))) continue;
            Map<String, Object> nl = Json.obj(Json.copy(l));
            String q = newQty.get(String.valueOf(Json.getStr(l, "DocumentLineId")).toLowerCase());
            if (q != null) {
                if (n(q).signum() == 0) continue;
                nl.put("QuantityUnit1", n(q));
            }
            nl.put("DocumentLineId", UUID.randomUUID().toString());
            nl.put("DocumentId", destId);
            nl.put("RecordStatus", 0L);
            lines.add(nl);
        }
        doc.put("DocumentLines", lines);
        Map<String, Object> priced = compute(doc);
        List<Object> rel = List.of(Json.map("EntriesRelationId", UUID.randomUUID().toString(), "FromDocumentId", srcId,
                "ToDocumentId", destId, "RelationType", 1L));
        priced.put("EntriesRelations", rel);
        server.sync.upsert("Documents", priced);
        return priced;
    }

    // ---------------------------------------------------------------- PDFs

    /** GET documents/getPdf?EntryID=&Origin=&isDraft= - the stored document as a PDF. */
    Res documentPdf(Req req) {
        String id = req.q("EntryID");
        if (id == null || id.isEmpty()) throw fail(400, "ValidationException", "'EntryID' is required");
        String[] t = null;
        for (String[] c : DOC_TABLES) if (!c[0].equals("Activities") && st.find(c[0], c[1], id) != null) t = c;
        if (t == null) throw fail(404, "NotFound", "Entry " + id + " not found");
        Map<String, Object> doc = st.find(t[0], t[1], id);
        boolean draft = "true".equalsIgnoreCase(req.q("isDraft"));
        List<String> text = new ArrayList<>();
        String code = Json.getStr(doc, "TradeCode") != null ? Json.getStr(doc, "TradeCode") : id;
        text.add((t[0].equals("Documents") ? "Document " : "Financial document ") + code + (draft ? "  (DRAFT)" : ""));
        if (n(Json.get(doc, "Cancelled")).intValue() == 1) text.add("*** CANCELLED ***");
        Map<String, Object> cust = st.find("Customers", "CustomerId", Json.getStr(doc, "CustomerId"));
        if (cust != null) text.add("Customer: " + Json.getStr(cust, "Code") + " " + Json.getStr(cust, "Name") + "  TIN " + Json.getStr(cust, "TIN"));
        text.add("");
        fields(doc, text);
        text.add("");
        String lineTable = t[0].equals("Documents") ? "DocumentLines" : "FinDocumentLines";
        text.add(String.format("%-28s %10s %10s %10s %10s", "Item", "Qty", "Price", "Net", "Total"));
        for (Map<String, Object> l : st.rows(lineTable)) {
            if (!id.equalsIgnoreCase(Json.getStr(l, t[1]))) continue;
            Map<String, Object> item = Json.getStr(l, "ItemId") == null ? null : server.sync.item(Json.getStr(l, "ItemId"));
            String name = item == null ? String.valueOf(Json.get(l, "Description")) : Json.getStr(item, "Code") + " " + Json.getStr(item, "Description");
            text.add(String.format("%-28.28s %10s %10s %10s %10s", name, fmt(Json.get(l, "QuantityUnit1")), fmt(Json.get(l, "Price")),
                    fmt(Json.get(l, "NetValue")), fmt(Json.get(l, "TotalValue"))));
        }
        text.add("");
        // the server's own documents carry NetValue/VatValue, the app's their after-discount net and VAT
        boolean own = Json.get(doc, "NetValue") != null;
        text.add("Net " + fmt(Json.get(doc, own ? "NetValue" : "TotAftDiscNetValue")) + "   VAT " + fmt(Json.get(doc, own ? "VatValue" : "TotAftDiscVATValue"))
                + "   Total " + fmt(Json.get(doc, "TotalValue")));
        return pdf(Pdf.text(text), id);
    }

    /** GET activities/getPdf?ActivityId= */
    Res activityPdf(Req req) {
        String id = req.q("ActivityId");
        if (id == null || id.isEmpty()) throw fail(400, "ValidationException", "'ActivityId' is required");
        Map<String, Object> a = st.find("Activities", "ActivityId", id);
        if (a == null) throw fail(404, "NotFound", "Activity " + id + " not found");
        List<String> text = new ArrayList<>();
        text.add("Activity: " + Json.getStr(a, "Description"));
        text.add("");
        fields(a, text);
        return pdf(Pdf.text(text), id);
    }

    private static void fields(Map<String, Object> row, List<String> text) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof Map || e.getValue() instanceof List) continue;
            text.add(String.format("%-26s %s", e.getKey() + ":", e.getValue() == null ? "" : Json.str(e.getValue())));
        }
    }

    static String fmt(Object o) {
        BigDecimal b = Json.num(o);
        return b == null ? "" : b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Res pdf(byte[] bytes, String id) {
        return Res.bytes(200, "application/pdf", bytes).header("Content-Disposition", "inline; filename=\"" + id + ".pdf\"");
    }

    // ---------------------------------------------------------------- card payments

    /** POST documents/getetoken - a signed payment token (POSTokenResult). */
    Res eToken(Req req, Session s) {
        Map<String, Object> b = req.jsonObject();
        String trade = Json.getStr(b, "TradeEntryId");
        BigDecimal amount = Json.num(Json.get(b, "PaymentAmount") != null ? Json.get(b, "PaymentAmount") : Json.get(b, "TotalValue"));
        if (trade == null || trade.isEmpty()) throw fail(400, "ValidationException", "'TradeEntryId' is required");
        if (amount == null || amount.signum() <= 0) throw fail(400, "ValidationException", "'PaymentAmount' must be positive");
        String ts = SyncServer.now();
        String sig = Base64.getEncoder().encodeToString(server.auth.hmac(trade + "|" + amount.toPlainString() + "|" + ts));
        Map<String, Object> token = Json.map("timestamp", ts, "signature", sig, "amount", amount, "tradeentryid", trade,
                "uid", UUID.randomUUID().toString(), "efpid", UUID.randomUUID().toString(), "workpostid", UUID.randomUUID().toString());
        List<Map<String, Object>> tokens = st.rowsForWrite("EftTokens");
        Map<String, Object> rec = Json.obj(Json.copy(token));
        rec.put("Status", "Issued");
        rec.put("UserName", s.user());
        rec.put("Request", b);
        tokens.add(rec);
        st.saveTable("EftTokens", tokens);
        return Res.ok(token);
    }

    /** POST eftTransaction/actions/EftPayment | CancelPayment | Void - one ticket per job; Data is what POSViewModel reads. */
    Res eft(Req req, Session s, String action) {
        List<Object> tickets = new ArrayList<>();
        for (Map<String, Object> job : Sync.jobsOf(req.json())) {
            String id = Json.getStr(job, "EntityID");
            Object srcO = Json.get(job, "SourceData");
            Map<String, Object> src = Json.list(srcO) != null && !Json.list(srcO).isEmpty() ? Json.obj(Json.list(srcO).get(0)) : Json.obj(srcO);
            tickets.add(Sync.ticket(server.sync.runJob(s, "eftTransaction", id, action, () -> {
                if (src == null) throw fail(400, "ValidationException", "'SourceData' is required");
                switch (action) {
                    case "EftPayment": return pay(s, src);
                    case "Void": return voidPayment(src);
                    default: return cancelToken(src);
                }
            })));
        }
        return Res.ok(tickets);
    }

    private Map<String, Object> pay(Session s, Map<String, Object> src) {
        BigDecimal amount = Json.num(Json.get(src, "PaymentAmount") != null ? Json.get(src, "PaymentAmount") : Json.get(src, "TotalValue"));
        String trade = Json.getStr(src, "TradeEntryId");
        if (amount == null || amount.signum() <= 0) throw fail(400, "ValidationException", "'PaymentAmount' must be positive");
        if (trade == null) throw fail(400, "ValidationException", "'TradeEntryId' is required");
        List<Map<String, Object>> tx = st.rowsForWrite("EftTransactions");
        String refund = Json.getStr(src, "eftTransIdForRefund");
        if (refund != null && !refund.isEmpty() && st.find("EftTransactions", "EftTransId", refund) == null)
            throw fail(404, "NotFound", "Transaction " + refund + " to refund not found");
        Map<String, Object> t = Json.map("TransactionId", String.format("%012d", Math.abs(RND.nextLong()) % 1_000_000_000_000L),
                "CardNo", "XXXXXXXXXXXX" + String.format("%04d", RND.nextInt(10_000)),
                "TransactionDate", java.time.LocalDateTime.now().withNano(0).toString() + ".000",
                "EftTransId", UUID.randomUUID().toString(), "TradeEntryId", trade,
                "EfPIID", UUID.randomUUID().toString(), "WorkpostId", UUID.randomUUID().toString());
        Map<String, Object> rec = Json.obj(Json.copy(t));
        rec.put("Amount", amount);
        rec.put("Type", refund == null || refund.isEmpty() ? "Payment" : "Refund");
        rec.put("RefundOf", refund);
        rec.put("Status", "Approved");
        rec.put("UserName", s.user());
        rec.put("DeviceID", Json.getStr(src, "DeviceID"));
        tx.add(rec);
        st.saveTable("EftTransactions", tx);
        return t;
    }

    private Map<String, Object> voidPayment(Map<String, Object> src) {
        String id = Json.getStr(src, "EftTransId");
        if (id == null) throw fail(400, "ValidationException", "'EftTransId' is required");
        List<Map<String, Object>> tx = st.rowsForWrite("EftTransactions");
        Map<String, Object> t = st.find("EftTransactions", "EftTransId", id);
        if (t == null) throw fail(404, "NotFound", "Transaction " + id + " not found");
        if ("Voided".equals(Json.getStr(t, "Status"))) throw fail(409, "InvalidState", "Transaction " + id + " is already voided");
        t.put("Status", "Voided");
        t.put("VoidId", UUID.randomUUID().toString());
        st.saveTable("EftTransactions", tx);
        return Json.map("EftTransId", id, "VoidId", Json.getStr(t, "VoidId"), "Status", "Voided");
    }

    private Map<String, Object> cancelToken(Map<String, Object> src) {
        String trade = Json.getStr(src, "TradeEntryId"), sig = Json.getStr(src, "Signature");
        List<Map<String, Object>> tokens = st.rowsForWrite("EftTokens");
        for (Map<String, Object> t : tokens) {
            if (trade != null && trade.equalsIgnoreCase(Json.getStr(t, "tradeentryid")) && sig != null && sig.equals(Json.getStr(t, "signature"))) {
                if ("Cancelled".equals(Json.getStr(t, "Status"))) throw fail(409, "InvalidState", "Token already cancelled");
                t.put("Status", "Cancelled");
                st.saveTable("EftTokens", tokens);
                return Json.map("TradeEntryId", trade, "Status", "Cancelled");
            }
        }
        throw fail(404, "NotFound", "No payment token for trade entry " + trade + " with that signature");
    }
}
