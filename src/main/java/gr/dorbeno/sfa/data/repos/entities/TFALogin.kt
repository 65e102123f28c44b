/*
 * Defines three constants, with ordinals 0, 1 and 2 in declaration order.
 */
package gr.dorbeno.sfa.data.repos.entities

enum class TFALogin {
    TFANotRequired, TFARequired, TFARequiredWithAuthenticator
}
