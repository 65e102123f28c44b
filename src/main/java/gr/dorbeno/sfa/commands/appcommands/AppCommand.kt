/*
 * Holds a command's file path and its parsed parameters, and writes and restores both through an
 * Android Parcel. The Parcel constructor reads the fields in the same order that writeParcel
 * writes them: the path first, then the parameter list. Running the command is left to subclasses,
 * since the base execute does nothing.
 */
package gr.dorbeno.sfa.commands.appcommands

import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

/**
 * Encapsulates all data needed to perform a command: the command file path and the
 * parsed command parameters.
 */
abstract class AppCommand : Parcelable {
    companion object {
        private const val TAG = "AppCommand"
    }

    @JvmField
    var commandParams = java.util.ArrayList<CommandParameter>()

    var filePath: String
        protected set

    constructor(path: String) {
        this.filePath = path
    }

    /**
     * Throws if the parcel holds a null path, and turns a missing parameter list into an empty
     * one.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        commandParams = parcel.createTypedArrayList(CommandParameter.CREATOR) ?: java.util.ArrayList()
    }

    protected fun writeParcel(parcel: Parcel) {
        parcel.writeString(filePath)
        parcel.writeTypedList(commandParams)
    }

    open fun execute(
        activity: AppCompatActivity,
        params: java.util.ArrayList<PassedParamForCommand>,
        contextRow: CursorRow?,
        noHistory: Boolean,
        dm: DataRepository
    ) {
        // Forwards with no request code, so a subclass that overrides only the six-argument form
        // still handles this call.
        execute(activity, params, contextRow, noHistory, dm, null)
    }

    open fun execute(
        activity: AppCompatActivity,
        params: java.util.ArrayList<PassedParamForCommand>,
        contextRow: CursorRow?,
        noHistory: Boolean,
        dm: DataRepository,
        requestCode: Int? = null
    ) {
    }
}
