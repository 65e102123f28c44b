package gr.dorbeno.sfa.data.repos

import android.content.Intent
import android.net.Uri
import gr.dorbeno.sfa.activities.pos.model.POSProvider
import gr.dorbeno.sfa.activities.pos.model.POSType
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.ViewInfo
import gr.dorbeno.sfa.utils.moshi
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AppRepository protected constructor(
    protected val dbm: DBManager,
    protected val dispatchers: IDispatchers
) {

  companion object {
    @JvmStatic
    protected val INSERT_ERROR_DB: String = "ERROR_ON_INSERT"
  }

  /**
   * Returns the list of POS types defined in the EFTDevices table
   */
  suspend fun getProviders(): Result<List<POSType>> {

    return try {
      val list = ArrayList<POSType>()
      // Any failure while loading or reading rows is caught below and returned as a failure rather
      // than thrown.
      loadQuery("SELECT * FROM EFTDevices").getOrThrow.forEach {
        val providerId = it["EFTProvider"] ?: return@forEach
        // A provider id that isn't an integer, or that toProvider can't map, drops the row instead
        // of failing the whole list.
        val provider = POSProvider.toProvider(providerId.toIntOrNull() ?: return@forEach) ?: return@forEach
        // A missing IsWeb column skips the row; any value other than "1" counts as not web.
        val isWeb = (it["IsWeb"] ?: return@forEach) == "1"
        // An Other provider is kept only when it is a web device; a non-web Other row is skipped.
        if (provider is POSProvider.Other && !isWeb) {
          return@forEach
        }
        // With no Description, a label is built from the provider and web flag, e.g.
        // "Provider:<provider> - web:true".
        val description = it["Description"] ?: "Provider:$provider - web:$isWeb"
        list.add(POSType(provider, isWeb, description))
      }
      Result.success(list)
    } catch (err: Throwable) {
      Result.failure(err)
    }
  }

  /**
   * Returns the translation of the given string
   */
  fun getString(text: String, vararg params: String): String = translator.translate(text, *params)

  /**
   * Returns the first column of the first row of the result as a [ByteArray]
   */
  protected suspend fun loadByteArray(query: String, args: Array<String>): Result<ByteArray> {
    return dbm.runInConnection {
      // An empty result turns into a NullPointerException here, so callers should expect a failure
      // when no row matches.
      loadBytes(query, args).getOrNull()!!
    }
  }

  /**
   * Creates an empty database from the table (.tbl) and view (.tbv) schema files in anew/schema
   */
  protected suspend fun createEmptyDatabase(info: DBInfo? = null): Result<Unit> {
    return withContext(Dispatchers.IO) {
      try {
        // Only .tbl and .tbv files are used; other files in the folder are ignored.
        val names = listConfigurationFiles("anew/schema").getOrThrow
          .filter { it.endsWith(".tbl") }

        val views = listConfigurationFiles("anew/schema").getOrThrow
          .filter { it.endsWith(".tbv") }

        val tables = names.map {
          // One unreadable schema file aborts creation before any database is built.
          loadConfigurationFileToObject<TableInfo>("anew/schema/$it").getOrThrow
        }

        val viewInfos = views.map {
          loadConfigurationFileToObject<ViewInfo>("anew/schema/$it").getOrThrow
        }

        // Without an explicit info the manager's default database info is used
        if (info == null) {
          dbm.createDatabase(tables = tables, views = viewInfos).getOrThrow
        } else {
          dbm.createDatabase(info, tables, viewInfos).getOrThrow
        }

        Result.success()
      } catch (err: Throwable) {
        Result.failure(err)
      }
    }
  }

  /**
   * Returns the result of the query as a list of maps
   *
   * @return a list of maps where the key is the name of the column and the value is the cell value, as a string.
   */
  protected suspend fun loadQuery(db: Database, query: String): Result<List<Map<String, String>>> {
    return loadQueryData(db, query) { cursor, index -> cursor.getString(index) }
  }

  /**
   * Returns the first column of the first row of the given query execution, given as a string.
   * If no row is returned, a blank string is entered.
   */
  protected suspend fun loadScalar(db: Database, query: String): Result<String> {
    return withContext(Dispatchers.IO) {
      // No row yields an empty string, so an empty result and an empty first cell look the same to
      // callers.
      db.runInConnection{ loadString(it).firstOrNull() ?: "" }
    }
  }

  /**
   * Updates [file] in the media library of the device
   */
  protected suspend fun refreshFile(file: File) {
    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    val contentUri = Uri.fromFile(file)
    mediaScanIntent.data = contentUri
    withContext(Dispatchers.IO) {
      app.sendBroadcast(mediaScanIntent)
    }
  }

  /**
   * Creates an object from the contents of the given configuration file
   */
  protected suspend inline fun <reified T> loadConfigurationFileToObject(path: String): Result<T> {
    return withContext(dispatchers.IO) {
      try {
        val data = loadConfigurationFileData(path).getOrThrow
        // A lenient adapter accepts relaxed JSON; a JSON null yields null and is turned into a
        // read error.
        val obj = moshi.adapter(T::class.java).lenient().fromJson(data)
          ?: throw Throwable(getString("Σφάλμα κατά την ανάγνωση %s", path))
        Result.success(obj)
      } catch (err: Throwable) {
        Result.failure(err)
      }
    }
  }

  /**
   * Returns as text, the contents of the given configuration file
   */
  protected open suspend fun loadConfigurationFileData(path: String): Result<String> {
    return withContext(dispatchers.IO) {
      try {
        // The stream is closed by use even when reading fails.
        app.assets.open(path).use {
          // The bytes are decoded with the platform default charset, which on Android is UTF-8.
          Result.success(String(it.readBytes()))
        }
      } catch (err: IOException) {
        err.printStackTrace()
        Result.failure(Throwable(getString("Το αρχείο %s δεν υπάρχει.", path)))
      } catch (err: Throwable) {
        Result.failure(Throwable(getString("Σφάλμα κατά την ανάγνωση %s", path)))
      }
    }
  }
}
