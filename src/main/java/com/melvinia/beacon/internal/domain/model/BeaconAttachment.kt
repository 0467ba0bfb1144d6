/*
 * Parses an attachment from JSON, which must have an id and a filename, and makes it Parcelable
 * through @Parcelize so it can go into intents and bundles.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject

@Parcelize
data class BeaconAttachment(val id: String, val filename: String, val mimeType: String) : Parcelable {
    companion object {
        fun fromJson(json: JSONObject) =
            BeaconAttachment(json.getString("id"), json.getString("filename"), json.optString("mimeType"))
    }
}
