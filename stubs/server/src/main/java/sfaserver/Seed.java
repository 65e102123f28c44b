// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed data written into an empty data folder on first start: one company (plus the system
 * company row the app's SQL looks for), one site and warehouse, user demo/demo, device
 * "demo-device" registered, three customers, three items with prices, VAT and balances, one
 * appointment, open items, a related document, item images, report and dynamic-view definitions.
 * Table and column names are the ones the app's SQL uses.
 */
final class Seed {
    private Seed() { }

    static String id(int n) { return String.format("5fc10000-0000-4000-8000-%012d", n); }

    static final String SYS = id(1), COMPANY = id(2), SITE = id(11), WAREHOUSE = id(21), EUR = id(31),
            VAT_NORMAL_STATUS = id(41), VAT24 = id(51), VAT13 = id(52), ITEM_VAT_NORMAL = id(61), ITEM_VAT_REDUCED = id(62),
            MU_PCS = id(71), ACT_TYPE = id(301), USER_ID = id(401), RESOURCE_ID = id(402);

    static void ensure(SyncServer s) {
        Store st = s.store;
        if (st.file("server.json").exists()) return;
        synchronized (st) {
            st.write("server.json", Json.map("Secret", Auth.randomId(40), "AutoActivateDevices", false,
                    "SessionMinutes", 60, "TfaTrustDays", 30));
            st.write("users.json", new ArrayList<>());
            user(s, "demo", "demo", false);
            st.write("devices.json", List.of(Json.map("DeviceID", "demo-device", "DeviceName", "Demo device",
                    "Status", Auth.REGISTERED, "FirebaseKey", "", "UserName", "demo", "RegisteredAt", SyncServer.now())));
            st.write("sessions.json", new LinkedHashMap<>());
            st.write("jobs.json", new ArrayList<>());
            st.write("files.json", new ArrayList<>());
            tables(st);
            entities(st);
            st.write("reports.json", reportDefs());
            st.write("dynviews.json", dynviews());
            s.sync.addFile("Customers", id(201), "price-list.pdf", "Price list", "", "demo",
                    Pdf.text(List.of("Demo Trading S.A. - price list", "", "IT001  Coffee 500g         4.20",
                            "IT002  Sugar 1kg           1.10", "IT003  Paper cups x50      2.50")));
            for (int i = 1; i <= 3; i++) image(st.file("images/itemsimages/" + id(100 + i) + ".jpg"), "IT00" + i);
            image(st.file("images/itemcategoryimages/" + id(151) + ".jpg"), "CAT");
            new File(st.dir, "app").mkdirs();
            s.log("seeded " + st.dir.getAbsolutePath());
        }
    }

    /** Adds a user (or resets its password) with the seed company as profile and the seed warehouse. */
    static void user(SyncServer s, String name, String password, boolean tfa) {
        Map<String, Object> u = s.auth.user(name);
        if (u == null) {
            int n = s.auth.users().size();
            u = Json.map("UserName", name, "UserId", n == 0 ? USER_ID : java.util.UUID.randomUUID().toString(),
                    "ResourceId", n == 0 ? RESOURCE_ID : java.util.UUID.randomUUID().toString(),
                    "FullName", n == 0 ? "Demo User" : name, "Email", name + "@example.invalid",
                    "RequireTfa", tfa, "Active", true, "Profiles", new ArrayList<>(List.of(COMPANY)),
                    "Warehouses", new ArrayList<>(List.of(WAREHOUSE)));
            s.auth.users().add(u);
        } else u.put("RequireTfa", tfa);
        Auth.setPassword(u, password);
        s.store.save("users.json");
    }

    private static void table(Store st, String name, Object rows) { st.write("tables/" + name + ".json", rows); }

    private static void tables(Store st) {
        LocalDate today = LocalDate.now();
        table(st, "Companies", List.of(
                Json.map("CompanyId", SYS, "Code", "SYS", "Title", "System", "IsSystem", 1, "TIN", "", "CurrencyId", EUR),
                Json.map("CompanyId", COMPANY, "Code", "001", "Title", "Demo Trading S.A.", "IsSystem", 0, "TIN", "099999990",
                        "CurrencyId", EUR, "Address", "1 Harbour Street", "City", "Piraeus")));
        table(st, "CompanySites", List.of(Json.map("CompanySiteId", SITE, "CompanyId", COMPANY, "Code", "001",
                "Title", "Head office", "IsSystem", 0, "SiteVATStatusId", VAT_NORMAL_STATUS)));
        table(st, "Warehouses", List.of(Json.map("WarehouseId", WAREHOUSE, "CompanyId", COMPANY, "CompanySiteId", SITE,
                "Code", "01", "Description", "Main warehouse", "WarehouseParentId", null)));
        table(st, "Currencies", List.of(Json.map("CurrencyId", EUR, "Code", "EUR", "Description", "Euro", "Symbol", "€")));
        table(st, "VatCategories", List.of(
                Json.map("VatCategoryId", VAT24, "Code", "24", "Description", "VAT 24%", "Percentage", 24),
                Json.map("VatCategoryId", VAT13, "Code", "13", "Description", "VAT 13%", "Percentage", 13)));
        table(st, "VatAssignments", List.of(
                Json.map("VatAssignmentId", id(55), "ItemVatTypeId", ITEM_VAT_NORMAL, "SiteVatStatusId", VAT_NORMAL_STATUS, "VatCategoryId", VAT24, "Percentage", 24),
                Json.map("VatAssignmentId", id(56), "ItemVatTypeId", ITEM_VAT_REDUCED, "SiteVatStatusId", VAT_NORMAL_STATUS, "VatCategoryId", VAT13, "Percentage", 13)));
        table(st, "MeasurementUnits", List.of(Json.map("MeasurementUnitId", MU_PCS, "Code", "PCS", "Description", "Pieces", "Decimals", 0)));

        List<Object> items = new ArrayList<>(), balances = new ArrayList<>();
        Object[][] it = {{"IT001", "Coffee 500g", "4.20", "6.50", ITEM_VAT_REDUCED, 120}, {"IT002", "Sugar 1kg", "1.10", "1.60", ITEM_VAT_REDUCED, 300},
                {"IT003", "Paper cups x50", "2.50", "3.90", ITEM_VAT_NORMAL, 80}};
        for (int i = 0; i < it.length; i++) {
            String itemId = id(101 + i), companyItemId = id(111 + i);
            items.add(Json.map("ItemId", itemId, "CompanyItemId", companyItemId, "CompanyId", COMPANY, "Code", it[i][0],
                    "Description", it[i][1], "WholeSalePrice", new java.math.BigDecimal((String) it[i][2]),
                    "RetailPrice", new java.math.BigDecimal((String) it[i][3]), "VatTypeId", it[i][4], "VatCategoryId", it[i][4], "MeasurementUnitAId", MU_PCS,
                    "MeasurementUnitBId", null, "MeasurementUnitCId", null, "active", 1, "ItemNature", 1, "Discount", 0,
                    "CategoryId", id(151), "RecordStatus", 0));
            balances.add(Json.map("ItemBalanceId", id(121 + i), "ItemId", itemId, "ItemCompanyId", companyItemId, "CompanyId", COMPANY,
                    "CompanySiteId", SITE, "WarehouseId", WAREHOUSE, "Balance", it[i][5], "CheckBalance", it[i][5]));
        }
        // The planogram's items, by the ids that PlanFromShelvesActivity.loadNewCategory names.
        String[][] plan = {{"e5b48234-6783-4353-a3fb-f98e5aeb9d59", "001V010", "SOFT BARS ΦΡΑΟΥΛΑ"},
                {"ae257fef-97b5-4e1b-859d-907d351d6f80", "001V003", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ ΜΑΥΡΗ ΣΟΚΟΛΑΤΑ 200gr"},
                {"7d4ff4e3-157e-42f0-9875-aef85c58059d", "001V002", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ CRANBERRIES 200gr"},
                {"d413804e-c580-429b-a40c-182048087331", "001V006", "PREMIUM COOKIES ΒΑΝΙΛΙΑ 250gr"},
                {"7d358dc6-7c14-4c09-8863-31da1658247e", "001V007", "BIANCA BAR 100gr"},
                {"15a6cda6-39b5-487c-a8cf-4ae00e69658a", "001V005", "PREMIUM COOKIES ΚΑΚΑΟ 250gr"},
                {"3a89a651-9358-4f17-8aae-c3f3664fa3da", "001V004", "ΜΠΙΣΚΟΤΑ ΒΡΩΜΗΣ ΜΕΛΙ 200gr"},
                {"31f6305d-79ba-4824-bd16-f8195423a33f", "001V009", "BIANCA BAG 150gr"},
                {"f6e8f34d-07f5-460a-b105-2e1558d7b23c", "001V001", "MUST COOKIES CREAM 200gr"}};
        for (int i = 0; i < plan.length; i++) {
            items.add(Json.map("ItemId", plan[i][0], "CompanyItemId", id(181 + i), "CompanyId", COMPANY, "Code", plan[i][1],
                    "Description", plan[i][2], "WholeSalePrice", new java.math.BigDecimal("1.20"),
                    "RetailPrice", new java.math.BigDecimal("1.90"), "VatTypeId", ITEM_VAT_REDUCED, "VatCategoryId", ITEM_VAT_REDUCED, "MeasurementUnitAId", MU_PCS,
                    "MeasurementUnitBId", null, "MeasurementUnitCId", null, "active", 1, "ItemNature", 1, "Discount", 0,
                    "CategoryId", id(151), "RecordStatus", 0));
        }
        table(st, "Items", items);
        table(st, "ItemBalances", balances);
        // Attributes and links of the coffee (the items list's row commands show them).
        table(st, "Attributes", List.of(Json.map("AttributeId", id(161), "AttributeKind", 1, "Description", "Origin", "DisplayOrder", 1),
                Json.map("AttributeId", id(162), "AttributeKind", 2, "Description", "Net weight (kg)", "DisplayOrder", 2)));
        table(st, "ItemAttributes", List.of(Json.map("ItemId", id(101), "AttributeId", id(161), "FldString", "Brazil"),
                Json.map("ItemId", id(101), "AttributeId", id(162), "FldDecimal", new java.math.BigDecimal("0.5"))));
        table(st, "Links", List.of(Json.map("LinkId", id(171), "EntityId", id(101), "Description", "Product sheet",
                "Link", "https://example.invalid/items/IT001.pdf")));

        List<Object> customers = new ArrayList<>(), sites = new ArrayList<>(), contacts = new ArrayList<>(), tins = new ArrayList<>();
        Object[][] cu = {{"C0001", "Kafeteria Athina", "094000001", "Athens", "Ermou 10"}, {"C0002", "Mini Market Olympos", "094000002", "Thessaloniki", "Egnatia 55"},
                {"C0003", "Hotel Aigaio", "094000003", "Chania", "Akti Koundourioti 3"}};
        for (int i = 0; i < cu.length; i++) {
            String cid = id(201 + i), contact = id(221 + i);
            customers.add(Json.map("CustomerId", cid, "CompanyId", COMPANY, "Code", cu[i][0], "Name", cu[i][1], "TIN", cu[i][2],
                    "ContactId", contact, "TraderId", id(231 + i), "CurrencyId", EUR, "PaymentTermId", null, "Phone", "21000000" + (i + 1),
                    "RecordStatus", 0));
            sites.add(Json.map("CustomerSiteId", id(211 + i), "CustomerId", cid, "Code", "001", "Description", cu[i][4] + ", " + cu[i][3],
                    "Address", cu[i][4], "City", cu[i][3], "VATStatusId", VAT_NORMAL_STATUS, "TraderSiteId", id(241 + i), "RecordStatus", 0));
            contacts.add(Json.map("ContactId", contact, "Name", cu[i][1], "Email", "info@c000" + (i + 1) + ".example.invalid",
                    "Phone", "21000000" + (i + 1), "RecordStatus", 0));
            tins.add(Json.map("TIN", cu[i][2], "Name", cu[i][1], "DistinctiveTitle", cu[i][1], "Active", true, "Street", cu[i][4],
                    "StreetNumber", "", "PostalCode", "10000", "Region", cu[i][3], "Phone", "21000000" + (i + 1), "Fax", null,
                    "Profession", "Retail trade", "ProfessionId", null, "TaxOfficeCode", "1101", "TaxOfficeId", null, "EndDate", null));
        }
        tins.add(Json.map("TIN", "094000099", "Name", "Closed Business Ltd", "DistinctiveTitle", "Closed Business", "Active", false,
                "EndDate", today.minusYears(1).toString()));
        table(st, "Customers", customers);
        table(st, "CustomerSites", sites);
        table(st, "Contacts", contacts);
        table(st, "TinRegistry", tins);

        table(st, "ActivityTypes", List.of(Json.map("ActivityTypeId", ACT_TYPE, "Code", "APP", "Description", "Appointment",
                "ActivityKindId", 3, "IncludeInCalendar", 1, "DefaultDuration", 60, "DefaultDurationUnit", 1)));
        String day = today.plusDays(1).toString();
        table(st, "Activities", List.of(Json.map("ActivityId", id(311), "ActivityTypeId", ACT_TYPE, "CompanyId", COMPANY,
                "Subject", "Visit Kafeteria Athina", "Description", "Present the new coffee blend",
                "StartDate", day + "T10:00:00", "FinishDate", day + "T11:00:00", "OwnerId", RESOURCE_ID,
                "AccountId", id(221), "CustomerId", id(201), "CustomerSiteId", id(211), "StatusId", null, "RecordStatus", 0)));
        table(st, "Resources", List.of(Json.map("ResourceId", RESOURCE_ID, "UserId", USER_ID, "Description", "Demo User", "ERPLinkId", id(403))));
        // The demo user's salesperson (role type 2) in the company, that the drawer's user info joins through ERPLinkId.
        table(st, "Personnel", List.of(Json.map("MediatorId", id(403), "CompanyId", COMPANY, "MediatorRoleId", id(404), "RoleTypeId", 2)));
        table(st, "TradeEntryRcnclOpen", List.of(
                open(1, id(201), id(211), "INV-0001", today.minusDays(40), "118.00", "18.00"),
                open(2, id(201), id(211), "INV-0007", today.minusDays(10), "64.50", "64.50")));
        table(st, "ItemOffers", List.of(Json.map("ItemCode", "IT001", "ItcpID", id(501), "DscnID", id(502), "DrulID", id(503),
                "Scenario", "Coffee promotion", "RuleDescription", "10 + 1 free", "Priority", 1, "RuleOrder", 1,
                "OfferInfo", "Buy 10 packs of IT001, get 1 free", "CustCode", "")));
        table(st, "ServerConfigs", List.of(Json.map("CompanyId", COMPANY, "Description", "Demo Trading S.A.", "xVan", 0,
                "DirectPost", 0, "DirectPostReceipts", 0, "ActivityAverageDuration", 60, "ActivityAverageMeantimeDuration", 30,
                "DocumentExecutionDateAddDays", 1, "DeviceCalendarMassActivityType", ACT_TYPE, "EnableWorkshifts", 0,
                "ActivityTypesDeviceMappings", List.of(Json.map("MappedActivityTypeId", ACT_TYPE, "ActivityTypeKind", "1", "IsDefault", 1)),
                "CommEntryTypes", new ArrayList<>(), "SoftPOS", 0, "EFTDevices", new ArrayList<>(), "UnassignedResource", "", "OpenItemsGetOnLine", 1,
                "Dashboards", List.of(Json.map("EntityName", "Customers", "DashboardId", id(701), "Description", "Sales board",
                        "Path", "dashboards/sales"), Json.map("EntityName", "Customers", "DashboardId", id(703), "Description", "Customer board",
                        "Path", "dashboards/customers")))));
        // Document types (orders entry kind 1, returns 6), collection types, their numberings and payment terms.
        table(st, "DocTypes", List.of(
                Json.map("DocTypeId", id(701), "CompanyId", COMPANY, "Code", "ORD", "Description", "Sales order", "EntryKind", 1,
                        "CheckItemMaxDisc", 0, "CheckMinValue", 0, "ReverseDelNote", 0, "SubmitsTaxInfo", 0),
                Json.map("DocTypeId", id(702), "CompanyId", COMPANY, "Code", "RET", "Description", "Sales return", "EntryKind", 6,
                        "CheckItemMaxDisc", 0, "CheckMinValue", 0, "ReverseDelNote", 0, "SubmitsTaxInfo", 0)));
        table(st, "FinDocTypes", List.of(Json.map("FinDocTypeId", id(711), "CompanyId", COMPANY, "Code", "RCP", "Description", "Cash receipt")));
        table(st, "Numberings", List.of(
                Json.map("NumberingId", id(721), "CompanyId", COMPANY, "CompanySiteId", SITE, "DisplayCode", "A", "CurrentNumber", 0, "PrintType", 3, "Usage", 0,
                        "CancelNumberingId", id(724)),
                Json.map("NumberingId", id(722), "CompanyId", COMPANY, "CompanySiteId", SITE, "DisplayCode", "R", "CurrentNumber", 0, "PrintType", 3, "Usage", 0),
                Json.map("NumberingId", id(723), "CompanyId", COMPANY, "CompanySiteId", SITE, "DisplayCode", "C", "CurrentNumber", 0, "PrintType", 3, "Usage", 0),
                Json.map("NumberingId", id(724), "CompanyId", COMPANY, "CompanySiteId", SITE, "DisplayCode", "XA", "CurrentNumber", 0, "PrintType", 3, "Usage", 0)));
        table(st, "DocTypeNumberings", List.of(
                Json.map("DocTypeNumberingId", id(731), "CompanyId", COMPANY, "DocTypeId", id(701), "NumberingId", id(721), "SubmitsTaxInfo", 0),
                Json.map("DocTypeNumberingId", id(732), "CompanyId", COMPANY, "DocTypeId", id(702), "NumberingId", id(722), "SubmitsTaxInfo", 0)));
        table(st, "FinDocTypeNumberings", List.of(
                Json.map("FinDocTypeNumberingId", id(741), "CompanyId", COMPANY, "FinDocTypeId", id(711), "NumberingId", id(723))));
        table(st, "PaymentTerms", List.of(Json.map("PaymentTermId", id(751), "Description", "Cash", "IsAutoReceipt", 0)));
        // One questionnaire with a question of each answer type; the single and multi select ones share an answer group.
        String quest = id(801), group = id(811);
        table(st, "Questionnaires", List.of(Json.map("QuestionnaireId", quest, "Code", "Q01", "Description", "Store check", "Active", 1)));
        table(st, "QuestionnaireAnswerGroups", List.of(Json.map("QuestionnaireAnswerGroupId", group, "Description", "Shelf space")));
        table(st, "QuestionnaireAnswerList", List.of(
                Json.map("QuestionnaireAnswerListId", id(821), "AnswerTypeId", group, "Description", "Small", "AnswerValue", "S", "OrderNo", 1),
                Json.map("QuestionnaireAnswerListId", id(822), "AnswerTypeId", group, "Description", "Large", "AnswerValue", "L", "OrderNo", 2)));
        Object[][] qs = {{"Store manager", 1, 1}, {"Coffee on display", 2, 0}, {"Facings", 3, 0}, {"Last delivery", 4, 0},
                {"Shelf space", 5, 0}, {"Remarks", 6, 1}, {"Shelves used", 7, 0}};
        List<Object> questions = new ArrayList<>();
        for (int i = 0; i < qs.length; i++) questions.add(Json.map("QuestQuestionId", id(831 + i), "QuestionnaireId", quest,
                "Description", qs[i][0], "OrderNo", i + 1, "AnswerType", qs[i][1], "AnswerGroupID", (int) qs[i][1] >= 5 ? group : null,
                "IsRequired", qs[i][2]));
        table(st, "QuestQuestions", questions);
        // The order the discounts apply in: the two extra discounts a user gives on a line, one after the other, then
        // the header's payment term and trader (customer) discounts.
        table(st, "DiscountCalculationOrder", List.of(
                Json.map("CompanyId", COMPANY, "DiscountTypeId", 25, "MethodTypeId", 1, "CalculationOrder", 1),
                Json.map("CompanyId", COMPANY, "DiscountTypeId", 26, "MethodTypeId", 1, "CalculationOrder", 2),
                Json.map("CompanyId", COMPANY, "DiscountTypeId", 3, "MethodTypeId", 1, "CalculationOrder", 3),
                Json.map("CompanyId", COMPANY, "DiscountTypeId", 51, "MethodTypeId", 1, "CalculationOrder", 4)));
        // Hotel Aigaio's trader discount (domain 3): 5% on its documents.
        table(st, "Discounts", List.of(Json.map("DiscountId", id(761), "DomainId", 3, "CompanyId", COMPANY, "CompanySiteId", SITE,
                "CustomerId", id(203), "CustomerSiteId", null, "Discount", 5)));
        for (String empty : new String[]{"Documents", "DocumentLines", "DocumentDiscounts", "DocumentTaxes", "FinDocuments",
                "FinDocumentLines", "EntriesRelations", "Enums"}) table(st, empty, new ArrayList<>());
    }

    private static Map<String, Object> open(int n, String cust, String site, String code, LocalDate issued, String amount, String residual) {
        return Json.map("TradeEntryRecLineId", id(600 + n), "TradeEntryId", id(610 + n), "TradeCode", code,
                "Justification", "Sales invoice " + code, "EBMARK", null, "CreationDate", issued + "T09:00:00",
                "DueDate", issued.plusDays(30) + "T00:00:00", "IssDate", issued + "T09:00:00",
                "LAmount", new java.math.BigDecimal(amount), "LResidual", new java.math.BigDecimal(residual),
                "CustomerId", cust, "CustomerSiteId", site, "FinDimStructLineID", null, "FinDimNodeCode", null, "FinDimNodeDescr", null);
    }

    private static void entities(Store st) {
        Object[][] e = {{"Companies", "masterdata"}, {"CompanySites", "masterdata"}, {"Warehouses", "masterdata"},
                {"Currencies", "masterdata"}, {"VatCategories", "masterdata"}, {"VatAssignments", "masterdata"},
                {"MeasurementUnits", "masterdata"}, {"Items", "items"}, {"ItemBalances", "items"},
                {"Customers", "customers"}, {"CustomerSites", "customers"}, {"Contacts", "customers"},
                {"TradeEntryRcnclOpen", "customers"}, {"ActivityTypes", "activities"}, {"Activities", "activities"},
                {"Documents", "documents"}, {"DocumentLines", "documents"}, {"DocumentDiscounts", "documents"},
                {"DocumentTaxes", "documents"}, {"FinDocuments", "documents"}, {"FinDocumentLines", "documents"},
                {"EntriesRelations", "documents"}, {"Resources", "user"}, {"User", "user"},
                {"DocTypes", "documents"}, {"FinDocTypes", "documents"}, {"Numberings", "documents"},
                {"DocTypeNumberings", "documents"}, {"FinDocTypeNumberings", "documents"}, {"PaymentTerms", "masterdata"},
                {"Questionnaires", "activities"}, {"QuestionnaireAnswerGroups", "activities"}, {"QuestionnaireAnswerList", "activities"},
                {"QuestQuestions", "activities"}, {"DiscountCalculationOrder", "masterdata"},
                {"Attributes", "items"}, {"ItemAttributes", "items"}, {"Links", "items"}, {"Personnel", "user"}, {"Discounts", "masterdata"}};
        List<Object> out = new ArrayList<>();
        for (Object[] x : e) {
            String name = (String) x[0];
            out.add(Json.map("Name", name, "GlxEntityName", name, "PageSize", name.equals("User") ? 0 : 200,
                    "SyncAllProfiles", name.equals("Activities"), "Group", x[1], "Key", Sync.KEYS.get(name)));
        }
        st.write("entities.json", out);
    }

    private static Map<String, Object> reportDefs() {
        Map<String, Object> customer = Json.map("Name", "Customer", "From", "Customers", "Key", "CustomerId", "Show", "Name");
        return Json.map(
                "customers", Json.map("Title", "Customers", "Table", "Customers", "Columns", List.of("Code", "Name", "TIN", "Phone")),
                "itembalances", Json.map("Title", "Item balances", "Table", "ItemBalances", "Columns", List.of(
                        Json.map("Name", "Item", "From", "Items", "Key", "ItemId", "Show", "Description"),
                        Json.map("Name", "Warehouse", "From", "Warehouses", "Key", "WarehouseId", "Show", "Description"),
                        Json.map("Name", "Balance", "DataType", "Decimal"))),
                "documents", Json.map("Title", "Documents", "Table", "Documents", "DateColumn", "DocumentDate", "Columns", List.of(
                        "TradeCode", "DocumentDate", customer, "NetValue", "VatValue", "TotalValue")),
                "openitems", Json.map("Title", "Open items", "Table", "TradeEntryRcnclOpen", "DateColumn", "IssDate", "Columns", List.of(
                        "TradeCode", "IssDate", "DueDate", customer, "LAmount", "LResidual")),
                "salesbycustomer", Json.map("Title", "Sales by customer", "Table", "Documents", "DateColumn", "DocumentDate", "Columns", List.of(
                        customer, "TradeCode", "DocumentDate", "NetValue", "TotalValue")),
                "totalreceipts", Json.map("Title", "Total receipts", "Table", "FinDocuments", "DateColumn", "DocumentDate", "Columns", List.of(
                        "DocumentCode", "DocumentDate", "Justification", "LTotalValue")));
    }

    private static Map<String, Object> dynviews() {
        return Json.map(
                "Customers", List.of(
                        Json.map("Id", "documents", "Name", "Documents", "Table", "Documents", "KeyColumn", "CustomerId",
                                "Columns", List.of("TradeCode", "DocumentDate", "TotalValue")),
                        Json.map("Id", "openitems", "Name", "Open items", "Table", "TradeEntryRcnclOpen", "KeyColumn", "CustomerId",
                                "Columns", List.of("TradeCode", "IssDate", "DueDate", "LAmount", "LResidual")),
                        Json.map("Id", "activities", "Name", "Activities", "Table", "Activities", "KeyColumn", "CustomerId",
                                "Columns", List.of("Subject", "StartDate", "FinishDate"))),
                "Items", List.of(Json.map("Id", "balances", "Name", "Balances", "Table", "ItemBalances", "KeyColumn", "ItemId",
                        "Columns", List.of(Json.map("Name", "Warehouse", "From", "Warehouses", "Key", "WarehouseId", "Show", "Description"),
                                Json.map("Name", "Balance", "DataType", "Decimal")))));
    }

    private static void image(File f, String label) {
        System.setProperty("java.awt.headless", "true");
        f.getParentFile().mkdirs();
        try {
            BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x2E7D32));
            g.fillRect(0, 0, 160, 160);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            g.drawString(label, 30, 90);
            g.dispose();
            ImageIO.write(img, "jpg", f);
        } catch (IOException | RuntimeException | LinkageError | InternalError e) {
            // Images are optional (no fonts on this machine); the archive is then just smaller.
            f.delete();
        }
    }
}
