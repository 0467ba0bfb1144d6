/*
 * Connects one MviView to its reducer. dispatch feeds each action together with the current state,
 * attach observes the reducer's LiveData on the view's behalf, and saveState and restoreState
 * carry that state through a Bundle under id.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import java.io.Serializable

/**
 * Runs a custom view's actions through its reducer; saves its state in a Bundle under id.
 */
class MviPresenter<A, S : Serializable, E>(private val id: String, private val reducer: BaseCustomViewStateReducer<A, S, E>) {
    fun dispatch(action: A) = reducer.reduce(action, reducer.state)

    fun saveState(bundle: Bundle) = bundle.putSerializable(id, reducer.state)

    /**
     * A Bundle without the key gives null, so the reducer keeps the state it already has.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun restoreState(bundle: Bundle) = (bundle.getSerializable(id) as S?)?.let(reducer::setState)

    /** Gives the view the states and events while owner is started. */
    fun attach(owner: LifecycleOwner, view: MviView<A, S, E>) {
        reducer.states.observe(owner, view::render)
        reducer.events.observe(owner, view::handleEvent)
    }
}
