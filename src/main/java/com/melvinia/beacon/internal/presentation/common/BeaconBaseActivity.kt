package com.melvinia.beacon.internal.presentation.common

import androidx.appcompat.app.AppCompatActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import org.koin.android.ext.android.inject

/**
 * The base of the library's legacy screens: their texts, colours and presenter. Public so that the
 * host's entry, BeaconActivity, can extend it.
 */
abstract class BeaconBaseActivity : AppCompatActivity() {
    val stringResolver: StringResolver by inject()
    internal val colorPalette: AvatarColors by inject()

    internal abstract val presenter: Presenter

    fun stringResolver() = stringResolver

    internal fun beaconColors() = colorPalette

    fun bindPresenter() = presenter.attach(this)

    internal abstract fun onState(state: ViewState)

    internal abstract fun onEvent(event: ViewEvent)

    open fun refreshButtonLabels() = Unit
}
