/*
 * Holds an optional id and title plus the ContextAction and WidgetInfo entries of a command, and
 * carries them through a Parcel after the base class state. The Parcel constructor reads in the
 * order writeToParcel writes: id, title, actions, widgets.
 */
package gr.dorbeno.sfa.commands.appcommands

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction

class MainCommand : AppCommand {

    val id: String?
    val title: String?

    val actions = mutableListOf<ContextAction>()
    val widgets = mutableListOf<WidgetInfo>()

    constructor(parcel: Parcel) : super(parcel) {
        // A null id is read back as null, as the other constructor allows id to be
        // null.
        id = parcel.readString()
        // A title written as null comes back as an empty string, not as null.
        title = parcel.readString() ?: ""
        // Both lists are filled in place because the vals themselves are fixed mutable lists.
        parcel.createTypedArrayList(ContextAction.CREATOR)?.let { actions.addAll(it) }
        parcel.createTypedArrayList(WidgetInfo.CREATOR)?.let { widgets.addAll(it) }
    }

    @JvmOverloads
    constructor(
        path: String,
        id: String? = null,
        title: String? = null,
        actions: List<ContextAction> = emptyList(),
        widgets: List<WidgetInfo> = emptyList()) : super(path) {
        this.id = id
        this.title = title
        // Elements are copied into the owned lists, so later changes to the caller's lists are not
        // seen here.
        this.actions.addAll(actions)
        this.widgets.addAll(widgets)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeParcel(parcel)
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeTypedList(actions)
        parcel.writeTypedList(widgets)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MainCommand> {
        const val TAG = "MainCommand"
        override fun createFromParcel(parcel: Parcel): MainCommand {
            return MainCommand(parcel)
        }

        override fun newArray(size: Int): Array<MainCommand?> {
            return arrayOfNulls(size)
        }
    }
}
