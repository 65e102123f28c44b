/*
 * Describes one named command parameter with a required flag, a default value and a value passed
 * at run time; getResolvedValue chooses between the two values. It can be written to a Parcel and
 * rebuilt by CREATOR through the private Parcel constructor.
 */
package gr.dorbeno.sfa.commands.appcommands.components

import android.os.Parcel
import android.os.Parcelable

class CommandParameter @JvmOverloads constructor(@JvmField val name: String, @JvmField val required: Boolean = false, @JvmField var defaultValue: String? = null, @JvmField var passedValue: String? = null) :
    Parcelable {


    /**
     * Reads in writeToParcel's order: name, required byte, default, passed. A null name becomes
     * "", and any nonzero byte means required.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString()
    )

    /*
    Use the passed value when it is not blank, otherwise fall back to the default value
     */
    fun getResolvedValue(): String? =
        if (passedValue.isNullOrBlank()) {
            // For example, passedValue "  " with defaultValue "5" resolves to "5".
            defaultValue
        } else {
            passedValue
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeByte(if (required) {
            1
        } else {
            0
        }.toByte())
        dest.writeString(defaultValue)
        dest.writeString(passedValue)
    }

    /**
     * Reassigning defaultValue or passedValue on the copy leaves the original unchanged.
     */
    fun copy(): CommandParameter {
        return CommandParameter(name, required, defaultValue, passedValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommandParameter> {
        override fun createFromParcel(parcel: Parcel): CommandParameter {
            return CommandParameter(parcel)
        }

        override fun newArray(size: Int): Array<CommandParameter?> {
            return arrayOfNulls(size)
        }
    }
}
