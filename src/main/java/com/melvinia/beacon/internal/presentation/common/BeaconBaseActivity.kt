package com.melvinia.beacon.internal.presentation.common

import androidx.appcompat.app.AppCompatActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import org.koin.android.ext.android.inject

/**
 * The base of the library's legacy screens: their texts, colours and presenter.
 */
internal abstract class BeaconBaseActivity : AppCompatActivity() {
    val stringResolver: StringResolver by inject()
    val colorPalette: AvatarColors by inject()

    abstract val presenter: Presenter

    fun stringResolver() = stringResolver

    fun beaconColors() = colorPalette

    fun bindPresenter() = presenter.attach(this)

    abstract fun onState(state: ViewState)

    abstract fun onEvent(event: ViewEvent)

    open fun refreshButtonLabels() = Unit
}
