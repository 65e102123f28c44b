package gr.dorbeno.sfa.data.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toLower

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class DatabaseImpl constructor(
  internal val db: SQLiteDatabase,
  val dispatcher: CoroutineDispatcher,
  private val sharedUseEnded: (() -> Unit)? = null
) : Database {
  /**
   * Starts false and flips to true once, so a repeated or concurrent close never runs the
   * shared-use callback twice.
   */
  private val ended = AtomicBoolean()

  /** Tells the manager once that this connection to a shared database is done with it. */
  internal fun endUse() {
    if (ended.compareAndSet(false, true)) sharedUseEnded?.invoke()
  }

  /**
   * Logging runs on the caller's coroutine before the switch to the dispatcher, and errors from
   * execSQL, including bad bind arguments, come back as failures.
   */
  override suspend fun exec(sql: String, vararg args: Any?): Result<Unit> = try {
    LogCat.log(TAG, DatabaseImplExecClosure2(sql, args))
    withContext(dispatcher) {
      db.execSQL(sql, args)
      Unit
    }
    Result.success()
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun exec(sql: String): Result<Unit> = try {
    LogCat.log(TAG, DatabaseImplExecClosure5(sql))
    withContext(dispatcher) {
      db.execSQL(sql)
      Unit
    }
    Result.success()
  } catch (e: Throwable) {
    Result.failure(e)
  }

  /**
   * On success the open cursor is not closed here; ownership passes to the caller through the
   * SuspendCursor, whose later calls also run on the dispatcher.
   */
  override suspend fun query(sql: String, args: Array<String>): Result<SuspendCursor> {
    var cursor: Cursor? = null
    LogCat.log(TAG, DatabaseImplQueryClosure2(sql, args))
    return try {
      cursor = withContext(dispatcher) { db.rawQuery(sql, args) }
      Result.success(SuspendCursorImpl(cursor, dispatcher))
    } catch (e: Throwable) {
      // the cursor must not leak when wrapping it fails
      cursor?.close()
      Result.failure(e)
    }
  }

  override suspend fun execStatement(statement: SQLiteStatement): Result<Unit> = try {
    withContext(dispatcher, DatabaseImplExecStatementClosure2(statement))
    Result.success()
  } catch (e: Throwable) {
    Result.failure(e)
  }

  /**
   * No bind arguments are passed, so any values must already be inside whereClause; the result is
   * the deleted row count.
   */
  override suspend fun delete(table: String, whereClause: String): Result<Int> = try {
    val affected = withContext(dispatcher) {
      db.delete(table, whereClause, emptyArray())
    }
    Result.success(affected)
  } catch (e: Throwable) {
    Result.failure(e)
  }

  companion object {
    private const val TAG = "Database"
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun <T : Any> scalar(sql: String, classOfT: KClass<T>, vararg args: String): Result<T?> = withContext(dispatcher) {
    try {
      db.rawQuery(sql, args).use {
        when {
          !it.moveToFirst() -> Result.failure<T?>("Empty dataset retrieved for $sql")
          it.columnCount == 0 -> Result.failure<T?>("No columns retrieved for $sql")
          it.isNull(0) -> Result.success(null)
          else -> {
            val value: Any? = when (classOfT) {
              Short::class -> it.getShort(0)
              Int::class, Integer::class -> it.getInt(0)
              Long::class -> it.getLong(0)
              Float::class -> it.getFloat(0)
              Double::class -> it.getDouble(0)
              ByteArray::class -> it.getBlob(0)
              else -> it.getString(0)
            }
            // cast throws when the read value is not a classOfT, for example Boolean::class
            // receiving a String, and the catch turns that into a failure.
            Result.success(classOfT.cast(value))
          }
        }
      }
    } catch (e: Throwable) {
      Result.failure<T?>(e)
    }
  }

  override suspend fun dispose(): Result<Unit> = try {
    withContext(dispatcher) {
      close()
    }
    Result.success()
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override fun close() {
    // Without a callback this instance owns the connection and closes it; with one, the connection
    // is shared and only the callback is notified.
    if (sharedUseEnded == null) db.close() else endUse()
  }

  override suspend fun getTableNames(): Result<List<String>> = try {
    Result.success(mutableListOf<String>().also { resultList ->
      withContext(dispatcher) {
        // android_metadata is a table Android creates itself, so it is left out; the list is
        // filled on the dispatcher before success wraps it.
        val sql = "select tbl_name from sqlite_master where type = 'table' and name <> 'android_metadata'"
        db.rawQuery(sql, null).use {
          if (it.moveToFirst()) {
            do {
              resultList += it.getString(0)
            } while (it.moveToNext())
          }
        }
      }
    })
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun getTableInfo(table: String): Result<TableInfo> = try {
    Result.success(mutableListOf<ColumnInfo>().let { colList ->
      withContext(dispatcher) {
        db.rawQuery("PRAGMA table_info(${table})", null)
      }.use {
        val nameIndex = it.getColumnIndex("name")
        val typeIndex = it.getColumnIndex("type")
        val defaultIndex = it.getColumnIndex("dflt_value")
        val primaryKeyIndex = it.getColumnIndex("pk")
        val notNullIndex = it.getColumnIndex("notnull")
        // pk is 0 outside the primary key and otherwise the column's 1-based key position, so the
        // second column of a composite key (pk = 2) gives false for pk == 1 and true for pk > 0.
        if (withContext(dispatcher, DatabaseImplGetTableInfoClosure3x1(it))) {
          do {
            // a column is nullable unless it is declared not null
            colList += ColumnInfo(
                it.getString(nameIndex).toLower(),
                ColumnType.fromString(it.getString(typeIndex)),
                it.getInt(notNullIndex) != 1,
                it.getInt(primaryKeyIndex) == 1, it.getInt(primaryKeyIndex) > 0,
                it.getString(defaultIndex))
          } while (withContext(dispatcher, DatabaseImplGetTableInfoClosure3x2(it)))
        } else return Result.failure("Table $table not found")
      }
      // Only columns are read, so foreign keys and indexes stay empty.
      TableInfo(table, colList, foreignKeys = emptyList(), indexes = emptyList())
    })
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun prepareStatement(query: String): Result<SQLiteStatement> = try {
    val statement = withContext(dispatcher) { db.compileStatement(query) }
    Result.success(statement)
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun prepareStatement(type: TableStatement, info: TableInfo): Result<SQLiteStatement> = try {
    val builder = StringBuilder()
    when (type) {
      TableStatement.Insert -> builder.append("INSERT INTO ")
      TableStatement.Replace -> builder.append("INSERT OR REPLACE INTO ")
      else -> {
      }
    }
    // The table name is backtick-quoted, then the mapped column pieces are joined as " (`a`,`b`)
    // ", then "values", then the second mapping joined as " (x,y) ".
    builder.append("`").append(info.name).append("`")
        .append(info.columns
            .asSequence()
            .map(DatabaseImplPrepareStatementClosure3)
            .joinToString(prefix = " (`", separator = "`,`", postfix = "`) "))
        .append("values")
        .append(info.columns
            .asSequence()
            .map(DatabaseImplPrepareStatementClosure4)
            .joinToString(prefix = " (", separator = ",", postfix = ") "))
    val statement = withContext(dispatcher) { db.compileStatement(builder.toString()) }
    Result.success(statement)
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun beginTransaction(): Result<Transaction> = try {
    withContext(dispatcher) {
      // The check and begin both run on the dispatcher, since Android ties a transaction to the
      // thread that started it.
      if (db.inTransaction()) throw Throwable(Localization.translate("Database is already in transaction"))
      db.beginTransaction()
    }
    Result.success(TransactionImpl(this))
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun scalarInt(sql: String, args: Array<String>): Result<Int?> = super.scalarInt(sql, args)

}
