package gr.dorbeno.sfa.commands.appcommands.charts

import android.os.Parcelable
import gr.dorbeno.sfa.utils.XmlPullUtils
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code from the primary constructor's ten properties.
 */
@Parcelize
data class FlowChartNodeInfo(val entityName: String, val rootEntityName: String?, val parentKey: String, val childKey: String,
                             val startingKeyValue: String, val title: String, val text: String, val color: String, val selectAction: String?, val actionParams: String?) : Parcelable {
    /**
     * Missing attributes become empty strings, except rootSelect, selectAction and actionParams,
     * which stay null.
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
}
