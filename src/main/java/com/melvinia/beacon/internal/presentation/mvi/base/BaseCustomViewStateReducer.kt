/*
 * Holds a custom view's current state and its queue of one-shot events. Subclasses implement
 * reduce and call setState or emitEvent, and MviPresenter observes both for the view.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.presentation.common.SingleEventQueue
import java.io.Serializable

/**
 * A custom view's reducer: turns actions into states and one-shot events, on the main thread.
 */
abstract class BaseCustomViewStateReducer<A, S : Serializable, E> {
    internal val states = MutableLiveData<S>()
    internal val events = SingleEventQueue<E>()
    /**
     * Until setState has been called, each read builds a fresh initialState().
     */
    val state: S get() = states.value ?: initialState()

    abstract fun initialState(): S

    abstract fun reduce(action: A, previousState: S)

    fun setState(state: S) = states.setValue(state)

    protected fun emitEvent(event: E) = events.setEvent(event)
}
