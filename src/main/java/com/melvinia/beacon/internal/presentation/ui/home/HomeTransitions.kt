/*
 * Supplies home's closing animation: no enter animation for the screen beneath, and a fade-out for
 * the one that closes.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity

internal object HomeTransitions {
    /** Right after finish(): the closing screen fades out. */
    fun applyExitTransition(activity: Activity) = activity.overridePendingTransition(0, android.R.anim.fade_out)
}
