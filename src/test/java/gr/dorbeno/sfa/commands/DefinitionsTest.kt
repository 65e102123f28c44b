/*
 * Walks the assets under anew, collects files by extension, and hands each kind to the parser the
 * app uses for it. Every path whose parse throws, returns null or returns false is gathered, so
 * one failing run names all of them. Further tests check the main screen's command type, the sync
 * ignore and move files, the print settings, layouts and English dictionary, and that the schema
 * files build a database. Every table and view of that built database must also exist in the
 * shipped test.db. Repositories get a client made by `client()`, whose two interceptors pass
 * requests through unchanged.
 */
package gr.dorbeno.sfa.commands

import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.commands.parsers.subviews.MapParser
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.ServiceRepositoryImpl
import gr.dorbeno.sfa.data.repos.SettingsRepository
import gr.dorbeno.sfa.data.repos.SyncRepositoryLoadIgnoredEntitiesInvokeSuspendInlinedLoadConfigurationFileToObjectClosure2x1
import gr.dorbeno.sfa.data.repos.entities.MoveEntitiesConfig
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.LookupParser
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser
import gr.dorbeno.sfa.utils.files.FileUtils
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.Executors

/** Every definition file shipped in the assets parses with the app's own parser, one test a kind. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DefinitionsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = SFAApplication.dm

    /**
     * An entry whose `list` is empty is taken as a file and kept only if it ends with `ext`;
     * anything else is walked recursively. An empty folder also lists nothing, so it is dropped
     * unless its name ends with `ext`.
     */
    private fun files(ext: String, dir: String = "anew"): List<String> = app.assets.list(dir).orEmpty().flatMap {
        val path = "$dir/$it"
        if (app.assets.list(path).isNullOrEmpty()) listOf(path).filter { p -> p.endsWith(ext) } else files(ext, path)
    }

    /** Runs [parse] over every file of the kind; a file that fails or gives nothing is named in the failure. */
    private fun parsesAll(ext: String, parse: (String) -> Any?) {
        val all = files(ext)
        assertTrue("no $ext files", all.isNotEmpty())
        // `runCatching` turns a throw into null, and a `false` result counts as a failure too.
        // This lets parsers that end in `isNotBlank` or `isNotEmpty` report an empty result.
        val failed = all.filter { path -> runCatching { parse(path) }.getOrNull().let { it == null || it == false } }
        assertEquals("$ext files that don't parse", listOf<String>(), failed)
    }

    /** Screens open through the command factory; a details screen's map tab is read by MapParser. */
    @Test
    fun screensParse() = parsesAll(".vwd") { path ->
        val text = FileUtils.readConfigFile(path)!!
        // A details screen with a map tab is checked through MapParser's query, which must not be
        // null; every other screen goes through the command factory.
        if (text.contains("<item type=\"map\"")) MapParser.getInstance().parse(text).query else CommandFactory.createCommand(path)
    }

    @Test
    fun mainScreenIsAMainCommand() = assertTrue(CommandFactory.createCommand("anew/main_screen/main_screen.vwd") is MainCommand)

    @Test
    fun batchesParse() = parsesAll(".btc") { CommandFactory.createCommand(it) as? BatchCommand }

    @Test
    fun queryModelsParse() = parsesAll(".tbd") { path -> runBlocking { dm.loadQueryInfo(path).getOrThrow }.query.isNotBlank() }

    @Test
    fun rowLayoutsParse() = parsesAll(".layout") { path ->
        CustomViewDefinitionParser().apply { parse(FileUtils.readConfigFile(path)) }.layouts?.layouts?.isNotEmpty()
    }

    /**
     * A lookup passes only when its definition carries a non-blank query.
     */
    @Test
    fun lookupsParse() = parsesAll(".lkd") { path -> LookupParser(path).apply { parse() }.definition.query?.isNotBlank() }

    @Test
    fun syncFilesParse() = runBlocking {
        // The class is invoked with `dm` and the ignore file's path in this coroutine's scope; the
        // decoded list must hold at least one entry.
        val ignored = SyncRepositoryLoadIgnoredEntitiesInvokeSuspendInlinedLoadConfigurationFileToObjectClosure2x1(dm, "anew/sync/ignore.sync").invoke(this).getOrThrow
        assertTrue(ignored.ignored.isNotEmpty())
        // Decoded leniently with the app's shared Moshi instance.
        val move = moshi.adapter(MoveEntitiesConfig::class.java).lenient().fromJson(dm.loadConfigurationFileData("anew/sync/move.sync").getOrThrow)!!
        assertTrue(move.entities.isNotEmpty())
    }

    @Test
    fun printingAndDictionaryParse() = runBlocking {
        val repo = SettingsRepository(app, DBManagerImpl(app, AppDispatchers.IO), FileManager(app, app.filesDir), AppPreferences(app), client(), gr.dorbeno.sfa.data.bt.BTManager(app))
        // Both loaders return a Result, and each must carry a non-empty collection.
        assertTrue(repo.loadPrintSettings(true, "anew/printing/settings.xml").getOrThrow.isNotEmpty())
        assertTrue(repo.loadPrintLayouts("anew/printing/layouts.xml").getOrThrow.isNotEmpty())
        Localization.load(dm.loadConfigurationFileData("localization/dictionary.en").getOrThrow) {}
        assertTrue(Localization.isLoaded())
        Localization.reset() // the next test's start loads its own
    }

    /** The schema files build an empty database through createEmptyDatabase; the shipped test.db holds the same tables. */
    @Test
    fun schemaBuildsTheEmptyDatabase() = runBlocking {
        val dbm = DBManagerImpl(app, Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        val repo = ServiceRepositoryImpl(app, dbm, FileManager(app, app.filesDir), AppPreferences(app), client(), AppDispatchers, "schema-test.db")
        repo.createEmptyDb().getOrThrow
        val built = tables(app.getDatabasePath("schema-test.db"))
        // The shipped database is copied out of the assets into the cache so SQLiteDatabase can
        // open it by path.
        val shipped = File(app.cacheDir, "shipped.db").also { f -> app.assets.open("test.db").use { it.copyTo(f.outputStream()) } }
        // Schema names are reduced to lowercase table names, e.g. "anew/schema/Activities.tbl"
        // becomes "activities", to match `tables()`.
        val schemaFiles = files(".tbl", "anew/schema").map { it.substringAfterLast('/').removeSuffix(".tbl").lowercase() }.toSet()
        assertTrue(built.containsAll(schemaFiles))
        // Only tables of the built database that are absent from the shipped one are listed. The
        // shipped file may hold extra tables, but never fewer.
        assertEquals(listOf<String>(), (built - tables(shipped)).sorted())
    }

    /**
     * Lowercased names of all tables and views in the file; the sequence ends at the first
     * `moveToNext` that returns false.
     */
    private fun tables(file: File): Set<String> = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("select name from sqlite_master where type in ('table', 'view')", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0).lowercase() else null }.toSet()
        }
    }

    private fun client() = AppClient(Interceptor { it.proceed(it.request()) }, Interceptor { it.proceed(it.request()) })
}
