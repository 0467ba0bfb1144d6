/*
 * Serves the conversation screen. dispatch routes each action to a first load, a later page, an
 * attachment download or a link. Loads and downloads run through the scheduler and report back
 * with postViewState or sendViewEvent, while links are decided at once. A failed load or page
 * becomes LoadResult.Error; a failed download is only logged.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.core.conversation.mvi.ConversationEvent
import com.melvinia.beacon.core.conversation.mvi.LoadResult
import com.melvinia.beacon.core.domain.source.conversation.ConversationMapper
import com.melvinia.beacon.core.domain.source.conversation.ConversationSettings
import com.melvinia.beacon.core.domain.source.conversation.ConversationSource
import com.melvinia.beacon.core.domain.source.conversation.ConversationStore
import com.melvinia.beacon.core.domain.source.loader.ConversationLoader
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import timber.log.Timber

internal class ConversationReducer(
    private val conversationStore: ConversationStore,
    private val conversationSource: ConversationSource,
    private val conversationMapper: ConversationMapper,
    private val conversationLoader: ConversationLoader,
    private val conversationSettings: ConversationSettings,
    private val presentationScheduler: PresentationScheduler
) : BaseBeaconViewStateReducer() {

    override fun dispatch(action: Any) {
        // Actions of other types match no branch and are ignored.
        when (action) {
            is ConversationEvent.LoadConversation -> load(action.conversationId)
            // The list asks with the last page it has; pages count from 1.
            is ConversationEvent.OpenAttachment -> loadPage(action.conversationId, action.page + 1)
            is ConversationEvent.DownloadAttachment -> download(action.attachment)
            is ConversationEvent.OpenUrl -> openUrl(action.url, action.linkedArticleIds)
        }
    }

    private fun load(conversationId: String) {
        // Set before the work is scheduled, so Loading comes before any result.
        setViewState(ViewState.Loading)
        presentationScheduler.execute {
            postViewState(
                try {
                    val threads = conversationSource.threads(conversationId, 1)
                    // The first page also passes the mapper whether this conversation has a draft.
                    LoadResult.Items(conversationMapper.content(threads, conversationSettings.hasDraft(conversationId)))
                } catch (e: Exception) {
                    LoadResult.Error(e)
                }
            )
            // The list may ask for older pages once the first one is in.
            sendViewEvent(ViewEvent.Idle)
        }
    }

    /**
     * No Loading state is set, so the rows already shown stay visible. A list holding page 2 asks
     * for page 3.
     */
    private fun loadPage(conversationId: String, page: Int) = presentationScheduler.execute {
        postViewState(
            try {
                val threads = conversationSource.threads(conversationId, page)
                // hasMore comes from the same threads, so the list knows whether to ask again.
                LoadResult.Page(conversationMapper.items(threads), conversationMapper.hasMore(threads))
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        )
    }

    private fun download(attachment: BeaconAttachment) = presentationScheduler.execute {
        try {
            // The attachment is loaded and then saved by ConversationStore, and the returned File
            // goes out in a SetItems event.
            sendViewEvent(ViewEvent.SetItems(conversationStore.save(attachment, conversationLoader.load(attachment))))
        } catch (e: Exception) {
            // On failure no state changes, so the screen stays as it was.
            Timber.e(e, "Couldn't download attachment ${attachment.id}")
        }
    }

    /**
     * A link to an article the thread names, or any docs link, opens the article; other links open
     * outside.
     */
    private fun openUrl(url: String, linkedArticleIds: Map<String, String>) {
        // The exact link is looked up first, so a map from that link to 42 opens article 42.
        val articleId = linkedArticleIds[url]
        when {
            articleId != null -> emitViewEvent(ViewEvent.OpenArticle(articleId))
            // The whole link is passed on, and ArticleReducer reduces a link containing /article/
            // to its id.
            url.contains("/article/") -> emitViewEvent(ViewEvent.OpenArticle(url))
            else -> conversationSettings.openOutside(url)
        }
    }
}
