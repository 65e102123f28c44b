/*
 * Describes a report to open in ReportActivity and carries it between components as a Parcelable.
 * It holds the report path, title, optional view entity, pdf flag, key/value parameters and
 * context actions. The private parcel constructor must read fields in exactly the order
 * writeToParcel writes them: superclass state, reportPath, title, pdf, entity, actions, then the
 * parameter count followed by each pair.
 */
package gr.dorbeno.sfa.commands.appcommands.reports

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.activities.reports.ReportActivity
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

class ReportCommand : AppCommand {

    val reportPath: String

    val title: String

    val entity: ViewEntity?

    val pdf: Boolean

    val params: List<Pair<String, String>>

    val actions: MutableList<ContextAction>

    constructor(path: String, reportPath: String, title: String, entity: ViewEntity?, pdf: Boolean, params: List<Pair<String, String>> = emptyList(), actions: List<ContextAction> = emptyList()) : super(path) {
        this.reportPath = reportPath
        this.title = title
        this.entity = entity
        this.pdf = pdf
        // The caller's list is copied, so later changes to it do not reach this command.
        this.params = params.toList()
        // Kept mutable so setActions can swap its contents while the field keeps the same list
        // object.
        this.actions = actions.toMutableList()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // The `!!` fails if a null string was written; the public constructor takes only non-null
        // Strings here.
        reportPath = parcel.readString()!!
        title = parcel.readString()!!
        // The flag travels as an int: 1 means true, any other value means false.
        pdf = parcel.readInt() == 1
        entity = parcel.readParcelable<ViewEntity>(ViewEntity::class.java.classLoader)
        actions = parcel.createTypedArrayList(ContextAction.CREATOR)!!
        params = mutableListOf<Pair<String,String>>().apply {
            // The count is read first, then two strings per pair; for example, two params are read
            // as the int 2 followed by four strings.
            for (i in 0 until parcel.readInt()) {
                add(Pair(parcel.readString()!!,parcel.readString()!!))
            }
        }
    }
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The superclass state is written first, to match the super(parcel) call that runs before
        // the field reads above.
        writeParcel(dest)
        dest.writeString(reportPath)
        dest.writeString(title)
        dest.writeInt(if (pdf) 1 else 0)
        dest.writeParcelable(entity, flags)
        dest.writeTypedList(actions)
        dest.writeInt(params.size)
        params.forEach { 
            dest.writeString(it.first)
            dest.writeString(it.second)
        }
    }

    /**
     * Replaces the list's contents in place instead of assigning a new list.
     */
    fun setActions(actions: ArrayList<ContextAction>?) {
        this.actions.clear()
        this.actions.addAll(actions!!)
    }

    override fun execute(activity: AppCompatActivity, params: ArrayList<PassedParamForCommand>, contextRow: CursorRow?, noHistory: Boolean, dm: DataRepository, requestCode: Int?) {
        // The command itself goes to ReportActivity.newInstance, which builds the intent that
        // opens the report.
        val intent = ReportActivity.newInstance(activity, this)
        if (noHistory) {
            // This assignment replaces any flags the intent already had instead of adding to them.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        activity.startActivity(intent)
    }
    

    override fun describeContents() = 0

    /**
     * The Android Parcelable machinery uses this creator to rebuild commands from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ReportCommand> {
        override fun createFromParcel(parcel: Parcel) = ReportCommand(parcel)

        override fun newArray(size: Int): Array<ReportCommand?> = arrayOfNulls(size)

    }
}
