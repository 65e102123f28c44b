package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.main.model.ExVanState

/**
 * allowed gates the feature: if it is not true the state is Disabled. Otherwise started decides
 * between Started and NotStarted. A null counts as false.
 */
internal object MainViewModelExVanStateClosure : (Boolean?, Boolean?) -> ExVanState {
    override operator fun invoke(allowed: Boolean?, started: Boolean?): ExVanState {
        return if (allowed == true) {
            if (started == true) {
                ExVanState.Started
            } else {
                ExVanState.NotStarted
            }
        } else ExVanState.Disabled
    }
}
