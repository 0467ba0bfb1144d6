/*
 * Implemented by custom views. bindLifecycle makes the view's presenter deliver states to render
 * and events to handleEvent for as long as the owner lives.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import java.io.Serializable

/**
 * A custom view that dispatches actions to its presenter and renders what comes back.
 */
interface MviView<A, S : Serializable, E> {
    val presenter: MviPresenter<A, S, E>

    fun render(state: S)

    fun handleEvent(event: E)

    fun createPresenter() = presenter

    fun bindLifecycle(owner: LifecycleOwner) = presenter.attach(owner, this)
}
