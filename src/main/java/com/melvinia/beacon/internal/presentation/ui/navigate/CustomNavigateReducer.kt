/*
 * Picks the first screen to open: home when docs are enabled, else the contact form. The check
 * happens after the config load in NavigateDataSource, and the choice goes out as an OpenScreen
 * event.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import android.app.Activity
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

/**
 * The screen is nullable in the type, but this reducer always sets it.
 */
internal class OpenScreen(val screen: Class<out Activity>?) : ViewEvent()

/** Any action opens home when docs are enabled, else the contact form. */
internal class CustomNavigateReducer(private val navigateDataSource: NavigateDataSource) : BaseBeaconViewStateReducer() {
    /**
     * The action itself is ignored; every dispatch runs the same check.
     */
    override fun dispatch(action: Any) = navigateDataSource.loadDocsEnabled { docs ->
        sendViewEvent(OpenScreen(if (docs) HomeActivity::class.java else SendMessageActivity::class.java))
    }
}
