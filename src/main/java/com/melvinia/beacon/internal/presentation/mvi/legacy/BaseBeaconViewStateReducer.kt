/*
 * Keeps a screen's view state in LiveData and its one-shot events in a SingleEventQueue.
 * Subclasses get two ways to publish each.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.presentation.common.SingleEventQueue

internal abstract class BaseBeaconViewStateReducer :
    ViewStateSource,
    DefaultLifecycleObserver {
    override val viewStateLiveData = MutableLiveData<ViewState>()
    private val viewEventQueue = SingleEventQueue<ViewEvent>()

    override fun getViewEvents(): SingleEventQueue<ViewEvent> {
        return viewEventQueue
    }

    override val initialViewState: ViewState
        get() = ViewState.Idle

    fun sendViewEvent(viewEvent: ViewEvent) {
        viewEventQueue.postEvent(viewEvent)
    }

    /**
     * postValue may be called from any thread and delivers later on the main thread. If several
     * posts arrive before then, only the last is seen.
     */
    fun postViewState(viewState: ViewState) {
        viewStateLiveData.postValue(viewState)
    }

    fun emitViewEvent(viewEvent: ViewEvent) {
        viewEventQueue.setEvent(viewEvent)
    }

    /**
     * Assigning value must happen on the main thread and notifies active observers at once.
     */
    fun setViewState(viewState: ViewState) {
        viewStateLiveData.value = viewState
    }

    // Falls back to the initial state until a state has been set.
    val currentViewState: ViewState
        get() = viewStateLiveData.value
            ?: initialViewState
}
