/*
 * Describes a legacy reducer. Its current state lives in viewStateLiveData, initialViewState
 * stands in until a state is set, and dispatch accepts any action type.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.presentation.common.SingleEventQueue

/**
 * A screen's reducer: takes the actions the screen dispatches and gives its view states and
 * one-shot events.
 */
internal interface ViewStateSource {
    val viewStateLiveData: MutableLiveData<ViewState>
    val initialViewState: ViewState

    fun getViewEvents(): SingleEventQueue<ViewEvent>

    fun dispatch(action: Any)
}
