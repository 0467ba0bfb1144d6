/*
 * Shows an error or empty state described by an ErrorType. The view inflates its own layout once.
 * setErrorType fills the title, subtitle and action button, falling back to StringResolver's texts
 * for any that are null. It returns the view itself so calls can be chained.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_error.view.*
import org.koin.core.inject

/**
 * An error or empty result with its title, text and an optional action button.
 */
internal class BeaconErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), BeaconKoinComponent {

    /**
     * Taken lazily from the container through BeaconKoinComponent, so it is resolved at the first
     * setErrorType.
     */
    private val stringResolver: StringResolver by inject()

    init {
        orientation = VERTICAL
        inflate(context, R.layout.hs_beacon_view_error, this)
    }

    fun setErrorType(errorType: ErrorType): BeaconErrorView {
        errorTitle.text = errorType.title ?: stringResolver.errorTitle()
        errorSubtitle.text = errorType.subtitle ?: stringResolver.errorMessage()
        val action = errorType.action
        // Without an action the button is GONE and takes no space.
        if (action == null) {
            errorAction.hide()
        } else {
            errorAction.text = action.buttonText ?: stringResolver.retryLabel()
            // Each call replaces the listener, so only the latest action runs.
            errorAction.setOnClickListener { action.action() }
            errorAction.show()
        }
        return this
    }

    /**
     * GeneralError and NoResults always carry their own title and subtitle. Only
     * BeaconViewStateError uses the fallback title, and it uses the fallback subtitle too when its
     * throwable has no message.
     */
    sealed class ErrorType(val title: String?, val subtitle: String?, val action: ErrorAction?) {
        class GeneralError(title: String, subtitle: String, action: ErrorAction? = null) :
            ErrorType(title, subtitle, action)

        class NoResults(title: String, subtitle: String, action: ErrorAction? = null) :
            ErrorType(title, subtitle, action)

        class BeaconViewStateError(error: Throwable, action: ErrorAction?) :
            ErrorType(null, error.message, action)
    }

    /**
     * Without a buttonText the button reads "Try again".
     */
    class ErrorAction(val buttonText: String? = null, val action: () -> Unit)
}
