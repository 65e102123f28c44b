/*
 * Runs a list of batch actions in order against one database on the repository's default
 * dispatcher. A drop action can first copy single values from the table it removes into the
 * context action's parameters that start with "$". A loop action reads a one-column query and runs
 * its perform queries once per value. A command action runs one resolved query.
 */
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
            // Only parameters whose value starts with "$" are treated as table references; with no
            // action or no params, nothing is loaded.
            val modifiableParams = action?.params?.filter { it.value?.startsWith("$") == true } ?: emptyList()
            commands.forEach { command ->
                when (command) {
                    is BatchCommand.Action.Drop -> {
                        if (command.loadVariables) {
                            modifiableParams.forEach { param ->
                                val parts = param.value.drop(1).split(".")
                                val table = parts.getOrNull(0)
                                val field = parts.getOrNull(1)
                                // A reference without a dot is skipped, and the table name is
                                // matched ignoring case.
                                if (table != null && field != null && command.table.equals(table, true)) {
                                    val res =
                                        repository.loadScalar(
                                            db,
                                            "SELECT $field FROM $table",
                                        )

                                    // When the load yields no value, the parameter keeps its old
                                    // value.
                                    res.getOrNull()?.let { param.value = it }
                                }
                            }
                        }
                        // The table is dropped whether or not its variables were loaded first
                        db.exec("DROP TABLE IF EXISTS ${command.table}").getOrThrow
                    }

                    is BatchCommand.Action.Loop -> {
                        // All values are read and the cursor closed before any perform query runs.
                        val values: MutableList<String> = mutableListOf()
                        val query = repository.resolveQuery(command.forEach.query)
                        db.query(query).getOrThrow.use { cursor ->
                            if (cursor.columnCount == 1) {
                                val columnValues = mutableListOf<String>()
                                if (cursor.moveToFirst()) {
                                    do {
                                        // Null cells are skipped, so the loop may run fewer times
                                        // than there are rows.
                                        cursor.optString(0)?.let { columnValues.add(it) }
                                    } while (cursor.moveToNext())
                                }
                                values.addAll(columnValues)
                            } else {
                                // A query with any column count other than one ends the batch with
                                // an error naming the query.
                                throw Throwable(repository.getString("Μη έγκυρος αριθμός στηλών στο ερώτημα for loop %s", query))
                            }
                        }

                        values
                            .forEach { value ->
                                command.perform.forEach {
                                    // For each value, every perform query runs in order with that
                                    // value resolved into it.
                                    db.exec(repository.resolveQuery(it.query, value)).getOrThrow
                                }
                            }
                    }

                    is BatchCommand.Action.Command -> {
                        val template = repository.resolveQuery(command.query)

                        db.exec(template).getOrThrow
                    }
                }
            }
        }
}
