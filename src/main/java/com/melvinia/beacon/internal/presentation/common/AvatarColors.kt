/*
 * Works out the screens' colours again on every call, so a change to the datastore's config shows
 * up at the next read. Only the primary colour depends on the config; the others come from colour
 * resources.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.ui.R

/**
 * The colours of all screens and views: the beacon's colour from its config (with the host's
 * overrides), else the default colour.
 */
internal class AvatarColors(private val context: Context, private val datastore: BeaconDatastore) {

    val primary: Int get() = primaryColor()
    val iconColor: Int get() = primaryTextColor()

    /**
     * Falls back to the default colour when there is no config, no color, or a value that
     * Color.parseColor rejects, because runCatching turns its exception into null.
     */
    fun primaryColor(): Int = datastore.configWithOverrides?.color
        ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        ?: ContextCompat.getColor(context, R.color.hs_beacon_default_color)

    fun primaryTextColor(): Int = ContextCompat.getColor(context, R.color.hs_beacon_text_on_color)

    fun statusBarColor(): Int = primaryColor()

    /** Behind an avatar's image or initials. */
    fun backgroundColor(): Int = ContextCompat.getColor(context, R.color.hs_beacon_avatar_background)

    /** The refresh spinner's colour. */
    fun colors(): Int = primaryColor()
}
