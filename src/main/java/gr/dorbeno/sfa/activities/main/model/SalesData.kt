/*
 * Gives either chart labels with MPAndroidChart bar data, or an error message describing the
 * failure.
 */
package gr.dorbeno.sfa.activities.main.model

import com.github.mikephil.charting.data.BarData

sealed class SalesData {
    data class Success(val labels: List<String>, val data: BarData) : SalesData()
    data class Failure(val error: String) : SalesData()
}
