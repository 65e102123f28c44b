package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.db.Database

import kotlinx.coroutines.withContext

internal class ExecuteBatchSuspendLambda(
    val repository: AppRepository,
    val action: ContextAction?,
    val commands: List<BatchCommand.Action>,
) {
    suspend fun execute(
        db: Database,
    ): Unit =
        withContext(repository.dispatchers.default) {
            val modifiableParams = action?.params?.filter { it.value?.startsWith("$") == true } ?: emptyList()
            commands.forEach { c ->
                when (c) {
                    is BatchCommand.Action.Drop -> {
                        if (c.loadVariables) {
                            modifiableParams.forEach { p ->
                                val tt = p.value.drop(1).split(".")
                                val table = tt.getOrNull(0)
                                val field = tt.getOrNull(1)
                                if (table != null && field != null && c.table.equals(table, true)) {
                                    val res =
                                        repository.loadScalar(
                                            db,
                                            "SELECT $field FROM $table",
                                        )

                                    res.getOrNull()?.let { p.value = it }
                                }
                            }
                        }
                        // The table is dropped whether or not its variables were loaded first
                        db.exec("DROP TABLE IF EXISTS ${c.table}").getOrThrow
                    }

                    is BatchCommand.Action.Loop -> {
                        val values: MutableList<String> = mutableListOf()
                        val query = repository.resolveQuery(c.forEach.query)
                        db.query(query).getOrThrow.use { statement ->
                            if (statement.columnCount == 1) {
                                val tt = mutableListOf<String>()
                                if (statement.moveToFirst()) {
                                    do {
                                        statement.optString(0)?.let { tt.add(it) }
                                    } while (statement.moveToNext())
                                }
                                values.addAll(tt)
                            } else {
                                throw Throwable(repository.getString("Μη έγκυρος αριθμός στηλών στο ερώτημα for loop %s", query))
                            }
                        }

                        values
                            .forEach { v ->
                                c.perform.forEach {
                                    db.exec(repository.resolveQuery(it.query, v)).getOrThrow
                                }
                            }
                    }

                    is BatchCommand.Action.Command -> {
                        val template = repository.resolveQuery(c.query)

                        db.exec(template).getOrThrow
                    }
                }
            }
        }
}
