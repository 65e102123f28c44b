package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.resolveColor
import gr.dorbeno.sfa.utils.appparams.AppSettings
import gr.dorbeno.sfa.utils.log.LogCat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

class ProgressBarWidget(context: Context) : View(context), WidgetView {

    private var accAddressId: String? = null
    private var activityId: String? = null
    private var addressId: String? = null
    private var companyId: String? = null
    private var contactId: String? = null
    private var value: Int? = null
    private val paint = Paint()
    private val filledPaint = Paint()
    private val textPaint = Paint()
    private val rect = RectF()
    private val filledRect = RectF()

    override fun getView() = this

    override fun setValue(value: String?) {
        this.value = value?.toIntOrNull()
        this.postInvalidate()
    }

    override fun setParentWidget(layoutWidget: LayoutWidget?) {
        // A null is ignored, so an earlier parent is kept. If none was ever set, getParentWidget
        // and onDraw throw.
        layoutWidget?.let { this.parentWidget = it }
    }

    override fun getParentWidget(): LayoutWidget {
        return this.parentWidget
    }

    private lateinit var parentWidget: LayoutWidget

    init {
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The percentage is recomputed from the database on every draw. Any value passed to
        // setValue is overwritten before it is used.
        value = resolvePerc()

        val colorResource = parentWidget.definition.color
        val max = parentWidget.definition.max

        val color = context.resolveColor(colorResource)
            ?: throw Throwable(Localization.translate("Μη έγκυρο χρώμα για ProgressBarWidget %s", colorResource))

        // Progress bar width
        val progress = width * (this.value ?: 0) / max

        // Set the rectangles
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        filledRect.right = progress.toFloat()
        filledRect.bottom = height.toFloat()

        paint.color = color
        filledPaint.color = color
        // Only the background track is made translucent. filledPaint keeps full opacity, so the
        // filled part stands out.
        paint.alpha = 44

        // Draw rounded rectangle
        canvas?.drawRoundRect(rect, D_JUST_ROUNDED_CORNER, D_JUST_ROUNDED_CORNER, paint)
        canvas?.drawRoundRect(filledRect, D_JUST_ROUNDED_CORNER, D_JUST_ROUNDED_CORNER, filledPaint)

        // Draw text label

        val textAbove = textPaint
        textAbove.color = Color.BLACK

        val tabletDiagonalInches = 8.5f

        // Screens with a diagonal above 8.5 inches get 18px text. Smaller ones get 25px.
        val textSz = if (screenInches() > tabletDiagonalInches) 18f else 25f // Smaller text on larger screens

        textAbove.run {
            textSize = textSz
        }
        canvas?.save()

        // resolvePerc always returns an Int, so value is non-null at this point.
        val percentage = value?.toFloat() as Float
        val toprightCornerThreshold = 100

        // Above 100% the label shifts further left so a wider number still fits.
        val marginInPercentage = if (percentage < toprightCornerThreshold) 86f else 80f // Keeping percentage text in the top right corner
        canvas?.drawColor(Color.TRANSPARENT)

        canvas?.drawText(
            "${value}%",
            width.toFloat() * marginInPercentage / max,
            height.toFloat() * marginInPercentage / max - (height.toFloat() * marginInPercentage / (max.toFloat()) / 4).toInt(),
            textAbove
        )

        canvas?.restore()
    }

    private fun screenInches(): Float {
        var dRealWidth2: Double = 0.0
        var dRealHeight2: Double = 0.0
        try {
            val display: Display? = context.getActivity()?.windowManager?.defaultDisplay
            val realDisplayMetrics = DisplayMetrics()
            display?.getMetrics(realDisplayMetrics)

            val realSize = Point()
            // Reflection is used to call getRealSize, which gives the full physical pixel size
            // including system bars.
            Display::class.java
                .getMethod("getRealSize", Point::class.java)
                .invoke(display, realSize)

            val realHeight: Int = realSize.y
            val realWidth: Int = realSize.x
            val localDisplayMetrics = DisplayMetrics()
            context.getActivity()?.windowManager?.defaultDisplay?.getMetrics(localDisplayMetrics)
            // Pixels divided by dpi gives inches, and the diagonal follows by Pythagoras. For
            // example, 1600/320 = 5 and 2560/320 = 8, giving sqrt(25+64) ≈ 9.4.
            dRealWidth2 = (realWidth / localDisplayMetrics.xdpi).toDouble().pow(2.0)
            try {
                dRealHeight2 = (realHeight / localDisplayMetrics.ydpi).toDouble().pow(2.0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dRealHeight2 = 0.0
        }
        return sqrt(dRealWidth2 + dRealHeight2).toFloat()
    }

    private fun resolvePerc(): Int {

        // Params still holding "#", "@" or "{{" are not yet substituted, so no query runs and 0%
        // is shown.
        if (areResolved()) {
            /*
            Query parameters used by this widget:
                - param1: [contactId]|[activityId]
                - param2: addressId, used when param3 is empty
                - param3: accountAddressId
             */

            // Resolve parameters

            val contactIdAndActivityId = parentWidget.definition.param1.split("|")

            // A param1 without "|" has no activity part and takes the fallback below.
            this.contactId = contactIdAndActivityId[0]

            // When the second part is blank or "-", this falls back to addressId as it stood
            // before this call. On the first draw addressId is still null, because it is only
            // assigned further down.
            this.activityId = if (contactIdAndActivityId.getOrNull(1).paramIsNull()) this.addressId else contactIdAndActivityId[1]

            this.accAddressId = parentWidget.definition.param3

            this.companyId = AppSettings.instance().companyId

            // accountAddressId takes precedence. param2 is used only when param3 is blank or "-".
            this.addressId = if (this.accAddressId.paramIsNull()) parentWidget.definition.param2 else this.accAddressId

            LogCat.log { "Param1 params: ${parentWidget.definition.param1}" }

            // Start building the query
            return progrBarPerc()

        } else {
            return 0
        }
    }

    private fun String?.paramIsNull() =
        this.isNullOrBlank() || this == "-"


    /**
     * Replaces every quoted parameter name found in the query with a bind placeholder.
     */
    private fun resolveQuery(query: String, replacements: Map<String, String>): String {
        return bindQuery(query, replacements).first
    }

    /**
     * Replaces every quoted parameter name found in the query with a bind placeholder
     * and returns the query together with the values to bind, in placeholder order.
     */
    private fun bindQuery(query: String, replacements: Map<String, String>): Pair<String, Array<String>> {

        // Replace wrongly formatted parameters (the ones started and ended with spaces)
        val normalizedQuery = query.replace("' ", "'").replace(" '", "'")
        // Keys are chosen from the normalized query, the same text the matching runs on, so a
        // key written as ' Key ' (with spaces inside the quotes) is picked as well.
        val usedReplacements = replacements.entries.filter { normalizedQuery.contains(other = "'${it.key}'", ignoreCase = true) }

        val modifiedQuery = StringBuilder()
        val args = mutableListOf<String>()
        var i = 0
        while (i < normalizedQuery.length) {
            // The first matching entry in map order wins. If a key is a prefix of another key
            // inside the quotes, only an exact quoted match binds, because the closing quote must
            // follow.
            val match = usedReplacements.firstOrNull {
                normalizedQuery.startsWith("'${it.key}'", i, ignoreCase = true)
            }
            if (match != null) {
                modifiedQuery.append('?')
                args.add(match.value)
                // Skips the whole quoted token: the key plus its two quote characters. For
                // example, 'ContactId' advances the index by 11.
                i += match.key.length + 2
            } else {
                modifiedQuery.append(normalizedQuery[i])
                i++
            }
        }

        return modifiedQuery.toString() to args.toTypedArray()
    }


    /**
     * Returns the percentage of rows of totalQuery for which
     * portionQuery, resolved with the row's values, returns any result.
     */
    private fun progrBarPerc(): Int {

        val replacements = mapOf(
            "ContactId" to this.contactId.orEmpty(),
            "AddressId" to this.addressId.orEmpty(),
            "ActivityId" to this.activityId.orEmpty(),
            "CompanyId" to this.companyId.orEmpty(),
            "AccountAddressId" to this.accAddressId.orEmpty()
        )

        // Query for all the tasks; the percentage is calculated against its row count
        val totalMerchQuery = parentWidget.definition.totalQuery.toString()

        val helper = MainDBHelper(context)
        val db = helper.readableDatabase

        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

        val (modTotalMerchQuery, totalArgs) = bindQuery(totalMerchQuery, replacements)

        LogCat.log { "merch_progress_query : $modTotalMerchQuery contactId = $contactId AddressId = $addressId" }

        val cursor = db.rawQuery(modTotalMerchQuery, totalArgs)
        val allmerch = cursor.count.toFloat()
        LogCat.log {
            "allmerch = $allmerch"
        }
        // Returning early here leaves the division below never dividing by zero.
        if (allmerch.toInt() == 0) {
            cursor.close()
            db.close()
            helper.close()
            return 0
        }

        val mainQueryData = arrayListOf<CursorRow>()

        // All rows are copied out before the cursor and database close. Each row then opens its
        // own helper in isFinishedSubProc, so two connections are never held at once.
        while (cursor.moveToNext()) {
            mainQueryData.add(CursorUtils.getRow(cursor))
        }

        cursor.close()
        db.close()
        helper.close()

        var completedTasksCounter = 0

        for (task in mainQueryData){
            if (task.isFinishedSubProc()) completedTasksCounter++
        }

        // allmerch is a Float, so this divides as a float and truncates only at the end. For
        // example, 3 done out of 8 gives 0.375 * 100 = 37.
        return ((completedTasksCounter / allmerch) * 100).toInt();
    }

    /**
     * Checks that none of the params contains an unresolved value
     */
    private fun areResolved() = isResolved(parentWidget.definition.param1)
            && isResolved(parentWidget.definition.param2)
            && isResolved(parentWidget.definition.param3)

    /**
     * A blank param counts as resolved; otherwise it must not contain "#", "@" or "{{".
     */
    private fun isResolved(param: String): Boolean {
        // A blank param is treated as resolved, so optional params do not block the calculation.
        return if (param.isBlank()) {
            true
        } else {
            val symbols = arrayOf("#", "@", "{{")

            !param.contains(symbols[0]) && !param.contains(symbols[1]) && !param.contains(symbols[2])
        }
    }

    /**
     * A task is finished if its resolved portionQuery returns any rows
     */
    private fun CursorRow.isFinishedSubProc(): Boolean {


        val helper = MainDBHelper(context)
        val db = helper.readableDatabase

        //get a localMap of the row to be used in replacements of parameters in token
        val localMap = mutableMapOf<String, String>()

        for (item in this.data) {
            // Null column values bind as empty strings.
            localMap[item.key] = item.value?.toString() ?: ""
        }

        val replacements = mapOf(
            "CompanyId" to this@ProgressBarWidget.companyId.orEmpty(),
            "ActivityId" to this@ProgressBarWidget.activityId.orEmpty(),
            "AddressId" to this@ProgressBarWidget.addressId.orEmpty(),
            "ContactId" to this@ProgressBarWidget.contactId.orEmpty(),
            "AccountAddressId" to this@ProgressBarWidget.accAddressId.orEmpty()
        )

        // The widget-level identifiers are applied last, so they override row columns with the
        // same names.
        for (item in replacements) localMap[item.key] = item.value

        //replace all parameters in query with this row values(e.g. ItemId->388)
        val (modQuery, portionArgs) = bindQuery(parentWidget.definition.portionQuery, localMap)
        val cursor = db.rawQuery(modQuery, portionArgs)
        LogCat.log { "QueryMe = $modQuery" }
        val success = if (cursor != null) {
            cursor.count > 0
        } else false

        cursor.close()
        db.close()
        helper.close()

        return success
    }

    companion object {
        private const val D_JUST_ROUNDED_CORNER = 15f
    }
}
