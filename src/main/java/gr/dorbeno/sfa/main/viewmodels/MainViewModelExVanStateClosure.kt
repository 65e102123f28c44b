package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.main.model.ExVanState

/**
 * value1 gates the feature: if it is not true the state is Disabled. Otherwise value2 decides
 * between Started and NotStarted. A null counts as false.
 */
internal object MainViewModelExVanStateClosure : (Boolean?, Boolean?) -> ExVanState {
    override operator fun invoke(value1: Boolean?, value2: Boolean?): ExVanState {
        return if (value1 == true) {
            if (value2 == true) {
                ExVanState.Started
            } else {
                ExVanState.NotStarted
            }
        } else ExVanState.Disabled
    }
}
