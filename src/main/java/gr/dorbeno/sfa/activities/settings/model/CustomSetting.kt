package gr.dorbeno.sfa.activities.settings.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A setting added to a settings screen at run time (not declared in the preference xml).
 * The subtype decides the kind of preference built for it: [Check] a check box, [Combo] a list,
 * [Edit] a text field and [Other] a plain clickable entry.
 */
sealed class CustomSetting(val key: String, val title: String, val summary: String?) : Parcelable {

    /**
     * Check box setting; [default] is the value shown as summary until the user sets one
     */
    class Check(key: String, title: String, val default: String? = null) : CustomSetting(key, title, default) {
        companion object {
            @JvmField
            val CREATOR = creator { Check(it.readString() ?: "", it.readString() ?: "", it.readString()) }
        }
    }

    class Combo(key: String, title: String, summary: String? = null) : CustomSetting(key, title, summary) {
        companion object {
            @JvmField
            val CREATOR = creator { Combo(it.readString() ?: "", it.readString() ?: "", it.readString()) }
        }
    }

    class Edit(key: String, title: String, summary: String? = null) : CustomSetting(key, title, summary) {
        companion object {
            @JvmField
            val CREATOR = creator { Edit(it.readString() ?: "", it.readString() ?: "", it.readString()) }
        }
    }

    class Other(key: String, title: String, summary: String? = null) : CustomSetting(key, title, summary) {
        companion object {
            @JvmField
            val CREATOR = creator { Other(it.readString() ?: "", it.readString() ?: "", it.readString()) }
        }
    }

    override fun describeContents(): Int = 0

    // Read order in each CREATOR must match: key, title, summary.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(title)
        dest.writeString(summary)
    }

    companion object {
        private inline fun <reified S : CustomSetting> creator(crossinline read: (Parcel) -> S) =
            object : Parcelable.Creator<S> {
                override fun createFromParcel(source: Parcel): S = read(source)
                override fun newArray(size: Int): Array<S?> = arrayOfNulls(size)
            }
    }
}
