/*
 * Lists the three shift states: disabled, not started and started.
 */
package gr.dorbeno.sfa.activities.main.model

enum class ShiftState { Disabled, NotStarted, Started }
