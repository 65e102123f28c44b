/*
 * Builds message text saying the given topic was unsubscribed from.
 */
package gr.dorbeno.sfa.main.viewmodels

internal class MainViewModelSetTopicsToSubscribeClosure(private val topic: String) : () -> String {
    override fun invoke() = "FCM UnSubscribed from topic $topic"
}
