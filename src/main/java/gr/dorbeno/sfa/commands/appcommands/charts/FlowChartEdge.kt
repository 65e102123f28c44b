package gr.dorbeno.sfa.commands.appcommands.charts

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.utils.XmlPullUtils

/**
 * Class that holds flowChart edge styling info
 * @param strokeWidth The stroke width in pixels. Default is 5.
 * @param color hex or resource for color. Default is '?primary'
 * @param style Can be one of 'stroke' or 'fill' or 'fill_and_stroke'. Default is fill_and_stroke
 * @param strokeJoin Can be one of 'bevel' or 'miter' or 'round'. Default is MITER
 * @param pathEffect Can be one of 'corner', 'line', 'path', 'discrete'. Default is CORNER
 * @param pathEffectParams Format is ',' separated float numbers with parameters according to pathEffect.
 * For CORNER one is needed, the radius of the path.
 * For DISCRETE two are needed, first is the segment length and second is the deviation of points laterally
 * (just like if calling lineTo(x + [0..deviation], y + [0..deviation])).
 * For DASH four are needed, first is the line of dash, second is the gap, third is the phase and fourth is the interval.
 * For PATH 3 are needed, the advance (distance between adjacent copies - ie sub-shapes placed on the original path),
 * the phase (offset into path for the first sub-shape) and the last float is the style (value accepted is 0 or 1 - included in source)
 */
data class FlowChartEdge(val strokeWidth: Float,
                         val color: String,
                         val style: String,
                         val strokeJoin: String,
                         val pathEffect: String,
                         val pathEffectParams: String) : Parcelable {

    /**
     * Every attribute has a fallback, so none of the fields is null. A strokeWidth that is not a
     * number also falls back to 5. pathEffectParams defaults to an empty string with no
     * parameters.
     */
    constructor(xml: XmlPullUtils) : this(
            xml.getAttributeValue("strokeWidth")?.toFloatOrNull() ?: 5f,
            xml.getAttributeValue("color") ?: "?primary",
            xml.getAttributeValue("style") ?: "fill_and_stroke",
            xml.getAttributeValue("strokeJoin") ?: "miter",
            xml.getAttributeValue("pathEffect") ?: "corner",
            xml.getAttributeValue("pathEffectParams") ?: ""
    )

    /**
     * Writes the float first and then the five strings, in the order createFromParcel reads them
     * back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeFloat(strokeWidth)
            writeString(color)
            writeString(style)
            writeString(strokeJoin)
            writeString(pathEffect)
            writeString(pathEffectParams)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FlowChartEdge> {

        /**
         * The !! holds because the XML constructor substitutes defaults, so writeToParcel never
         * writes a null string. A parcel from any other source with a null string would throw
         * here.
         */
        override fun createFromParcel(parcel: Parcel) = FlowChartEdge(parcel.readFloat(),
                parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<FlowChartEdge>(size)
    }
}
