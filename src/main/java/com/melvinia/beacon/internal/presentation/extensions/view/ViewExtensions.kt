/*
 * Gathers view and activity helpers: converting dp to pixels, loading images in the background
 * through the container's PresentationScheduler, querying the keyboard, watching text, fading
 * views, and handling keyboard actions. loadImage needs the container to be started, because it
 * fetches the scheduler from the global Koin context on each call.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import java.net.URL
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.context.KoinContextHandler

/**
 * Uses the system display density and truncates the result: 40 dp at density 2.625 is 105 px.
 */
fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

/** Downloads the image in the background; shows it, or calls onError, on the main thread. */
internal fun ImageView.loadImage(url: String, onError: () -> Unit) =
    KoinContextHandler.get().get<PresentationScheduler>().execute {
        // Any failure, such as a bad URL, a network error or data that decodeStream cannot read,
        // leaves bitmap null.
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        // post moves the result onto the view's UI thread, because views must not be touched from
        // the pool's threads.
        post { if (bitmap != null) setImageBitmap(bitmap) else onError() }
    }

fun Activity.isKeyboardVisible() = KeyboardVisibilityEvent.isKeyboardVisible(this)

fun ImageView.setTintedIcon(icon: Int, color: Int) {
    setImageResource(icon)
    setColorFilter(color)
}

/** onChange gets the text after each change. */
fun TextView.addTextWatcher(onChange: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(s: Editable?) = onChange(s.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
})

fun View.fadeIn(startDelay: Long = 0, duration: Long) {
    alpha = 0f
    show()
    // alpha is set to zero before show so the view does not flash at full opacity before the
    // animation starts.
    animate().alpha(1f).setStartDelay(startDelay).setDuration(duration)
}

/** Ends hidden, its alpha back for the next show(). */
fun View.fadeOut() {
    animate().alpha(0f).withEndAction { hide(); alpha = 1f }
}

fun EditText.moveCursorToEnd() = setSelection(length())

/** The keyboard's action key (an EditorInfo action) calls onAction. */
fun TextView.setSearchAction(action: Int, hideKeyboard: Boolean, onAction: () -> Unit) {
    imeOptions = action
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == action) onAction()
        if (actionId == action && hideKeyboard) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
        // Returning true only for the chosen action consumes it; every other action keeps its
        // default handling.
        actionId == action
    }
}
