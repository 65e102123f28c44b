/*
 * Exercises DBManagerImpl on one single-thread dispatcher. It covers building a database from the
 * .tbl schema files read with the app's TableInfo adapter, running Migration steps between
 * versions, binding and reading query rows, and sharing one open database across connections.
 * Every read of `dbm` builds a new manager, so a test that needs one manager across calls stores
 * it in a local first. Several tests call without a DBInfo, and so use the manager's default
 * database.
 */
package gr.dorbeno.sfa.data.db

import android.app.Application
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The coroutine database layer: schema creation from the table files, a migration step, a query, shared connections. */
@RunWith(RobolectricTestRunner::class)
class DatabaseLayerTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** One thread for the database, as the workers give it: a transaction belongs to its thread. */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * A getter, not a stored value: each access returns a new DBManagerImpl on the same
     * dispatcher.
     */
    private val dbm get() = DBManagerImpl(app, dispatcher)

    private val moshi: Moshi = Moshi.Builder()
        .add(ColumnTypeJsonAdapter())
        .add(UUIDJsonAdapter())
        .add(DateJsonAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Every .tbl file of anew/schema, read through the app's own TableInfo adapter. The files are
     * taken from the source assets folder, which the build runs the tests beside.
     */
    private fun schemaFromAssets(): List<TableInfo> {
        // Tries the path from the module's parent first, then from the module itself; `first`
        // throws if neither is a folder.
        val folder = listOf("../src/main/assets/anew/schema", "src/main/assets/anew/schema")
            .map(::File).first { it.isDirectory }
        val files = folder.listFiles().orEmpty().filter { it.name.endsWith(".tbl") }
        assertTrue("no table files in assets", files.isNotEmpty())
        val adapter = moshi.adapter(TableInfo::class.java).lenient()
        // A leading byte-order mark is removed before decoding, and `!!` fails the test on a file
        // that decodes to null.
        return files.map { file -> adapter.fromJson(file.readText(Charsets.UTF_8).removePrefix("\uFEFF"))!! }
    }

    @Test
    fun createsEveryTableOfTheSchemaFiles() = runBlocking {
        val schema = schemaFromAssets()
        val info = DBInfo("schema-test.db", 1)

        val created = dbm.createDatabase(info, schema)
        assertFalse(created.toString(), created.hasError)

        // Names are lowercased on both sides, so a file's spelling of a table name doesn't need to
        // match SQLite's case.
        val names = dbm.runInConnection(info) { db -> db.getTableNames() }.getOrThrow.map { it.lowercase() }
        schema.forEach { table -> assertTrue("${table.name} missing", table.name.lowercase() in names) }

        // The columns come out as the file declares them
        val activities = schema.first { it.name.equals("Activities", true) }
        val tableInfo = dbm.runInConnection(info) { db -> db.getTableInfo("Activities") }.getOrThrow!!
        // Column names are compared as sets, so order and case don't matter.
        assertEquals(activities.columns.map { it.name.lowercase() }.toSet(), tableInfo.columns.map { it.name.lowercase() }.toSet())
    }

    @Test
    fun migrationStepAddsThePrefsTable() = runBlocking {
        val migration = Migration(dbm)
        // Step 147 to 148 needs a migration, while 148 to 149 does not.
        assertTrue(migration.needsMigration(147, 148))
        assertFalse(migration.needsMigration(148, 149))

        val progress = mutableListOf<Int>()
        // The callback gathers the progress values the run reports; they are not asserted.
        val result = migration.runMigration(147, 148) { progress += it }
        assertFalse(result.toString(), result.hasError)

        val names = dbm.runInConnection { db -> db.getTableNames() }.getOrThrow
        assertTrue(names.any { it.equals("Prefs", true) })
    }

    @Test
    fun theConfigsRebuildOf143KeepsEachCompanysOnlineReceipts() = runBlocking {
        val configs = schemaFromAssets().filter { it.name.equals("Configs", true) }
        // Only the Configs table is created, in the manager's default database.
        assertFalse(dbm.createDatabase(schema = configs).hasError)
        // One Configs row: company C1 with onlineReceipts set to 1.
        dbm.runInConnection { db -> db.exec("INSERT INTO Configs(CompanyId, onlineReceipts) VALUES (?, ?)", "C1", 1) }.getOrThrow

        val result = Migration(dbm).runMigration(142, 143) { }
        assertFalse(result.toString(), result.hasError)
        // After the 142 to 143 step, C1 still reads 1.
        assertEquals(1, dbm.runInConnection { db -> db.scalarInt("SELECT onlineReceipts FROM Configs WHERE CompanyId = ?", arrayOf("C1")) }.getOrThrow)
    }

    @Test
    fun aFailedMigrationStepFailsTheRunThoughLaterStepsWouldPass() = runBlocking {
        val configs = schemaFromAssets().filter { it.name.equals("Configs", true) }
        assertFalse(dbm.createDatabase(schema = configs).hasError)
        // 137 rebuilds CrmContracts, which this database lacks; 140, 143 and 148 would pass
        val result = Migration(dbm).runMigration(136, 148) { }
        // The run reports an error as soon as one step fails, even though later steps would
        // succeed.
        assertTrue(result.hasError)
    }

    @Test
    fun queryReturnsBoundRowsThroughTheManager() = runBlocking {
        // The third argument runs on creation and makes the Items table this test fills.
        val info = DBInfo("query-test.db", 1, { db ->
            db.execSQL("CREATE TABLE Items(ItemId TEXT PRIMARY KEY NOT NULL, Description TEXT, Price REAL)")
        })
        val manager = dbm
        manager.runInConnection(info) { db ->
            db.exec("INSERT INTO Items(ItemId, Description, Price) VALUES (?, ?, ?)", "A1", "Coffee 'Arabica'", 4.5)
            db.exec("INSERT INTO Items(ItemId, Description, Price) VALUES (?, ?, ?)", "B2", null, 1.25)
        }.getOrThrow

        val rows = manager.runInConnection(info) { db ->
            val cursor = db.query("SELECT ItemId, Description, Price FROM Items WHERE Price > ? ORDER BY ItemId", arrayOf("1")).getOrThrow
            val found = mutableListOf<Triple<String?, String?, Double>>()
            while (cursor.moveToNext()) {
                // `optString` reads the nullable Description as null for B2, where `getString` is
                // used for the required ItemId.
                found += Triple(cursor.getString("ItemId"), cursor.optString("Description"), cursor.getDouble("Price"))
            }
            cursor.close()
            // The block must itself return a Result, which `runInConnection` passes back.
            gr.dorbeno.sfa.data.Result.success(found)
        }.getOrThrow

        assertEquals(listOf(Triple("A1", "Coffee 'Arabica'", 4.5), Triple("B2", null, 1.25)), rows)

        // `scalar` takes the expected type; one row has ItemId B2.
        val count = manager.runInConnection(info) { db -> db.scalar("SELECT count(*) FROM Items WHERE ItemId = ?", Int::class, "B2") }.getOrThrow
        assertEquals(1, count)
    }

    @Test
    fun oneCallersCloseLeavesTheSharedDatabaseToTheOthers() = runBlocking {
        val info = DBInfo("shared-test.db", 1, { db -> db.execSQL("CREATE TABLE Items(ItemId TEXT)") })
        val manager = dbm
        // Both calls use the same DBInfo on one manager.
        val first = manager.openConnection(info).getOrThrow
        val second = manager.openConnection(info).getOrThrow
        first.close()
        // The second connection still answers after the first one's `close`.
        assertEquals(0, second.scalarInt("SELECT count(*) FROM Items").getOrThrow)

        // The last user's close still closes it between uses, also when that use ended with its transaction (the import's)
        val importing = manager.openConnection(info).getOrThrow
        second.close()
        // The database stays open after `second.close()` because `importing` still holds it.
        assertTrue((importing as DatabaseImpl).db.isOpen)
        importing.beginTransaction().getOrThrow.commit().getOrThrow
        // Committing the last holder's transaction closes the database.
        assertFalse(importing.db.isOpen)
    }
}
