package gr.dorbeno.sfa.commands.appcommands.charts

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.ui.graphview.BuchheimWalkerConfiguration
import gr.dorbeno.sfa.ui.views.zoom.ZoomLayout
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
            xml.getIntAttributeValue("siblingSeparation", BuchheimWalkerConfiguration.DEFAULT_SIBLING_SEPARATION),
            xml.getIntAttributeValue("levelSeparation", BuchheimWalkerConfiguration.DEFAULT_LEVEL_SEPARATION),
            xml.getIntAttributeValue("subtreeSeparation", BuchheimWalkerConfiguration.DEFAULT_SUBTREE_SEPARATION),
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
                    "bottom_to_top" -> BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP
                    "right_to_left" -> BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT
                    "left_to_right" -> BuchheimWalkerConfiguration.ORIENTATION_LEFT_RIGHT
                    else -> BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM // "top_to_bottom" - and default also
                }

        /**
         * Both the underscored and the joined spellings are accepted. Null or unknown values map
         * to 2, the same code as "none".
         */
        private fun transformationFromString(string: String?) =
                when (string?.toLower()) {
                    "none" -> ZoomLayout.TRANSFORMATION_NONE
                    "centercrop", "center_crop" -> ZoomLayout.TRANSFORMATION_CENTER_CROP
                    "center_inside", "centerinside" -> ZoomLayout.TRANSFORMATION_CENTER_INSIDE
                    else -> ZoomLayout.TRANSFORMATION_NONE
                }
    }
}
