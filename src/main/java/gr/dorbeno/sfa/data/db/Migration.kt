/*
 * Brings a local SQLite schema forward from one stored version to a newer one by running batches
 * of SQL statements keyed by the version they reach. needsMigration and runMigration select the
 * same entries: every key greater than from and no greater than to. runMigration runs each
 * selected batch through doMigration, and doMigration sends the statements to DBManager inside one
 * runInTransaction call. Progress flows back through two callbacks, one per statement within a
 * batch and one scaled across batches. Once ignore() is called, the instance reports that nothing
 * needs migrating and treats every run as an immediate success.
 */
package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.data.Result

/**
 * The DBManager is used only by doMigration, which executes the SQL statements through it.
 */
class Migration (private val dbm: DBManager) {

    /**
     * Set only by ignore() and never cleared, so after that call both public checks return early
     * for the rest of this instance's life.
     */
    private var ignoreMigration = false

    // Database version to the SQL commands that bring the schema up to that version
    private val migrations: Map<Int, List<String>> by lazy {
         // The map is built on first access. runMigration runs entries in the order they are
         // written here and does not sort them, so any new version must be appended below the
         // highest existing key.
         mapOf(
            // Recreates Configs with a primary key and a foreign key to Companies
            124 to listOf(
                "PRAGMA foreign_keys = 0;",
                "CREATE TABLE configs_temp_table AS SELECT * FROM Configs;",
                "DROP TABLE Configs;",
                "CREATE TABLE Configs( CompanyId TEXT NOT NULL,Description TEXT, xVan INTEGER NOT NULL DEFAULT 0,module INTEGER NOT NULL DEFAULT 0,merch INTEGER NOT NULL DEFAULT 0, online INTEGER NOT NULL DEFAULT 0, DocumentExecutionDateAddDays INTEGER NOT NULL DEFAULT 1, DeviceCalendarMassActivityType TEXT, ActivityAverageDuration INTEGER NOT NULL DEFAULT -1, ActivityAverageMeantimeDuration  INTEGER NOT NULL DEFAULT -1, DefaultActivityTypes TEXT, ItemCategories TEXT, ForceUpdCurrentNums INTEGER NOT NULL DEFAULT 0, ShiftsEnabled INTEGER NOT NULL DEFAULT 0, ShiftsDenyMultiple INTEGER NOT NULL DEFAULT 0, ShiftsMandatory INTEGER NOT NULL DEFAULT 0, UserCanEditOtherOwnersActivities INTEGER NOT NULL DEFAULT 0, AutoSendFinDocs INTEGER NOT NULL DEFAULT 0, OnlineOpenItems INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (CompanyId), FOREIGN KEY (CompanyId) REFERENCES Companies (CompanyId));",
                "INSERT INTO Configs ( CompanyId,Description,xVan,module,merch,online,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,AutoSendFinDocs,OnlineOpenItems) SELECT CompanyId,Description,xVan,module,merch,online,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,AutoSendFinDocs,OnlineOpenItems  FROM configs_temp_table;",
                "DROP TABLE configs_temp_table;",
                "PRAGMA foreign_keys = 1;"
            ),

            // The only difference from 124 is onlineReceipts INTEGER NOT NULL DEFAULT 0, after online
            135 to listOf(
                "PRAGMA foreign_keys = 0;",
                "CREATE TABLE configs_temp_table AS SELECT * FROM Configs;",
                "DROP TABLE Configs;",
                "CREATE TABLE Configs( CompanyId TEXT NOT NULL,Description TEXT, xVan INTEGER NOT NULL DEFAULT 0,module INTEGER NOT NULL DEFAULT 0,merch INTEGER NOT NULL DEFAULT 0, online INTEGER NOT NULL DEFAULT 0,  onlineReceipts INTEGER NOT NULL DEFAULT 0, DocumentExecutionDateAddDays INTEGER NOT NULL DEFAULT 1, DeviceCalendarMassActivityType TEXT, ActivityAverageDuration INTEGER NOT NULL DEFAULT -1, ActivityAverageMeantimeDuration  INTEGER NOT NULL DEFAULT -1, DefaultActivityTypes TEXT, ItemCategories TEXT, ForceUpdCurrentNums INTEGER NOT NULL DEFAULT 0, ShiftsEnabled INTEGER NOT NULL DEFAULT 0, ShiftsDenyMultiple INTEGER NOT NULL DEFAULT 0, ShiftsMandatory INTEGER NOT NULL DEFAULT 0, UserCanEditOtherOwnersActivities INTEGER NOT NULL DEFAULT 0, AutoSendFinDocs INTEGER NOT NULL DEFAULT 0, OnlineOpenItems INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (CompanyId), FOREIGN KEY (CompanyId) REFERENCES Companies (CompanyId));",
                "INSERT INTO Configs ( CompanyId,Description,xVan,module,merch,online,onlineReceipts,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,AutoSendFinDocs,OnlineOpenItems) SELECT CompanyId,Description,xVan,module,merch,online,0,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,AutoSendFinDocs,OnlineOpenItems  FROM configs_temp_table;",
                "DROP TABLE configs_temp_table;",
                "PRAGMA foreign_keys = 1;"
            ),

            // Recreates CrmContracts with RecordStatus, existing rows get status 7
            137 to listOf(
                "PRAGMA foreign_keys = 0;",
                "CREATE TABLE contracts_temp_table AS SELECT *  FROM CrmContracts;",
                "DROP TABLE CrmContracts;",
                "CREATE TABLE CrmContracts (    CrmContractId       TEXT    NOT NULL,    Code                TEXT    NOT NULL,    Description         TEXT,    ItemId              TEXT,    AccountId           TEXT,    SiteAddressID       TEXT,    ErpTransLinkId      TEXT,    ContractHours       REAL    NOT NULL,    StartHours          REAL    NOT NULL,    Start               TEXT    NOT NULL,    Finish              TEXT    NOT NULL,    Active              INTEGER,    ActiveDate          TEXT    NOT NULL,    CompanyId           TEXT,    PartnerId           TEXT,    SerialNumber        TEXT,    ReferenceNumber     TEXT,    ParentContractId    TEXT,    AddressId           TEXT,    ContractVisits      INTEGER,    ContractStartVisits INTEGER,    ContractUnits       INTEGER,    ContractStartUnits  INTEGER,    ContractAmount      REAL,    ContractStartAmount REAL,    Location            TEXT,    PurcPrice           REAL,    AttributeGroupId    TEXT,    RecordStatus        INTEGER NOT NULL                                DEFAULT (0),    PRIMARY KEY (        CrmContractId    ));",
                "INSERT INTO CrmContracts (  CrmContractId,  Code,  Description,  ItemId,  AccountId,  SiteAddressID,  ErpTransLinkId,  ContractHours,  StartHours,  Start,  Finish,  Active,  ActiveDate,  CompanyId,  PartnerId,  SerialNumber,  ReferenceNumber,  ParentContractId,  AddressId,  ContractVisits,  ContractStartVisits,  ContractUnits,  ContractStartUnits,  ContractAmount,  ContractStartAmount,  Location,  PurcPrice, RecordStatus)  SELECT CrmContractId,Code,Description,ItemId,AccountId,SiteAddressId,ErpTransLinkId,ContractHours,StartHours,Start,Finish,Active,ActiveDate,CompanyId,PartnerId,SerialNumber,ReferenceNumber,ParentContractId,AddressId,ContractVisits,ContractStartVisits,ContractUnits,ContractStartUnits,ContractAmount,ContractStartAmount,Location,PurcPrice,7       FROM contracts_temp_table;",
                "DROP TABLE contracts_temp_table;",
                "PRAGMA foreign_keys = 1;"
            ),

            140 to listOf(
                "CREATE TABLE IF NOT EXISTS POSTransactions (" +
                    "   timeStamp INTEGER NOT NULL," +
                    "actionKey TEXT NOT NULL," +
                    "transactionId TEXT," +
                    "provider INTEGER, " +
                    "web INTEGER, " +
                    "eftTransId TEXT," +
                    "tradeEntryId TEXT," +
                    "dateTime TEXT," +
                    "cardNum TEXT," +
                    "workPostId TEXT," +
                    "efpId TEXT," +
                    "installments INTEGER," +
                    "isIris INTEGER," +
                    "refundId TEXT," +
                    "voidId TEXT, " +
                    " PRIMARY KEY (actionKey) );"
            ),

            // Same as 135, with an added AppointmentsMerchandisingCompletionRequired column
            143 to listOf(
                "PRAGMA foreign_keys = 0;",
                "CREATE TABLE configs_temp_table AS SELECT * FROM Configs;",
                "DROP TABLE Configs;",
                "CREATE TABLE Configs( CompanyId TEXT NOT NULL,Description TEXT, xVan INTEGER NOT NULL DEFAULT 0,module INTEGER NOT NULL DEFAULT 0,merch INTEGER NOT NULL DEFAULT 0, online INTEGER NOT NULL DEFAULT 0,  onlineReceipts INTEGER NOT NULL DEFAULT 0, DocumentExecutionDateAddDays INTEGER NOT NULL DEFAULT 1, DeviceCalendarMassActivityType TEXT, ActivityAverageDuration INTEGER NOT NULL DEFAULT -1, ActivityAverageMeantimeDuration  INTEGER NOT NULL DEFAULT -1, DefaultActivityTypes TEXT, ItemCategories TEXT, ForceUpdCurrentNums INTEGER NOT NULL DEFAULT 0, ShiftsEnabled INTEGER NOT NULL DEFAULT 0, ShiftsDenyMultiple INTEGER NOT NULL DEFAULT 0, ShiftsMandatory INTEGER NOT NULL DEFAULT 0, UserCanEditOtherOwnersActivities INTEGER NOT NULL DEFAULT 0, AppointmentsMerchandisingCompletionRequired INTEGER NOT NULL DEFAULT 0, AutoSendFinDocs INTEGER NOT NULL DEFAULT 0, OnlineOpenItems INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (CompanyId), FOREIGN KEY (CompanyId) REFERENCES Companies (CompanyId));",
                "INSERT INTO Configs ( CompanyId,Description,xVan,module,merch,online,onlineReceipts,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,AppointmentsMerchandisingCompletionRequired,AutoSendFinDocs,OnlineOpenItems) SELECT CompanyId,Description,xVan,module,merch,online,onlineReceipts,DocumentExecutionDateAddDays,DeviceCalendarMassActivityType,ActivityAverageDuration,ActivityAverageMeantimeDuration,DefaultActivityTypes,ItemCategories,ForceUpdCurrentNums,ShiftsEnabled,ShiftsDenyMultiple,ShiftsMandatory,UserCanEditOtherOwnersActivities,0,AutoSendFinDocs,OnlineOpenItems  FROM configs_temp_table;",
                "DROP TABLE configs_temp_table;",
                "PRAGMA foreign_keys = 1;"
            ),

            // Key-value store for preferences
            148 to listOf(
                "CREATE TABLE `Prefs` " +
                    "(`Key` TEXT NOT NULL," +
                    "`Value` TEXT, " +
                    "  PRIMARY KEY (`Key`));"
            )
        )
    }


    /**
     * For example, from 135 and to 143 matches keys 137, 140 and 143, so the result is true. From
     * 148 and to 150 matches nothing, so the result is false.
     */
    fun needsMigration(from: Int, to: Int): Boolean {
        // Sanity checks, can't migrate non-positive version or if migration is to be ignored
        if (from <= 0 || ignoreMigration) {
            // A from of 0 or below gives false even if keys fall within the range, although
            // runMigration itself has no such check.
            return false
        }

        // From version bigger than 'from', up to and including version 'to'
        return migrations.keys.any { it >= from + 1 && it <= to }
    }

    // Runs all needed migrations in order
    // Reports progress at a range of 0..100
    suspend fun runMigration(from: Int, to: Int, progress: ((progress: Int) -> Unit)): Result<Unit> {
        // The progress callback is never invoked on this path, so a caller that waits for progress
        // to reach some value gets no updates.
        if (ignoreMigration) {
            // An ignored run counts as a success even if migrations fall within the range.
            return Result.success()
        }

        // Filtering the map keeps its written order, and toList turns it into (version, commands)
        // pairs. For example, from 124 and to 140 selects 135, 137 and 140, but not 124 itself.
        val someMigrations = migrations.filter { it.key >= from + 1 && it.key <= to }.toList()

        // There are no migrations to run
        if (someMigrations.isEmpty()) {
            // When nothing falls in range, for example from 148 and to 150, the method returns
            // success without ever invoking progress.
            return Result.success()
        }

        // This starting success is always overwritten, because the list is not empty at this
        // point. Progress example: with from 135 and to 143, three batches are selected and the
        // integer division gives perMigration 33. While the batch at index 1 reports 50, the
        // caller receives 1 * 33 + 33 * 50 / 100 = 33 + 16 = 49.
        var result: Result<Unit> = Result.success()

        // Calculate how much each migration affects overall progress
        val perMigration = 100 / someMigrations.count()

        // A failed migration stops the run and its failure is returned, so the later ones don't
        // run and the run is retried from the same version.
        someMigrations.forEachIndexed { iter, mig ->
            result = doMigration(mig.second) {
                // The current migration total progress to the currently migrated percentage
                progress(iter * perMigration + perMigration * it / 100)
            }
            // The return leaves runMigration itself, not just the lambda, because forEachIndexed
            // is inline. Batches that already finished are not rolled back by this method.
            if (result.hasError) return result
        }

        // Reaching this line means no batch reported an error, so this is the last batch's
        // successful result.
        return result
    }

    /**
     * The flag is set on this instance only, and no method resets it.
     */
    fun ignore() {
        // Because the flag is read at call time, calling ignore() after needsMigration has
        // returned true still turns a later runMigration into a no-op success.
        ignoreMigration = true
    }

    /**
     * Reports progress before each statement as iter * 100 / size. For the six statements of 137,
     * the reports are 0, 16, 33, 50, 66 and 83, and no 100 is sent after the last statement
     * finishes.
     */
    private suspend fun doMigration(commands: List<String>, progress: ((progress: Int) -> Unit)): Result<Unit> {
        // The try surrounds the whole runInTransaction call, so an exception thrown inside the
        // block, or by runInTransaction itself, turns into a failed Result rather than escaping.
        return try {
            // All statements of one batch run within this single runInTransaction block, and it
            // supplies the handle whose exec runs each statement.
            dbm.runInTransaction {
                // Statements run strictly in list order. For the table-rebuild batches this order
                // matters: the old rows are copied into the temp table before the old table is
                // dropped, and they are read back before the temp table is dropped.
                commands.forEachIndexed { iter, cmd ->
                    progress(iter * 100 / commands.size)
                    // Anything thrown here, by exec or by getOrThrow, leaves the loop, so the
                    // remaining statements of the batch are skipped and the catch below receives
                    // it.
                    it.exec(cmd).getOrThrow
                }
            }
        } catch (e: Throwable) {
            // Every Throwable becomes a failed Result, so runMigration learns of the failure
            // through hasError instead of an exception.
            Result.failure(e)
        }
    }
}
