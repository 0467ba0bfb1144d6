/*
 * Binds the presenter Koin provides under the name navigate and sends it a single Unit. It ignores
 * view states and reacts only to events, and any event ends the activity. open() checks that
 * Beacon is enabled before starting it.
 */
package com.melvinia.beacon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.navigate.OpenScreen
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * The library's UI for a host app: open() loads the beacon's config, opens the first screen and
 * finishes. No layout of its own.
 */
class BeaconActivity : BeaconBaseActivity() {
    override val presenter: Presenter by viewModel(named("navigate"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindPresenter()
        // The presenter is asked only on first creation, so recreating the activity, for example
        // on rotation, does not ask it again.
        if (savedInstanceState == null) presenter.dispatch(Unit)
    }

    override fun onState(state: ViewState) = Unit

    /**
     * Every event closes the activity. Only an OpenScreen that carries a screen class starts that
     * screen first.
     */
    override fun onEvent(event: ViewEvent) {
        (event as? OpenScreen)?.screen?.let { startActivity(Intent(this, it)) }
        finish()
    }

    companion object {
        /** Throws SDKInitException when Beacon is not initialised. */
        @JvmStatic
        fun open(context: Context) {
            if (!Beacon.isEnabled()) throw SDKInitException("Beacon must be initialised, use Beacon.Builder()")
            // NEW_TASK lets open() be called with a context that is not an activity, such as the
            // application context.
            context.startActivity(Intent(context, BeaconActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
