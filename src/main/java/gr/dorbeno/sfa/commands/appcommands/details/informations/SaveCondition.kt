/*
 * Holds two file paths, a when query and a then query, plus named parameters, and can be written
 * to a Parcel. Each getter passes its path to readConfigFile and parses the result as a table
 * schema. It then takes the select query and replaces every [[name]] placeholder with the value of
 * the matching parameter.
 */
package gr.dorbeno.sfa.commands.appcommands.details.informations

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.db.schema.parsers.SchemaXmlParser
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.files.FileUtils
import gr.dorbeno.sfa.utils.query.EntityQueryParam

class SaveCondition : Parcelable {

    var `when`: String? = null

    var then: String? = null

    var params = ArrayList<EntityQueryParam>()

    /**
     * Reads the fields in the order writeToParcel writes them, so changing one side means changing
     * the other.
     */
    constructor(parcel: Parcel) {
        `when` = parcel.readString()
        then = parcel.readString()
        parcel.readTypedList(params, EntityQueryParam.CREATOR)
    }

    /**
     * Leaves params empty, so parameters must be added through addQueryParam before a query is
     * built.
     */
    constructor(xml: XmlPullUtils) {
        `when`     = xml.getAttributeValue("when-query")
        then       = xml.getAttributeValue("then-query")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(`when`)
        dest.writeString(then)
        dest.writeTypedList(params)
    }

    override fun describeContents(): Int = 0

    /**
     * Returns null when the path is null, the file yields nothing, or any exception is thrown
     * while parsing or substituting.
     */
    fun getQueryPath(path : String?) : String? {
        var data: String? = null
        try {
            if (path != null) {
                val script = FileUtils.readConfigFile(path)
                if (script != null) {
                    val xmlFile = SchemaXmlParser()
                    xmlFile.parseTable(script)
                    var selectString = xmlFile.table.getSelectQuery()

                    /* placeholders */
                    for (param in params) {
                        // For a param named id with value 5, every [[id]] in the query becomes 5.
                        val placeholderName = "[[${param.name}]]"
                        val value = param.value
                        selectString = selectString.replace(placeholderName, value)
                    }
                    data = selectString
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return data
    }

    fun getWhenQueryPath() : String? {
        return getQueryPath(`when`)
    }

    fun getThenQueryPath() : String? {
        return getQueryPath(then)
    }

    fun addQueryParam(param: EntityQueryParam) {
        params.add(param)
    }

    companion object CREATOR : Parcelable.Creator<SaveCondition> {
        override fun createFromParcel(parcel: Parcel): SaveCondition {
            return SaveCondition(parcel)
        }

        override fun newArray(size: Int): Array<SaveCondition?> {
            return arrayOfNulls(size)
        }
    }
}
