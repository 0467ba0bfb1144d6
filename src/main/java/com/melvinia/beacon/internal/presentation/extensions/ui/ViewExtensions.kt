/*
 * Collects view helpers for visibility, the beacon's colours, app bar state, launching pickers and
 * viewers, activity results and snackbars. The colour helpers read AvatarColors on each call, so
 * they apply whatever config is current at that moment.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.presentation.common.AvatarColors

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE frees the view's space, unlike INVISIBLE.
    visibility = View.GONE
}

/**
 * Buttons get the beacon's colour with readable text, texts the text colour for the beacon's
 * colour, lists nothing, and other views the beacon's colour as background.
 */
internal fun View.applyColors(colors: AvatarColors) {
    // Button must be checked before TextView: a Button is a TextView, and would otherwise get only
    // its text colour and no tinted background.
    when (this) {
        is Button -> {
            backgroundTintList = ColorStateList.valueOf(colors.primaryColor())
            setTextColor(colors.primaryTextColor())
        }
        is TextView -> setTextColor(colors.primaryTextColor())
        is RecyclerView -> Unit
        else -> setBackgroundColor(colors.primaryColor())
    }
}

fun View.makeVisible() = show()

internal fun TextView.applyTextTheme(colors: AvatarColors) = setTextColor(colors.primaryTextColor())

/** The text colour, a little lighter. */
internal fun TextView.applySubtitleTheme(colors: AvatarColors) =
    setTextColor(ColorUtils.setAlphaComponent(colors.primaryTextColor(), 0xB3))

fun AppBarLayout.collapseAppBar() = setExpanded(false)

fun AppBarLayout.expandAppBar() = setExpanded(true)

/** A picked file comes back to onActivityResult under request code 1009. */
fun Activity.openAttachmentPicker() =
    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1009)

/**
 * startActivity throws ActivityNotFoundException when no app handles the Uri.
 */
fun Activity.openUri(uri: Uri) = startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))

fun View.setVisible(visible: Boolean) = if (visible) show() else hide()

internal fun Activity.finishWith(resultCode: Int) {
    // The result is set before finish so that the caller receives it.
    setResult(resultCode)
    finish()
}

/** "" when the intent has no such extra. */
internal fun Activity.getStringExtra(key: String): String = intent.getStringExtra(key).orEmpty()

fun View.showMessage(message: String) {
    // Snackbar.make looks upward from this view for a parent to show in, so the view must be
    // attached to a window's hierarchy.
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}
