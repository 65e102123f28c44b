/*
 * Gives either the date with its plans, or an error message for a failure.
 */
package gr.dorbeno.sfa.activities.main.model

import java.util.Calendar

sealed class PlanData {
    data class Success(val date: Calendar, val plans: List<Plan>) : PlanData()
    data class Failure(val error: String) : PlanData()
}
