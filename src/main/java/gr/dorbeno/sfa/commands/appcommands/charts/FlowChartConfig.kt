package gr.dorbeno.sfa.commands.appcommands.charts

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.toLower

/**
 * Config is xml pull parsed here of flow chart specific configuration.
 * @param siblingSep Maps to <attribute name="siblingSeparation" type="integer" default="100" />
 * @param levelSep Maps to <attribute name="levelSeparation" type="integer" default="100" />
 * @param subtreeSep Maps to <attribute name="subtreeSeparation" type="integer" default="100" />
 * @param orientation Maps to <attribute name='orientation' default='top_to_bottom'> <enum value='top_to_bottom'/>
 *                    <enum value='bottom_to_top'/> <enum value='left_to_right'/> <enum value='right_to_left'/> </attribute>
 *                    Flags are defined for mapping it.
 * @param transformation <attribute name="transformation" default="none">
 *                       <enum value="none"/><enum value="center_crop"/><enum value="center_inside"/> </attribute>
 * @param maxZoom Maps to <attribute name="maxZoom" type="float" default="-1.0" />
 * @param minNodes Maps to <attribute name="minNodesToZoom" type="integer" />
 */

data class FlowChartConfig(val siblingSep: Int,
                           val levelSep: Int,
                           val subtreeSep: Int,
                           val orientation: Int,
                           val transformation: Int,
                           val maxZoom: Float,
                           val minNodes: String?) : Parcelable {

    /**
     * Each missing separation defaults to 100, and maxZoom defaults to -1. A missing or unknown
     * orientation or transformation falls back through the mappers below.
     */
    constructor(xml: XmlPullUtils) : this(
            xml.getIntAttributeValue("siblingSeparation", 100),
            xml.getIntAttributeValue("levelSeparation", 100),
            xml.getIntAttributeValue("subtreeSeparation", 100),
            orientationFromString(xml.getAttributeValue("orientation")),
            transformationFromString(xml.getAttributeValue("transformation")),
            xml.getFloatAttributeValue("maxZoom", -1f),
            xml.getAttributeValue("minNodesToZoom", null)
    )

    /**
     * The field order here must match the readInt/readFloat/readString sequence in
     * createFromParcel. Swapping two Int fields would not fail and would silently mix up the
     * values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(siblingSep)
        writeInt(levelSep)
        writeInt(subtreeSep)
        writeInt(orientation)
        writeInt(transformation)
        writeFloat(maxZoom)
        writeString(minNodes)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FlowChartConfig> {

        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // Reads the fields positionally in constructor order, so orientation is the fourth
            // readInt and transformation the fifth.
            FlowChartConfig(readInt(), readInt(), readInt(), readInt(), readInt(), readFloat(), readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<FlowChartConfig>(size)

        /**
         * Matching ignores case after toLower. A null or unrecognised value maps to 1, the same
         * code as "top_to_bottom".
         */
        private fun orientationFromString(string: String?) =
                when (string?.toLower()) {
                    "bottom_to_top" -> 2
                    "right_to_left" -> 4
                    "left_to_right" -> 3
                    else -> 1 // "top_to_bottom" - and default also
                }

        /**
         * Both the underscored and the joined spellings are accepted. Null or unknown values map
         * to 2, the same code as "none".
         */
        private fun transformationFromString(string: String?) =
                when (string?.toLower()) {
                    "none" -> 2
                    "centercrop", "center_crop" -> 1
                    "center_inside", "centerinside" -> 0
                    else -> 2
                }
    }
}
