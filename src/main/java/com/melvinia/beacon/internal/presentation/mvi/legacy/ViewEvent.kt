/*
 * Open so that screens can add their own events. ConversationReducer sends OpenArticle with an
 * article id or a docs link, and SetItems with a saved attachment.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import java.io.File

/**
 * Something a legacy screen does once, such as opening another screen or a file.
 */
internal open class ViewEvent {
    object Loading : ViewEvent()
    object Idle : ViewEvent()
    class ShowSearch(val query: String) : ViewEvent()
    class ShowFiltered(val query: String) : ViewEvent()
    class OpenArticle(val url: String) : ViewEvent()
    class SetItems(val file: File) : ViewEvent()
}
