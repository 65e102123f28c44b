/*
 * Enumerates four distinct outcomes as plain constants with no attached data.
 */
package gr.dorbeno.sfa.data.repos.entities

enum class CustomizationCheckResult {
    NoNewCustomizations,
    ServerNeedsConfig,
    UpdateNeeded,
    NewAppVersion,
}
