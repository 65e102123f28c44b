/*
 * Holds the settings for one flow chart node. The XML constructor fills them from an element's
 * attributes. The Parcel constructor, writeToParcel and the CREATOR companion let Android rebuild
 * the node from a Parcel. The Parcel constructor and writeToParcel must stay in step: a field
 * added to one and not the other shifts every later read.
 */
package gr.dorbeno.sfa.commands.appcommands.charts

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.XmlPullUtils

/**
 * The parcel code writes and reads the primary constructor's ten properties in order.
 */
data class FlowChartNodeInfo(val entityName: String, val rootEntityName: String?, val parentKey: String, val childKey: String,
                             val startingKeyValue: String, val title: String, val text: String, val color: String, val selectAction: String?, val actionParams: String?) : Parcelable {
    /**
     * Missing attributes become empty strings, except rootSelect, selectAction and actionParams,
     * which stay null. For example, an element without keyValue gives startingKeyValue "".
     */
    constructor(xml: XmlPullUtils) : this(xml.getAttributeValue("entity") ?: "",
        xml.getAttributeValue("rootSelect"),
        xml.getAttributeValue("parentKeyField") ?: "",
        xml.getAttributeValue("childKeyField") ?: "",
        xml.getAttributeValue("keyValue") ?: "",
        xml.getAttributeValue("titleField") ?: "",
        xml.getAttributeValue("textField") ?: "",
        xml.getAttributeValue("colorField") ?: "",
        xml.getAttributeValue("selectAction"),
        xml.getAttributeValue("actionParams")
    )

    /**
     * The non-null properties are read with !!, so a parcel holding null in one of those positions
     * throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString(), parcel.readString()!!,
        parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
        parcel.readString()!!, parcel.readString(), parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(entityName)
        dest.writeString(rootEntityName)
        dest.writeString(parentKey)
        dest.writeString(childKey)
        dest.writeString(startingKeyValue)
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(color)
        dest.writeString(selectAction)
        dest.writeString(actionParams)
    }

    override fun describeContents() = 0

    /**
     * It is named CREATOR so Android's Parcelable machinery can find it. newArray returns an array
     * of the requested size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<FlowChartNodeInfo> {
        override fun createFromParcel(parcel: Parcel) = FlowChartNodeInfo(parcel)

        override fun newArray(size: Int): Array<FlowChartNodeInfo?> = arrayOfNulls(size)
    }
}
