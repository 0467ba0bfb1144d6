/*
 * Adapts a legacy reducer to Presenter, so the container keeps it across activity re-creation and
 * each new activity instance attaches to it again.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity

internal class LegacyReducerHolder(private val reducer: BaseBeaconViewStateReducer) : Presenter() {

    override fun dispatch(action: Any) = reducer.dispatch(action)

    /**
     * A reducer with no state set yet gives the activity its initial state.
     */
    override fun attach(activity: BeaconBaseActivity) {
        activity.lifecycle.addObserver(reducer)
        // Observing an empty LiveData delivers nothing, so without this step the screen would
        // start blank.
        if (reducer.viewStateLiveData.value == null) activity.onState(reducer.initialViewState)
        reducer.viewStateLiveData.observe(activity) { activity.onState(it) }
        reducer.getViewEvents().observe(activity) { activity.onEvent(it) }
    }
}
