/*
 * Adds small Activity and Intent helpers, mainly opening a file in another app through a
 * FileProvider URI with read access granted.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

fun Intent?.getDataUri() = this?.data

/**
 * Opens a downloaded file in another app; onError gets ActivityNotFoundException when no app
 * opens it.
 */
internal fun Activity.openFile(file: File, onError: (Exception) -> Unit) {
    try {
        // The authority must match a FileProvider the app declares; a mismatch, or a file outside
        // its paths, throws, and onError receives that exception too.
        val uri = FileProvider.getUriForFile(this, "$packageName.beacon.files", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        onError(e)
    }
}
