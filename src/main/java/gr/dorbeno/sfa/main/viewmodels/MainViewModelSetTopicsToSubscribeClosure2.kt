/*
 * Builds message text saying the given topic was subscribed to.
 */
package gr.dorbeno.sfa.main.viewmodels

internal class MainViewModelSetTopicsToSubscribeClosure2(private val topic: String) : () -> String {
    override fun invoke() = "FCM Subscribed to topic $topic"
}
