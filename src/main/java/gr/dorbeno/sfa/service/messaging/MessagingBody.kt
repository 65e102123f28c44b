package gr.dorbeno.sfa.service.messaging

// The field that is set decides how a push message is handled:
// -new_version,version -> invalidate session
// -new_customizations -> invalidate local customizations
// -new_customization, file -> update the customization (test mode only)
// -message -> show message
data class MessagingBody(
    val new_version: String?,
    val version: Int?,
    val new_customizations: String?,
    val new_customization: String?,
    val file: String?,
    val message: String?
)
