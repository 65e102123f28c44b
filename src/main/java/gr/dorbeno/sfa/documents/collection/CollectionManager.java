/*
 * Edits one collection document. Its payment lines are built in memory as CursorRows, kept in the
 * store and shown by the adapter. saveToDatabase writes the header, a header line, the payment
 * lines and their per-document payments in one SQLite transaction. A line pays either a plain
 * amount (addRow) or several open document lines (addLineWithDocs); the per-document amounts live
 * in the row under LINE_DOCS, and updateLinesWithDocs can rewrite them. Menu actions and
 * showOpenDocuments only post dialog commands to the view model, and hasConnectedForOpenDocs is
 * passed negated into the open-document commands.
 */
package gr.dorbeno.sfa.documents.collection;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.material.tabs.TabLayout;

import gr.dorbeno.sfa.activities.pos.model.POSResponse;
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.documents.DocumentChecker;
import gr.dorbeno.sfa.documents.DocumentCloseInfo;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.data.FinDocument;
import gr.dorbeno.sfa.documents.data.FinDocumentLine;
import gr.dorbeno.sfa.documents.data.FinDocumentLineDocs;
import gr.dorbeno.sfa.documents.utils.numberings.CollectionNumberingHandler;
import gr.dorbeno.sfa.documents.utils.numberings.NumberingInfo;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages a collection (FinDocuments): its header, its payment lines (FinDocumentLines) and, for
 * lines that pay open documents, the amount paid to each of them (FinDocumentLineDocs).
 *
 * Lines come from the collection value dialog (a plain amount) or from the open documents dialog
 * (an amount spread over documents). Open documents are downloaded from the server once per
 * manager.
 */
public class CollectionManager extends DocumentManager {

    /**
     * Row key holding the payments of a line: open document line id to amount. Kept in memory
     * only and written to FinDocumentLineDocs on save.
     */
    private static final String LINE_DOCS = "LineDocs";
    /**
     * Row keys under which addLineWithDocs keeps the category id and the category label of the
     * documents a line pays.
     */
    private static final String CATEGORY_ID = "CategoryId";
    private static final String CATEGORY_NAME = "CategoryName";
    /**
     * The columns of FinDocumentLine.INSERT_QUERY.
     */
    private static final String[] LINE_COLUMNS = {FinDocumentLine.FinDocumentLineId, FinDocumentLine.FinDocumentId,
            FinDocumentLine.CustomerId, FinDocumentLine.CustomerSiteId, FinDocumentLine.TraderId, FinDocumentLine.TraderSiteId,
            FinDocumentLine.Position, FinDocumentLine.IsHeader, FinDocumentLine.FundAccountId, FinDocumentLine.TotalValue,
            FinDocumentLine.HeaderEntity, FinDocumentLine.EntityType, FinDocumentLine.BillNum, FinDocumentLine.BillDueDate,
            FinDocumentLine.BankId, FinDocumentLine.CrCaId, FinDocumentLine.CreditCardNum, FinDocumentLine.TransactionId,
            FinDocumentLine.EfpId, FinDocumentLine.EftTransId, FinDocumentLine.TxnDateTime, FinDocumentLine.Provider,
            FinDocumentLine.WebProvider, FinDocumentLine.CreditCardInstNo, FinDocumentLine.TradeEntryId,
            FinDocumentLine.WorkPostId, FinDocumentLine.VoidId, FinDocumentLine.RefundId, FinDocumentLine.FdslID1,
            FinDocumentLine.PaymentType};

    /**
     * Both flags start false, and the setters below can only turn them on, never off, for the life
     * of this manager. hasLoadedOpenDocs is only read through its getter.
     */
    private boolean hasLoadedOpenDocs = false;
    private boolean hasConnectedForOpenDocs = false;
    /**
     * Reads and advances the document numbering, but only when saveToDatabase finalises a
     * collection.
     */
    private final CollectionNumberingHandler mNumberingHandler = new CollectionNumberingHandler();

    public CollectionManager(DocumentScreen documentScreen, NewDocumentCommand command, CursorRow cursorRow,
                             DocumentViewModel vm, Translator translator) {
        super(documentScreen, command, cursorRow, vm, new DocumentChecker(), translator);
        // The trade entry ties the collection to its lines and payments, so a new collection gets
        // one at once.
        if (StringExtKt.isNullOrBlank(mContextRow.getString(FinDocument.TradeEntryId))) {
            mContextRow.put(FinDocument.TradeEntryId, UUID.randomUUID().toString());
        }
    }

    //region Open documents

    public boolean getHasLoadedOpenDocs() {
        return hasLoadedOpenDocs;
    }

    public void setHasLoadedOpenDocs() {
        hasLoadedOpenDocs = true;
    }

    public void setHasConnectedForOpenDocs() {
        hasConnectedForOpenDocs = true;
    }

    /**
     * With no type the open documents of the whole collection are shown; with a type, those for a
     * new line of that type. The dialog downloads the open documents until one of its results
     * has reached the server.
     */
    public void showOpenDocuments(FinDocumentLine.EType type, boolean siteOnly) {
        String finDocTypeId = getWidgetValue("docType");
        // Without a document type neither dialog can be built, so a warning is shown and nothing
        // is posted.
        if (finDocTypeId == null) {
            mVm.showWarning(getString("Υπήρξε πρόβλημα κατά την ανάκτηση του τύπου παραστατικού"));
            return;
        }
        int decimals = getDecimals();
        if (type == null) {
            // The whole-collection dialog needs no customer; the customer and site are read only
            // on the new-line path below.
            mVm.getCommand().postValue(new DocumentScreenCommand.ShowCollectionDocumentsDialog(
                    finDocTypeId, mDocumentID, decimals, !hasConnectedForOpenDocs));
            return;
        }
        String customerId = getWidgetValue("customer");
        if (customerId == null) {
            mVm.showWarning(getString("Υπήρξε πρόβλημα κατά την ανάκτηση του κωδικού πελάτη"));
            return;
        }
        // The site widget is read only when siteOnly is set; otherwise the command carries a null
        // site.
        String siteId = siteOnly ? getWidgetValue("site") : null;
        mVm.getCommand().postValue(new DocumentScreenCommand.ShowCollectionNewLineDocumentDialog(
                finDocTypeId, customerId, siteId, decimals, type, !hasConnectedForOpenDocs));
    }

    /**
     * Adds a line that pays the given documents; value is their total.
     *
     * @param id   the category of the documents, or null for documents of any category
     * @param name the label of that category
     * @param docs amount paid per open document line
     */
    public void addLineWithDocs(FinDocumentLine.EType type, int decimalPrecision, BigDecimal value,
                                String id, String name, Map<String, BigDecimal> docs) {
        // Only the total is rounded, half up to the given precision. For example, 10.125 at 2
        // decimals becomes 10.13, while the per-document amounts are stored as given.
        CursorRow line = newLine(type, value.setScale(decimalPrecision, RoundingMode.HALF_UP));
        line.put(CATEGORY_ID, id);
        line.put(CATEGORY_NAME, name);
        // A copy of the caller's map is stored, so later changes to that map do not reach the
        // line. updateLinesWithDocs edits this copy in place.
        line.put(LINE_DOCS, new HashMap<>(docs));
        addLine(line);
    }

    /**
     * Replaces the amounts paid to the given documents in the lines that pay them, and sets each
     * such line's value to its new total. Documents not in docs keep their amounts.
     */
    public void updateLinesWithDocs(Map<String, BigDecimal> docs, int decimalPrecision) {
        Store store = getStore();
        if (store == null) {
            return;
        }
        // Every stored line is scanned, so a document paid by two lines gets the new amount in
        // both.
        for (StoreItem item : store.getStoredItems(true)) {
            CursorRow line = item.getData().mData;
            Map<String, BigDecimal> lineDocs = getLineDocs(line);
            if (lineDocs == null) {
                continue;
            }
            boolean changed = false;
            for (Map.Entry<String, BigDecimal> doc : docs.entrySet()) {
                // Only documents the line already pays are updated; a key in docs is never added
                // to a line that lacks it.
                if (lineDocs.containsKey(doc.getKey())) {
                    lineDocs.put(doc.getKey(), doc.getValue());
                    changed = true;
                }
            }
            if (changed) {
                // The new value is the sum of all of the line's amounts, changed or not. For
                // example, a line paying A 5.00 and B 3.00, with B updated to 4.50, gets 9.50.
                BigDecimal total = BigDecimal.ZERO;
                for (BigDecimal v : lineDocs.values()) {
                    total = total.add(v);
                }
                line.put(FinDocumentLine.TotalValue, total.setScale(decimalPrecision, RoundingMode.HALF_UP));
            }
        }
        // Refreshes and marks the document changed even when no line matched.
        refreshLines();
    }
    //endregion

    //region Lines

    /**
     * A payment action (command ADD_PAYMENT, its actionName a payment type: Cash, Cheque,
     * BankAccount, Credit) asks the amount of a new line of that type, or the open documents it pays.
     */
    @Override
    public boolean onMenuAction(int menuId, TabLayout tabs) {
        // The first action whose id equals the menu id and whose command is ADD_PAYMENT decides
        // the type. Its actionName must name an EType constant, or valueOf throws
        // IllegalArgumentException.
        for (ContextAction action : mDocumentCommand.getActions()) {
            if (action.id != menuId || !"ADD_PAYMENT".equals(action.command)) {
                continue;
            }
            FinDocumentLine.EType type = FinDocumentLine.EType.valueOf(action.actionName);
            // Asks the view for the amount of a new line of that type, using the precision from
            // getDecimals.
            mVm.getCommand().postValue(new DocumentScreenCommand.AskCollectionValue(type, getDecimals(), true, true, null));
            return true;
        }
        return false;
    }

    /**
     * Adds a line of the given amount that pays no particular document.
     */
    public void addRow(FinDocumentLine.EType type, double value, int decimals) {
        // No LINE_DOCS map is stored, so saving writes no FinDocumentLineDocs rows for this line
        // and updateLinesWithDocs skips it.
        addLine(newLine(type, NumberExtKt.bigDecimalFromObject(value, decimals)));
    }

    /**
     * Stores the card payment of a line and saves the collection, so the transaction is kept even
     * if the screen is left.
     */
    public void updateWithTransaction(String lineId, POSResponse response) {
        Store store = getStore();
        if (store == null) {
            return;
        }
        for (StoreItem item : store.getStoredItems(true)) {
            CursorRow line = item.getData().mData;
            // Line ids are compared ignoring case. The first matching line takes the card data,
            // and the search stops there.
            if (!lineId.equalsIgnoreCase(line.getString(FinDocumentLine.FinDocumentLineId))) {
                continue;
            }
            line.put(FinDocumentLine.TransactionId, response.getTransactionId());
            line.put(FinDocumentLine.EftTransId, response.getEftTransId());
            line.put(FinDocumentLine.TxnDateTime, response.getDatetime());
            line.put(FinDocumentLine.CreditCardNum, response.getCreditCardNum());
            line.put(FinDocumentLine.WorkPostId, response.getWorkPostId());
            line.put(FinDocumentLine.EfpId, response.getEfpId());
            line.put(FinDocumentLine.Provider, response.getProvider());
            line.put(FinDocumentLine.WebProvider, response.getWebProvider());
            line.put(FinDocumentLine.VoidId, response.getVoidId());
            line.put(FinDocumentLine.RefundId, response.getRefundId());
            line.put(FinDocumentLine.CreditCardInstNo, response.getInstallments());
            refreshLines();
            // saveTemp saves without finalising, so the card data reaches the database while the
            // record status stays NEW.
            saveTemp();
            return;
        }
        // Reached when the store has no line with that id, including an empty store; a missing
        // store returns silently above.
        mVm.showWarning(getString("Δεν μπόρεσε να βρεθεί ο κωδικός της γραμμής του παραστατικού"));
    }

    private CursorRow newLine(FinDocumentLine.EType type, BigDecimal value) {
        CursorRow line = new CursorRow();
        // Each new line gets a fresh random id and the next position. Its entity type and payment
        // type both take the EType's value.
        line.put(FinDocumentLine.FinDocumentLineId, UUID.randomUUID().toString());
        line.put(FinDocumentLine.FinDocumentId, mDocumentID);
        line.put(FinDocumentLine.CustomerId, getWidgetValue("customer"));
        line.put(FinDocumentLine.CustomerSiteId, getWidgetValue("site"));
        line.put(FinDocumentLine.Position, nextPosition());
        line.put(FinDocumentLine.IsHeader, 0);
        line.put(FinDocumentLine.EntityType, type.getValue());
        line.put(FinDocumentLine.PaymentType, type.getValue());
        line.put(FinDocumentLine.TotalValue, value);
        line.put(FinDocumentLine.TradeEntryId, mContextRow.getString(FinDocument.TradeEntryId));
        // the columns that the line layout shows, as collection_lines.tbd gives a saved line without them
        line.put("FundAccount", "");
        line.put(FinDocumentLine.BillNum, null);
        return line;
    }

    private void addLine(CursorRow line) {
        // Without an adapter the line is dropped with a warning, and neither the store nor the
        // adapter receives it.
        if (getAdapter() == null) {
            mVm.showWarning(getString("Δεν βρέθηκαν τα δεδομένα αποθήκευσης, δοκιμάστε ξανά"));
            return;
        }
        // The store holds the lines that are saved; the adapter shows them.
        getStore().addItem(line);
        getAdapter().addItem(line);
        setChanged();
    }

    private void refreshLines() {
        if (getAdapter() != null) {
            getAdapter().refresh();
        }
        setChanged();
    }

    private int nextPosition() {
        int position = 0;
        Store store = getStore();
        if (store != null) {
            for (StoreItem item : store.getStoredItems(true)) {
                // The next position is one past the highest stored one. For example, lines at 1, 2
                // and 5 give 6, and an empty or missing store gives 1; the header line uses 0 in
                // saveToDatabase.
                position = Math.max(position, item.getData().getInt(FinDocumentLine.Position));
            }
        }
        return position + 1;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, BigDecimal> getLineDocs(CursorRow line) {
        Object docs = line.get(LINE_DOCS);
        // Rows with no map under LINE_DOCS, such as those made by addRow, give null, and every
        // caller skips them.
        return docs instanceof Map ? (Map<String, BigDecimal>) docs : null;
    }

    private List<CursorRow> getLines() {
        List<CursorRow> lines = new ArrayList<>();
        Store store = getStore();
        if (store != null) {
            for (StoreItem item : store.getStoredItems(true)) {
                lines.add(item.getData().mData);
            }
        }
        return lines;
    }

    /**
     * The value precision of the collection type, 2 when it has none.
     */
    private int getDecimals() {
        Object decimals = mContextRow.get("ValueDecs");
        // A missing ValueDecs gives 2; any other value is converted by intFromObject.
        return decimals == null ? 2 : NumberExtKt.intFromObject(decimals);
    }
    //endregion

    //region Saving

    /**
     * A collection is saved or finalised; only a final one takes its number and can be sent.
     */
    @Override
    public DocumentCloseInfo getDocumentCloseInfo() {
        return new DocumentCloseInfo(true, true, getString("Θέλετε να ολοκληρώσετε το έγγραφο ή να το αποθηκεύσετε; \n (η οριστικοποίηση του εγγράφου δεν θα σας επιτρέψει να κάνετε περαιτέρω αλλαγές)"),
                getString("Οριστικοποίηση"), getString("Αποθήκευση"), getString("Ακύρωση"));
    }

    @Override
    public int saveTemp() {
        // A temporary save is saveToDatabase without closing: no number is taken and the status is
        // written as NEW.
        return saveToDatabase(false);
    }

    /**
     * Writes the header, the lines and their payments in one transaction. A complete collection
     * takes its number and is marked final; otherwise it stays new.
     */
    @Override
    public int saveToDatabase(boolean close) {
        List<CursorRow> lines = getLines();
        // Only finalising requires lines; a plain save of an empty collection still writes the
        // header and the header line.
        if (close && lines.isEmpty()) {
            return RESULT_ERROR_NO_LINES;
        }
        try {
            CursorRow header = gatherData(false);
            String companyId = header.getString(FinDocument.CompanyId);
            String companySiteId = header.getString(FinDocument.CompanySiteId);
            // The type widget takes precedence, and the header's stored type is used only when the
            // widget gives null.
            String finDocTypeId = getWidgetValue("docType");
            if (finDocTypeId == null) {
                finDocTypeId = header.getString(FinDocument.FinDocumentTypeId);
            }

            // The total is the sum of the lines' values, each read through getBigDecimal with the
            // collection's decimals. For example, 10.00 and 5.50 give 15.50, which becomes both
            // the header's LTotalValue and the header line's TotalValue.
            BigDecimal total = BigDecimal.ZERO;
            for (CursorRow line : lines) {
                total = total.add(line.getBigDecimal(FinDocumentLine.TotalValue, getDecimals()));
            }

            Calendar now = Calendar.getInstance();
            // Finalising gives OFFLINE_FINAL and any other save gives NEW. The status is written
            // to the header inside the transaction and set on the manager only after it commits.
            RecordStatus status = close ? RecordStatus.OFFLINE_FINAL : RecordStatus.NEW;
            NumberingInfo numbering = null;

            try (MainDBHelper helper = new MainDBHelper(mVm.getApplication().getApplicationContext());
                 SQLiteDatabase db = helper.getReadableDatabase()) {
                // Everything up to setTransactionSuccessful is one transaction. An exception rolls
                // back the numbering increment and every write, then reaches the outer catch.
                db.beginTransaction();
                try {
                    // A complete collection takes the next number of its numbering once.
                    String numberingId = header.getString(FinDocument.DocumentNumberingId);
                    // A number is taken only when closing, the header names a numbering, it has no
                    // number yet, and company, site and type are all known. So a collection that
                    // is already numbered keeps its number when it is saved again.
                    if (close && numberingId != null && StringExtKt.isNullOrBlank(header.getString(FinDocument.DocumentNumber))
                            && companyId != null && companySiteId != null && finDocTypeId != null) {
                        numbering = mNumberingHandler.getNumberingInfo(db, finDocTypeId, companyId, companySiteId, numberingId);
                        if (numbering != null) {
                            // The increment runs in the same transaction as the header insert, so
                            // a save that fails does not use up a number.
                            mNumberingHandler.incrementNumbering(db, finDocTypeId, companyId, companySiteId, numberingId);
                        }
                    }

                    SqlCommand headerSql = new SqlCommand(FinDocument.SQL_DOC_HEADER_INSERT);
                    headerSql.set(FinDocument.FinDocumentId, mDocumentID);
                    headerSql.set(FinDocument.TradeEntryId, mContextRow.getString(FinDocument.TradeEntryId));
                    headerSql.set(FinDocument.CompanyId, companyId);
                    headerSql.set(FinDocument.CompanySiteId, companySiteId);
                    headerSql.set(FinDocument.FinDocumentTypeId, finDocTypeId);
                    headerSql.set(FinDocument.MediatorRoleId, header.get(FinDocument.MediatorRoleId));
                    headerSql.set(FinDocument.CurrencyId, header.get(FinDocument.CurrencyId));
                    // A header with no status is written with status 1.
                    headerSql.set(FinDocument.Status, header.get(FinDocument.Status) == null ? 1 : header.get(FinDocument.Status));
                    // Freshly taken numbering values replace the header's; otherwise the header's
                    // own values are written back unchanged.
                    headerSql.set(FinDocument.DocumentNumberingId, numbering != null ? numbering.getNumberingID() : header.get(FinDocument.DocumentNumberingId));
                    headerSql.set(FinDocument.DocumentNumber, numbering != null ? numbering.getNumber() : header.get(FinDocument.DocumentNumber));
                    headerSql.set(FinDocument.DocumentCode, numbering != null ? numbering.getCode() : header.get(FinDocument.DocumentCode));
                    headerSql.set(FinDocument.RefDocumentCode, numbering != null ? numbering.getRefCode() : header.get(FinDocument.RefDocumentCode));
                    headerSql.set(FinDocument.InUse, header.get(FinDocument.InUse));
                    // A header with no date gets the current local time in the pattern shown,
                    // which carries no zone.
                    headerSql.set(FinDocument.DocumentDate, header.get(FinDocument.DocumentDate) != null
                            ? header.get(FinDocument.DocumentDate) : DateTimeUtils.formatDate(now, "yyyy-MM-dd'T'HH:mm:ss"));
                    headerSql.set(FinDocument.Justification, header.get(FinDocument.Justification));
                    headerSql.set(FinDocument.ContractId, header.get(FinDocument.ContractId));
                    headerSql.set(FinDocument.Latitude, header.get(FinDocument.Latitude));
                    headerSql.set(FinDocument.Longitude, header.get(FinDocument.Longitude));
                    headerSql.set(FinDocument.LTotalValue, total.doubleValue());
                    headerSql.set(FinDocument.RecordStatus, status.getValue());
                    headerSql.set(FinDocument.Comments, header.get(FinDocument.Comments));
                    headerSql.set(FinDocument.WorkShiftId, header.get(FinDocument.WorkShiftId));
                    headerSql.set(FinDocument.EftPosManage, header.get(FinDocument.EftPosManage));
                    db.execSQL(headerSql.getQuery(), headerSql.getParamsArray());

                    // The header line names the customer the collection is from.
                    String headerLineId = UUID.randomUUID().toString();
                    // Reuses the id of the header line this document already has in the database,
                    // if one exists; otherwise the random id above is used.
                    try (android.database.Cursor c = db.rawQuery("SELECT FinDocumentLineId FROM FinDocumentLines WHERE FinDocumentId = ? AND IsHeader = 1", new String[]{mDocumentID})) {
                        if (c.moveToFirst()) headerLineId = c.getString(0);
                    }
                    SqlCommand headerLineSql = new SqlCommand(FinDocumentLine.INSERT_QUERY);
                    headerLineSql.set(FinDocumentLine.FinDocumentLineId, headerLineId);
                    headerLineSql.set(FinDocumentLine.FinDocumentId, mDocumentID);
                    headerLineSql.set(FinDocumentLine.CustomerId, header.get(FinDocumentLine.CustomerId));
                    headerLineSql.set(FinDocumentLine.CustomerSiteId, header.get(FinDocumentLine.CustomerSiteId));
                    // The header line sits at position 0, below the payment lines, whose positions
                    // start at 1.
                    headerLineSql.set(FinDocumentLine.Position, 0);
                    headerLineSql.set(FinDocumentLine.IsHeader, 1);
                    headerLineSql.set(FinDocumentLine.TotalValue, total.doubleValue());
                    headerLineSql.set(FinDocumentLine.TradeEntryId, mContextRow.getString(FinDocument.TradeEntryId));
                    db.execSQL(headerLineSql.getQuery(), headerLineSql.getParamsArray());
                    // and its trader: the customer's and its site's, as a card payment sends them
                    db.execSQL("UPDATE FinDocumentLines SET TraderId = (SELECT TraderId FROM Customers WHERE CustomerId = FinDocumentLines.CustomerId),"
                            + " TraderSiteId = (SELECT TraderSiteId FROM CustomerSites WHERE CustomerSiteId = FinDocumentLines.CustomerSiteId) WHERE FinDocumentLineId = ?", new Object[]{headerLineId});

                    // Lines removed from the list are removed from the database too.
                    db.execSQL("DELETE FROM FinDocumentLineDocs WHERE FinDocumentId = ?", new Object[]{mDocumentID});
                    // Only payment lines are deleted; the header line written above is kept. Its
                    // payments were cleared on the line before, so every list is rewritten whole.
                    db.execSQL("DELETE FROM FinDocumentLines WHERE FinDocumentId = ? AND IsHeader = 0", new Object[]{mDocumentID});
                    for (CursorRow line : lines) {
                        SqlCommand lineSql = new SqlCommand(FinDocumentLine.INSERT_QUERY);
                        // Only the LINE_COLUMNS keys are copied from the row, and BigDecimal
                        // amounts are passed as doubles for the SQL parameters.
                        for (String column : LINE_COLUMNS) {
                            Object v = line.get(column);
                            lineSql.set(column, v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v);
                        }
                        // The document id is set again, so every line is written under this
                        // collection whatever its row holds.
                        lineSql.set(FinDocumentLine.FinDocumentId, mDocumentID);
                        db.execSQL(lineSql.getQuery(), lineSql.getParamsArray());

                        Map<String, BigDecimal> docs = getLineDocs(line);
                        if (docs == null) continue;
                        // Each paid document gets its own FinDocumentLineDocs row with a fresh id,
                        // linked to the line by its id and to the open document line through
                        // TradeEntryRecLineId.
                        for (Map.Entry<String, BigDecimal> doc : docs.entrySet()) {
                            SqlCommand docSql = new SqlCommand(FinDocumentLineDocs.INSERT_QUERY);
                            docSql.set(FinDocumentLineDocs.FinDocumentLineDocId, UUID.randomUUID().toString());
                            docSql.set(FinDocumentLineDocs.FinDocumentLineId, line.getString(FinDocumentLine.FinDocumentLineId));
                            docSql.set(FinDocumentLineDocs.FinDocumentId, mDocumentID);
                            docSql.set(FinDocumentLineDocs.Payment, doc.getValue().doubleValue());
                            docSql.set(FinDocumentLineDocs.TradeEntryRecLineId, doc.getKey());
                            db.execSQL(docSql.getQuery(), docSql.getParamsArray());
                        }
                    }
                    RecordStatusHandler.markAsChanged("FinDocuments", new RowColumnBrowser(mContextRow), db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // The manager's row is updated only after the transaction commits, so a failed save
            // leaves its number fields and total as they were. RefDocumentCode is written to the
            // database but not copied back here.
            if (numbering != null) {
                mContextRow.put(FinDocument.DocumentNumberingId, numbering.getNumberingID());
                mContextRow.put(FinDocument.DocumentNumber, numbering.getNumber());
                mContextRow.put(FinDocument.DocumentCode, numbering.getCode());
            }
            // The row keeps the total as a BigDecimal, while the database received its double
            // value.
            mContextRow.put(FinDocument.LTotalValue, total);
            setRecordStatus(status);
            return RESULT_SUCCESS;
        } catch (Exception e) {
            // Any failure, including a rolled-back transaction, is reported to the view model and
            // returned as handled rather than thrown.
            mVm.reportError(e);
            return RESULT_ERROR_HANDLED;
        }
    }

    @Override
    public void deleteDocument() {
        // The statement targets FinDocuments only. The id is quoted and escaped by sqlEscapeString
        // before it is joined into the SQL text.
        mVm.execQuery("DELETE FROM FinDocuments WHERE FinDocumentId=" + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(mDocumentID)));
    }
    //endregion

    @Override
    public void setTabTitles(TabLayout tabLayout) {
        //noinspection ConstantConditions
        tabLayout.getTabAt(0).setText(getString("Λεπτομέρειες"));
        //noinspection ConstantConditions
        tabLayout.getTabAt(1).setText(getString("Πληρωμές"));
    }

    @Override
    public String getListKey() {
        // Lines are told apart by FinDocumentLineId, the same key updateWithTransaction searches
        // by.
        return FinDocumentLine.FinDocumentLineId;
    }

    @Override
    public String getSuccessString() {
        return "Η είσπραξη αποθηκεύτηκε";
    }
}
