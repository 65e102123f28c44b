/*
 * Receives a cancellation outcome, with the failure's exception when one exists.
 */
package gr.dorbeno.sfa.documents

interface CancelableResultListener {
  fun onCancellationResult(success: Boolean, exception: Throwable? = null)
}
