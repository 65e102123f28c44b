/*
 * Holds the column names of the Documents table as string constants and builds two SQL statements
 * from them. One is an INSERT OR REPLACE that writes a full header row through named @ parameters.
 * The other is a DELETE that removes one header by DocumentId. The SQL uses each constant's value,
 * not its Java name, so the parameter a caller binds is the value with @ in front. The class also
 * declares some names outside both statements and three integer status codes.
 */
package gr.dorbeno.sfa.documents.data;

/**
 * Every member is a static constant, so nothing here needs an instance.
 */
public class Document {
    /**
     * DocumentId is the first column of the insert and the only key of the delete, so both
     * statements pick out a document's header by the same value.
     */
    public static final String DocumentId = "DocumentId";
    public static final String TradeEntryId = "TradeEntryId";
    public static final String CompanyId = "CompanyId";
    public static final String CompanySiteId = "CompanySiteId";
    public static final String DocumentTypeId = "DocumentTypeId";
    public static final String CustomerId = "CustomerId";
    /**
     * Declaration order here does not follow insert order. CustomerSiteId is declared right after
     * CustomerId but is the 14th insert column, placed after TraderSiteId.
     */
    public static final String CustomerSiteId = "CustomerSiteId";
    public static final String PaymentTermId = "PaymentTermId";
    public static final String ShippingMethodId = "ShippingMethodId";
    public static final String WarehouseId = "WarehouseId";
    public static final String WarehouseLocationId = "WarehouseLocationId";

    /**
     * MediatorRoleId, TraderId and TraderSiteId are insert columns 11 to 13, between
     * WarehouseLocationId and CustomerSiteId.
     */
    public static final String MediatorRoleId = "MediatorRoleId";
    public static final String TraderId = "TraderId";
    public static final String TraderSiteId = "TraderSiteId";
    public static final String TraderVATStatusId = "TraderVATStatusId";

    public static final String CurrencyId = "CurrencyId";
    /**
     * This is declared above the insert, so the Document. prefix the insert puts on it changes
     * nothing; the prefix is needed only for names declared further down.
     */
    public static final String DocumentNumber = "DocumentNumber";
    public static final String DocumentDate = "DocumentDate";
    public static final String DeliveryDate = "DeliveryDate";
    /**
     * Payable is insert column 21 and comes right after Comments, which is declared last in this
     * block but is column 20.
     */
    public static final String Payable = "Payable";
    public static final String TotalValue = "TotalValue";
    public static final String TotalDiscountValue = "TotalDiscountValue";
    public static final String TotalGrossValue = "TotalGrossValue";
    public static final String TotalNetValue = "TotalNetValue";
    public static final String TotalNetVATValue = "TotalNetVATValue";
    public static final String TotalQuantity = "TotalQuantity";
    public static final String Latitude = "Latitude";
    public static final String Longitude = "Longitude";
    public static final String DeliveryAddressId = "DeliveryAddressId";
    /**
     * RecordStatus, EntryStatus and Status (declared further down) are three separate columns, at
     * insert positions 31, 38 and 44.
     */
    public static final String RecordStatus = "RecordStatus";
    public static final String ContractId = "ContractId";
    public static final String DocumentNumberingId = "DocumentNumberingId";
    public static final String EntryStatus = "EntryStatus";
    public static final String CPApplied = "CPApplied";
    public static final String Comments = "Comments";
    /**
     * Lists 111 columns and then 111 placeholders in the same order, each placeholder being @ plus
     * the column value. A column added to one list must go into the other at the same position, or
     * values land in the wrong columns. Constants declared below this field appear as Document.X,
     * since Java rejects a forward reference by simple name in a static initializer. OR REPLACE is
     * SQLite conflict handling: an existing row that clashes on a unique or primary key is deleted
     * and replaced instead of the insert failing.
     */
    public static final String SQL_DOC_HEADER_INSERT =
            "INSERT OR REPLACE INTO Documents" +
                    " (" + DocumentId +
                    "," + TradeEntryId +
                    "," + CompanyId +
                    "," + CompanySiteId +
                    "," + DocumentTypeId +
                    "," + CustomerId +
                    "," + PaymentTermId +
                    "," + ShippingMethodId +
                    "," + WarehouseId +
                    "," + WarehouseLocationId +
                    "," + MediatorRoleId +
                    "," + TraderId +
                    "," + TraderSiteId +
                    "," + CustomerSiteId +
                    "," + TraderVATStatusId +
                    "," + CurrencyId +
                    "," + Document.DocumentNumber +
                    "," + DocumentDate +
                    "," + DeliveryDate +
                    "," + Comments +
                    "," + Payable +
                    "," + Document.TotalValue +
                    "," + Document.TotalDiscountValue +
                    "," + Document.TotAftDiscNetValue +
                    "," + Document.TotalGrossValue +
                    "," + Document.TotalQuantity +
                    "," + Document.TotAftDiscVATValue +
                    "," + Document.Latitude +
                    "," + Document.Longitude +
                    "," + Document.DeliveryAddressId +
                    "," + Document.RecordStatus +
                    "," + Document.ContractId +
                    "," + Document.HeaderDiscountPerc +
                    "," + Document.HeaderDiscountValue +
                    "," + Document.DocumentNumberingId +
                    "," + Document.DocumentCode +
                    "," + Document.RefDocumentCode +
                    "," + Document.EntryStatus +
                    "," + CPApplied +
                    "," + TotalNetValue +
                    "," + TotalNetVATValue +
                    ", " + Document.InUse +
                    "," + Document.Justification +
                    "," + Document.Status +
                    "," + Document.CancelledDocumentId +
                    "," + Document.ServerCalculated +
                    "," + Document.TotalExtraChargesValue +
                    "," + Document.TotalExtraChargesVATValue +
                    "," + Document.TotalRetentionsValue +
                    "," + Document.TotalTaxValue +
                    "," + Document.TotalTaxVATValue +
                    "," + Document.ExecutionDate +
                    "," + Document.ShipCustomerId +
                    "," + Document.ShipCustomerSiteId +
                    "," + Document.OrderedByCustomerId +
                    "," + Document.OrderedByCustomerSiteId +
                    "," + Document.OrderedByTraderId +
                    "," + Document.OrderedByTraderSiteId +
                    "," + Document.ShipToTraderID +
                    "," + Document.TransportPurposeId +
                    "," + Document.OtherTransPJustif +
                    "," + Document.StringField1 +
                    "," + Document.StringField2 +
                    "," + Document.StringField3 +
                    "," + Document.StringField4 +
                    "," + Document.StringField5 +
                    "," + Document.StringField6 +
                    "," + Document.StringField7 +
                    "," + Document.FloatField1 +
                    "," + Document.FloatField2 +
                    "," + Document.FloatField3 +
                    "," + Document.FloatField4 +
                    "," + Document.FloatField5 +
                    "," + Document.FloatField6 +
                    "," + Document.FloatField7 +
                    "," + Document.LookupField1 +
                    "," + Document.LookupField2 +
                    "," + Document.LookupField3 +
                    "," + Document.LookupField4 +
                    "," + Document.LookupField5 +
                    "," + Document.LookupField6 +
                    "," + Document.LookupField7 +
                    "," + Document.DateField1 +
                    "," + Document.DateField2 +
                    "," + Document.DateField3 +
                    "," + Document.DateField4 +
                    "," + Document.BooleanField1 +
                    "," + Document.BooleanField2 +
                    "," + Document.BooleanField3 +
                    "," + Document.BooleanField4 +
                    "," + Document.FinDocumentId +
                    "," + Document.OilRegCode +
                    "," + Document.TIN +
                    "," + Document.ElectrCompPayCode +
                    "," + Document.OilTransportMean +
                    "," + Document.OilTransMeanDescr +
                    "," + Document.WorkShiftId +
                    "," + Document.MDConError +
                    "," + Document.EpAuthCode +
                    "," + Document.EpSendStatus +
                    "," + Document.SubmitsTaxInfo +
                    "," + Document.AADEMark +
                    "," + Document.AADEUniqueId +
                    "," + Document.AADEQRCode +
                    "," + Document.AADECancelMark +
                    "," + Document.AADETransFailure +
                    "," + Document.DrugstoreCreatedCoetId +
                    "," + Document.DrugstoreCreatedDnumId +
                    ","+Document.IsPrinted+
                    ","+Document.InvoiceDelStatus+
                    ","+Document.InvoiceRegStatus+

                    ")" +
                    "  VALUES ("
                    + "@" + DocumentId
                    + ",@" + TradeEntryId
                    + ",@" + CompanyId
                    + ",@" + CompanySiteId
                    + ",@" + DocumentTypeId
                    + ",@" + CustomerId
                    + ",@" + PaymentTermId
                    + ",@" + ShippingMethodId
                    + ",@" + WarehouseId
                    + ",@" + WarehouseLocationId
                    + ",@" + MediatorRoleId
                    + ",@" + TraderId
                    + ",@" + TraderSiteId
                    + ",@" + CustomerSiteId
                    + ",@" + TraderVATStatusId
                    + ",@" + CurrencyId
                    + ",@" + Document.DocumentNumber
                    + ",@" + DocumentDate
                    + ",@" + DeliveryDate
                    + ",@" + Comments
                    + ",@" + Payable
                    + ",@" + Document.TotalValue
                    + ",@" + Document.TotalDiscountValue
                    + ",@" + Document.TotAftDiscNetValue
                    + ",@" + Document.TotalGrossValue
                    + ",@" + Document.TotalQuantity
                    + ",@" + Document.TotAftDiscVATValue
                    + ",@" + Document.Latitude
                    + ",@" + Document.Longitude
                    + ",@" + Document.DeliveryAddressId
                    + ",@" + Document.RecordStatus
                    + ",@" + Document.ContractId
                    + ",@" + Document.HeaderDiscountPerc
                    + ",@" + Document.HeaderDiscountValue
                    + ",@" + Document.DocumentNumberingId
                    + ",@" + Document.DocumentCode
                    + ",@" + Document.RefDocumentCode
                    + ",@" + Document.EntryStatus
                    + ",@" + CPApplied
                    + ",@" + TotalNetValue
                    + ",@" + TotalNetVATValue
                    + " ,@" + Document.InUse
                    + ",@" + Document.Justification
                    + ",@" + Document.Status
                    + ",@" + Document.CancelledDocumentId
                    + ",@" + Document.ServerCalculated
                    + ",@" + Document.TotalExtraChargesValue
                    + ",@" + Document.TotalExtraChargesVATValue
                    + ",@" + Document.TotalRetentionsValue
                    + ",@" + Document.TotalTaxValue
                    + ",@" + Document.TotalTaxVATValue
                    + ",@" + Document.ExecutionDate
                    + ",@" + Document.ShipCustomerId
                    + ",@" + Document.ShipCustomerSiteId
                    + ",@" + Document.OrderedByCustomerId
                    + ",@" + Document.OrderedByCustomerSiteId
                    + ",@" + Document.OrderedByTraderId
                    + ",@" + Document.OrderedByTraderSiteId
                    + ",@" + Document.ShipToTraderID
                    + ",@" + Document.TransportPurposeId
                    + ",@" + Document.OtherTransPJustif
                    + ",@" + Document.StringField1
                    + ",@" + Document.StringField2
                    + ",@" + Document.StringField3
                    + ",@" + Document.StringField4
                    + ",@" + Document.StringField5
                    + ",@" + Document.StringField6
                    + ",@" + Document.StringField7
                    + ",@" + Document.FloatField1
                    + ",@" + Document.FloatField2
                    + ",@" + Document.FloatField3
                    + ",@" + Document.FloatField4
                    + ",@" + Document.FloatField5
                    + ",@" + Document.FloatField6
                    + ",@" + Document.FloatField7
                    + ",@" + Document.LookupField1
                    + ",@" + Document.LookupField2
                    + ",@" + Document.LookupField3
                    + ",@" + Document.LookupField4
                    + ",@" + Document.LookupField5
                    + ",@" + Document.LookupField6
                    + ",@" + Document.LookupField7
                    + ",@" + Document.DateField1
                    + ",@" + Document.DateField2
                    + ",@" + Document.DateField3
                    + ",@" + Document.DateField4
                    + ",@" + Document.BooleanField1
                    + ",@" + Document.BooleanField2
                    + ",@" + Document.BooleanField3
                    + ",@" + Document.BooleanField4
                    + ",@" + Document.FinDocumentId
                    + ",@" + Document.OilRegCode
                    + ",@" + Document.TIN
                    + ",@" + Document.ElectrCompPayCode
                    + ",@" + Document.OilTransportMean
                    + ",@" + Document.OilTransMeanDescr
                    + ",@" + Document.WorkShiftId
                    + ",@" + Document.MDConError
                    + ",@" + Document.EpAuthCode
                    + ",@" + Document.EpSendStatus
                    + ",@" + Document.SubmitsTaxInfo
                    + ",@" + Document.AADEMark
                    + ",@" + Document.AADEUniqueId
                    + ",@" + Document.AADEQRCode
                    + ",@" + Document.AADECancelMark
                    + ",@" + Document.AADETransFailure
                    + ",@" + Document.DrugstoreCreatedCoetId
                    + ",@" + Document.DrugstoreCreatedDnumId
                    +",@"+Document.IsPrinted
                    +",@"+Document.InvoiceDelStatus
                    +",@"+Document.InvoiceRegStatus

                    + ")";
    /**
     * EftTransactions and EntriesRelations are names declared beside the columns, but neither is
     * part of the header insert or delete.
     */
    public static final String EftTransactions = "EftTransactions";
    public static final String EntriesRelations = "EntriesRelations";
    /**
     * JobId is not among the 111 insert columns, so a row written by SQL_DOC_HEADER_INSERT gets no
     * value for it from that statement.
     */
    public static final String JobId = "JobId";
    /**
     * The insert can use constants declared from here down only because they are compile-time
     * constants read through the class name, so the whole SQL text is fixed at compile time. If
     * any of them stopped being a constant, the insert would read it before it is set and embed
     * the text null.
     */
    public static final String ExecutionDate ="ExecutionDate";
    public static final String ShipCustomerId ="ShipToCustomerID";
    public static final String ShipCustomerSiteId ="ShipToCustomerSiteID";

    public static final String OrderedByCustomerId ="OrderedByCustomerID";
    public static final String OrderedByCustomerSiteId ="OrderedByCustomerSiteID";
    public static final String OrderedByTraderId ="OrderedByTraderID";
    public static final String OrderedByTraderSiteId ="OrderedByTraderSiteID";
    public static final String ShipToTraderID ="ShipToTraderID";
    /**
     * TransportPurposeId and OtherTransPJustif are insert columns 60 and 61 and come just before
     * the numbered generic fields.
     */
    public static final String TransportPurposeId= "TransportPurposeId";
    public static final String OtherTransPJustif ="OtherTransPJustif";

    /**
     * OilRegCode and WorkShiftId are declared together, but in the insert they are columns 92 and
     * 97, with TIN and three other names between them.
     */
    public static final String OilRegCode= "OilRegCode";
    public static final String WorkShiftId= "WorkShiftId";
    public static final String Justification= "Justification";
    public static final String Status= "Status";
    /**
     * TotAftDiscNetValue and TotAftDiscVATValue are separate insert columns 24 and 27, with
     * TotalGrossValue and TotalQuantity between them. TotalNetValue and TotalNetVATValue are other
     * columns, at 40 and 41.
     */
    public static final String TotAftDiscNetValue= "TotAftDiscNetValue";
    public static final String HeaderDiscountPerc= "HeaderDiscountPerc";
    public static final String HeaderDiscountValue= "HeaderDiscountValue";
    public static final String TotAftDiscVATValue= "TotAftDiscVATValue";
    /**
     * CancelledDocumentId and ServerCalculated are insert columns 45 and 46, after Status and
     * before the extra-charge totals.
     */
    public static final String CancelledDocumentId= "CancelledDocumentId";
    public static final String ServerCalculated= "ServerCalculated";
    /**
     * The five totals from TotalExtraChargesValue to TotalTaxVATValue fill insert columns 47 to 51
     * in the order declared here.
     */
    public static final String TotalExtraChargesValue= "TotalExtraChargesValue";
    public static final String TotalExtraChargesVATValue= "TotalExtraChargesVATValue";
    public static final String TotalRetentionsValue= "TotalRetentionsValue";
    public static final String TotalTaxValue= "TotalTaxValue";
    public static final String TotalTaxVATValue= "TotalTaxVATValue";
    /**
     * CalcId is not part of the header insert, unlike the names declared around it.
     */
    public static final String CalcId= "CalcId";
    public static final String TIN= "TIN";
    /**
     * InUse is insert column 42. Its entry in both lists has an extra space, which the SQL
     * ignores.
     */
    public static final String InUse="InUse";
    /**
     * The generic fields are seven String, seven Float, seven Lookup, four Date and four Boolean,
     * 29 in all. They fill insert columns 62 to 90 in this same group and number order.
     */
    public static final String StringField1="StringField1";
    public static final String StringField2="StringField2";
    public static final String StringField3="StringField3";
    public static final String StringField4="StringField4";
    public static final String StringField5="StringField5";
    public static final String StringField6="StringField6";
    public static final String StringField7="StringField7";

    /**
     * DocumentLine declares the same numbered field names with the same values, so both tables use
     * identical column names here while each class builds its own statement.
     */
    public static final String FloatField1="FloatField1";
    public static final String FloatField2="FloatField2";
    public static final String FloatField3="FloatField3";
    public static final String FloatField4="FloatField4";
    public static final String FloatField5="FloatField5";
    public static final String FloatField6="FloatField6";
    public static final String FloatField7="FloatField7";

    public static final String LookupField1="LookupField1";
    public static final String LookupField2="LookupField2";
    public static final String LookupField3="LookupField3";
    public static final String LookupField4="LookupField4";
    public static final String LookupField5="LookupField5";
    public static final String LookupField6="LookupField6";
    public static final String LookupField7="LookupField7";

    public static final String DateField1="DateField1";
    public static final String DateField2="DateField2";
    public static final String DateField3="DateField3";
    public static final String DateField4="DateField4";

    /**
     * BooleanField4 is column 90, the last generic field. FinDocumentId follows it as column 91.
     */
    public static final String BooleanField1="BooleanField1";
    public static final String BooleanField2="BooleanField2";
    public static final String BooleanField3="BooleanField3";
    public static final String BooleanField4="BooleanField4";
    public static final String FinDocumentId="FinDocumentId";
    /**
     * ElectrCompPayCode, OilTransportMean and OilTransMeanDescr are insert columns 94 to 96,
     * between TIN and WorkShiftId.
     */
    public static final String ElectrCompPayCode= "ElectrCompPayCode";
    public static final String OilTransportMean= "OilTransportMean";
    public static final String OilTransMeanDescr= "OilTransMeanDescr";
    public static final String MDConError= "MDConError";
    /**
     * FinEntryInfo does not appear in either statement of this class.
     */
    public static final String FinEntryInfo="FinEntryInfo";
    /**
     * DocumentCode and RefDocumentCode are declared here but are insert columns 36 and 37, between
     * DocumentNumberingId and EntryStatus.
     */
    public static final String DocumentCode="DocumentCode";
    public static final String RefDocumentCode="RefDocumentCode";
    /**
     * EpAuthCode, EpSendStatus and SubmitsTaxInfo are insert columns 99 to 101, right after
     * MDConError.
     */
    public static final String EpAuthCode="EpAuthCode";
    public static final String EpSendStatus="EpSendStatus";
    public static final String SubmitsTaxInfo= "SubmitsTaxInfo";

    /**
     * Integer codes 1, 2 and 3. Nothing in this class ties them to a column, so where they are
     * stored depends on the code that uses them.
     */
    public static final int STATUS_NORMAL=1;
    public static final int STATUS_CANCELLED=2;
    public static final int STATUS_CANCELLING=3;

    public static final String AADEMark="AADEMARK";
    public static final String AADEUniqueId="AADEUNIQUEID";
    public static final String AADEQRCode="AADEQRCODE";
    public static final String AADECancelMark="AADECANCELMARK";
    public static final String AADETransFailure="AADETRANSFAILURE";
    /**
     * The two Drugstore names are insert columns 107 and 108.
     */
    public static final String DrugstoreCreatedCoetId="DrugstoreCreatedCoetId";
    public static final String DrugstoreCreatedDnumId="DrugstoreCreatedDnumId";
    /**
     * IsPrinted, InvoiceDelStatus and InvoiceRegStatus are the last three columns, 109 to 111. A
     * column appended later goes after InvoiceRegStatus in both lists of the insert.
     */
    public static final String IsPrinted="IsPrinted";
    public static final String InvoiceDelStatus="InvoiceDelStatus";
    public static final String InvoiceRegStatus="InvoiceRegStatus";

    /**
     * Removes only the header row whose DocumentId equals the bound value. Lines and discounts
     * have their own deletes keyed on DocumentId in DocumentLine and DocumentDiscount. With no
     * matching row it deletes nothing and raises no error.
     */
    public static final String SQL_DOC_HEADER_DELETE =
            "DELETE FROM Documents" +
                    " WHERE " + DocumentId + "=@" + DocumentId;


}
