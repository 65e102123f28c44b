/*
 * Copies configured tables and their child tables from an attached database file into the main
 * database. Per table it collects a DELETE and an INSERT OR REPLACE over shared columns, filtered
 * by the entity's condition, then runs them in one transaction rolled back on error.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.repos.entities.MoveEntitiesConfig
import gr.dorbeno.sfa.utils.toLower
import kotlinx.coroutines.withContext

suspend fun SyncRepository.moveDataInTransaction(db: Database, instructions: MoveEntitiesConfig, inXVan: String, queries: MutableList<String> ): Result<Unit> = withContext(dispatchers.IO)
{
	try {
		db.exec("ATTACH DATABASE '${app.getDatabasePath("test.db")}' as source ").getOrThrow
		for (ent in instructions.entities) {
			// skip entities whose table does not exist in the attached file
			val count = db.scalarInt("select count(*) from source.sqlite_master WHERE type='table' AND lower(name)='"+ent.name.toLower()+"'", arrayOf()).getOrNull()?:0
			if (count <= 0)
				continue

			var where = ent.condition
			// The placeholder @exVanUse is replaced ignoring case, e.g. condition "van=@exVanUse"
			// with inXVan "V1" gives " WHERE van=V1".
			if (where.isNullOrBlank()) where="" else where=" WHERE ${where.replace("@exVanUse", inXVan,true)}"

			queries += "DELETE FROM main.${ent.name} $where"

			val cols = getColumns(db, "main.${ent.name}").map { it.toLower() }
			val fileCols = getColumns(db, "source.${ent.name}").map { it.toLower() }
			// Names are quoted and joined, e.g. id and name give "id","name"; no common column
			// leaves just two quote marks, length 2.
			val sCols = cols.intersect(fileCols).toList().joinToString("\",\"", "\"", "\"")
			// without common columns the children are skipped as well
			if (sCols.length <= 2) continue
			queries += "INSERT OR REPLACE INTO main.${ent.name} ($sCols) SELECT $sCols FROM source.${ent.name} $where"

			val children = ent.children?:emptyList()

			//delete children from main and copy them from source
			for (child in children) {
				val cols = getColumns(db, "main.$child").map{ it.toLower() }
				val fileCols = getColumns(db, "source.$child").map{ it.toLower() }
				val sCols = cols.intersect(fileCols).toList().joinToString("\",\"", "\"", "\"")
				if (sCols.length>2) {
					// Children reuse the parent's WHERE clause, so its columns must exist in each
					// child table.
					queries += "DELETE FROM main.$child $where"
					queries += "INSERT OR REPLACE INTO main.$child ($sCols) SELECT $sCols FROM source.$child $where"

				}
			}

		}

		db.exec("BEGIN TRANSACTION").getOrThrow
		try {
			// Statements already in the caller's list run first, before the ones appended above,
			// in list order.
			for (q2exec in queries)
				db.exec(q2exec).getOrThrow
			db.exec("COMMIT").getOrThrow
		} catch (e: Throwable) {
			db.exec("ROLLBACK")
			throw e
		}

		Result.success()
	} catch (e: Throwable) {
		Result.failure(e)
	} finally {
		db.exec("DETACH DATABASE source").getOrThrow
	}
}
