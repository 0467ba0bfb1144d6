/*
 * Base for the ViewModel that each legacy screen resolves by qualifier. The activity sends actions
 * through dispatch and attaches itself to receive the results.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.ViewModel
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity

/**
 * What a legacy screen gets from the container under its qualifier; it outlives re-creation.
 */
internal abstract class Presenter : ViewModel() {
    abstract fun dispatch(action: Any)

    /**
     * Delivers the states to the activity's onState and the events to its onEvent while it lives.
     */
    abstract fun attach(activity: BeaconBaseActivity)
}
