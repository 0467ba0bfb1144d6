/*
 * Gives the library's screens their shared pieces: texts and colours injected from Koin, a
 * presenter that each screen supplies and binds with bindPresenter, and toolbar handling that
 * closes the screen. Subclasses render through onState and onEvent. They may override the refresh
 * and theming hooks, which do nothing here.
 */
package com.melvinia.beacon.internal.presentation.common

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

/**
 * The base of the library's legacy screens: their texts, colours, presenter and navigation.
 * Public so that the host's entry, BeaconActivity, can extend it.
 */
abstract class BeaconBaseActivity : AppCompatActivity() {
    /**
     * inject() resolves this lazily, so the container must be started before the first access.
     */
    val stringResolver: StringResolver by inject()
    internal val colorPalette: AvatarColors by inject()

    internal abstract val presenter: Presenter

    fun stringResolver() = stringResolver

    internal fun beaconColors() = colorPalette

    fun bindPresenter() = presenter.attach(this)

    internal abstract fun onState(state: ViewState)

    internal abstract fun onEvent(event: ViewEvent)

    open fun refreshButtonLabels() = Unit

    open fun applyTheme() = Unit

    open fun applyTexts() = Unit

    fun navigationPolicy() = NavigationPolicy

    /**
     * Null when the screen's layout has no beaconToolbar, in which case the toolbar calls below do
     * nothing.
     */
    fun toolbar(): Toolbar? = findViewById(R.id.beaconToolbar)

    fun contentRoot(): View = findViewById(android.R.id.content)

    /** The toolbar's navigation closes the screen. */
    fun setupCloseNavigation() {
        toolbar()?.setNavigationIcon(R.drawable.hs_beacon_ic_exit)
        toolbar()?.setNavigationOnClickListener { finish() }
    }

    /** Up and the quit menu item leave the screen. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes to the superclass's handling.
        if (item.itemId != android.R.id.home && item.itemId != R.id.hs_beacon_quit_item) return super.onOptionsItemSelected(item)
        finish()
        return true
    }

    /**
     * callingActivity is set only when the caller used startActivityForResult, so a screen opened
     * with a plain startActivity counts as not started by the library.
     */
    object NavigationPolicy {
        /** True when another of the library's screens started this one. */
        fun canNavigateUp(activity: Activity) = activity.callingActivity?.className?.startsWith("com.melvinia.beacon") == true
    }
}
