/*
 * Runs a parcelable list of SQL actions as one batch through DataRepository.executeBatch, and runs
 * an optional ContextAction afterwards if the batch reports no error. Each action is a plain
 * query, a loop that pairs a driving query with the queries it performs, or a table drop with a
 * flag for loading variables. The Parcel constructor and writeToParcel mirror each other field by
 * field after the base class state, and each action's type serves as its tag, so the two must
 * change together.
 */
package gr.dorbeno.sfa.commands.appcommands

import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import kotlinx.coroutines.runBlocking

class BatchCommand : AppCommand {

    /**
     * The type passed to Action is the tag written to and read from the parcel, so 0, 1 and 2 must
     * stay in step with the when branches in the Parcel constructor.
     */
    sealed class Action(val type: Int) {
        data class Command(val query: String) : Action(0)
        data class Loop(val forEach: Command, val perform: List<Command>) : Action(1)
        data class Drop(val table: String, val loadVariables: Boolean) : Action(2)
    }

    val sql: List<Action>
    val finalAction: ContextAction?

    constructor(
        path: String,
        sql: List<Action>,
        finalAction: ContextAction? = null
    ) : super(path) {
        this.sql = sql
        this.finalAction = finalAction
    }

    constructor(parcel: Parcel) : super(parcel) {
        val sql = mutableListOf<Action>()
        val actionCount = parcel.readInt()
        // Each entry starts with its tag; a Loop with two perform queries is read as 1, the
        // forEach query, 2, then both queries.
        repeat(actionCount) {
            when (parcel.readInt()) {
                0 -> parcel.readString()?.let {
                    sql.add(Action.Command(it))
                }
                1 -> {
                    val query = parcel.readString()
                    val performCount = parcel.readInt()
                    val actions = mutableListOf<Action.Command>()
                    // Null perform strings are skipped but still consumed, which keeps the entries
                    // after them aligned.
                    repeat(performCount) {
                        parcel.readString()?.let {
                            actions.add(Action.Command(it))
                        }
                    }
                    // A loop with no readable perform queries or a null driving query is dropped
                    // after its data has been read.
                    if (actions.isNotEmpty() && query != null)
                        sql.add(
                            Action.Loop(
                                Action.Command(query),
                                actions
                            )
                        )
                }
                2 -> parcel.readString()?.let { table ->
                    val loadVariables = parcel.readInt() == 1
                    sql.add(
                        Action.Drop(table, loadVariables)
                    )
                }
            }
        }

        this.sql = sql

        // finalAction travels as a typed list of zero or one element, so firstOrNull turns an
        // empty list back into null.
        this.finalAction = parcel.createTypedArrayList(ContextAction.CREATOR)?.firstOrNull()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Base class state goes first, matching the super(parcel) call in the reading constructor.
        writeParcel(dest)
        dest.writeInt(sql.size)
        sql.forEach {
            dest.writeInt(it.type)
            when (it) {
                is Action.Command -> {
                    dest.writeString(it.query)
                }
                is Action.Loop -> {
                    dest.writeString(it.forEach.query)
                    dest.writeInt(it.perform.size)
                    it.perform.forEach { actionCommand ->
                        dest.writeString(actionCommand.query)
                    }
                }
                is Action.Drop -> {
                    dest.writeString(it.table)
                    dest.writeInt(if (it.loadVariables) 1 else 0)
                }
            }
        }

        if (finalAction == null) {
            dest.writeTypedList(emptyList<ContextAction>())
        } else {
            dest.writeTypedList(listOf(this.finalAction))
        }
    }

    override fun describeContents(): Int = 0

    override fun execute(activity: AppCompatActivity,
                         params: ArrayList<PassedParamForCommand>,
                         contextRow: CursorRow?,
                         noHistory: Boolean, dm: DataRepository, requestCode: Int?) {
        // runBlocking holds the calling thread until the batch finishes, so the result is known
        // before choosing what to run next.
        runBlocking {
            dm.executeBatch(sql = sql, finalAction = finalAction).let {
                if (it.hasError) {
                    // On error the final action is not run here, even though it was also passed to
                    // executeBatch.
                    ErrorReporter.reportError(it.error!!)
                } else {
                    finalAction?.let { action ->
                        CommandExecutor.executeCommand(activity, action, null)
                    }
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<BatchCommand> {
        override fun createFromParcel(parcel: Parcel): BatchCommand {
            return BatchCommand(parcel)
        }

        override fun newArray(size: Int): Array<BatchCommand?> {
            return arrayOfNulls(size)
        }
    }
}
