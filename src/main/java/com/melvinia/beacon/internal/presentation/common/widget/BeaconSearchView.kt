package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.melvinia.beacon.internal.presentation.extensions.view.addTextWatcher

/** The answers' search field. */
internal class BeaconSearchView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    /** onClear runs each time the text is emptied. */
    fun setOnClearListener(onClear: () -> Unit) = addTextWatcher { if (it.isEmpty()) onClear() }
}
