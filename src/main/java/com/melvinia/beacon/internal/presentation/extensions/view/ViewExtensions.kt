package com.melvinia.beacon.internal.presentation.extensions.view

import android.app.Activity
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.context.KoinContextHandler
import java.net.URL

fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

/** Downloads the image in the background; shows it, or calls onError, on the main thread. */
internal fun ImageView.loadImage(url: String, onError: () -> Unit) =
    KoinContextHandler.get().get<PresentationScheduler>().execute {
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        post { if (bitmap != null) setImageBitmap(bitmap) else onError() }
    }

fun Activity.isKeyboardVisible() = KeyboardVisibilityEvent.isKeyboardVisible(this)

fun ImageView.setTintedIcon(icon: Int, color: Int) {
    setImageResource(icon)
    setColorFilter(color)
}
