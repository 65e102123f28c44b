/*
 * Pairs a date with two flags; equality compares the date and both flags.
 */
package gr.dorbeno.sfa.activities.calendar.models

import java.util.Date

data class MonthDay(val date: Date, val current: Boolean, val inMonth: Boolean)
