/*
 * Lists three states of ExVan: disabled, not started, or started.
 */
package gr.dorbeno.sfa.main.model

enum class ExVanState {
    Disabled,
    NotStarted,
    Started
}
