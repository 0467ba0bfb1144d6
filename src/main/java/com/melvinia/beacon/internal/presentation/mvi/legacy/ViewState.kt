/*
 * Open, as is Error, so that screen states such as ArticleLoaded extend it and still match here.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * What a legacy screen shows; each screen's own states extend it.
 */
internal open class ViewState {
    object Idle : ViewState()
    object Loading : ViewState()
    object Clear : ViewState()
    object ShowList : ViewState()
    open class Error(val error: Throwable) : ViewState()
}
