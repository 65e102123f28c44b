/*
 * A singleton function object that always returns the fixed text "mileage end".
 */
package gr.dorbeno.sfa.activities.shifts.viewmodels

internal object ShiftViewModelNewMileageEndClosure : () -> String {
    override fun invoke(): String = "mileage end"
}
