/*
 * Function object that returns a fixed log message for application termination.
 */
package gr.dorbeno.sfa.app

internal object SFAApplicationOnTerminateClosure : () -> String {
    override fun invoke() = "Terminating application"
}
