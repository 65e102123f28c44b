/*
 * Supplies a message listing the email receiver and subject; a null shows as "null".
 */
package gr.dorbeno.sfa.screens.document.viewmodels

internal class PrepareSendEmailMessage(
    private val receiver: String?,
    private val subject: String?
) : () -> String {
    override fun invoke(): String {
        return "Email items: Receiver: $receiver and Subject: $subject"
    }
}
