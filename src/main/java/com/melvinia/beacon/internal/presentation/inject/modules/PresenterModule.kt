package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.core.domain.settings.MessageSettings
import com.melvinia.beacon.core.domain.source.ConversationDataSource
import com.melvinia.beacon.core.domain.source.HomeDataSource
import com.melvinia.beacon.core.domain.source.article.ArticleCache
import com.melvinia.beacon.core.domain.source.article.ArticleDataSource
import com.melvinia.beacon.core.domain.source.conversation.ConversationMapper
import com.melvinia.beacon.core.domain.source.conversation.ConversationSettings
import com.melvinia.beacon.core.domain.source.conversation.ConversationSource
import com.melvinia.beacon.core.domain.source.conversation.ConversationStore
import com.melvinia.beacon.core.domain.source.conversation.ConversationsRepository
import com.melvinia.beacon.core.domain.source.conversation.ReplyRepository
import com.melvinia.beacon.core.domain.source.message.ConversationsDataSource
import com.melvinia.beacon.core.domain.source.message.MessageRepository
import com.melvinia.beacon.core.domain.source.message.MessageSender
import com.melvinia.beacon.core.domain.source.loader.ConversationLoader

import com.melvinia.beacon.core.domain.source.article.ArticleRepository
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.ui.navigate.NavigateDataSource
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Each legacy screen's presenter under its qualifier, with what the reducer providers get().
 */
internal val presenterModule: Module.() -> Unit = {
    viewModel<Presenter>(named("article"), definition = ArticleReducerProvider)
    viewModel<Presenter>(named("conversation"), definition = ConversationReducerProvider)
    viewModel<Presenter>(named("reply"), definition = ComposeReplyReducerProvider)
    viewModel<Presenter>(named("conversations"), definition = ConversationsReducerProvider)
    viewModel<Presenter>(named("message"), definition = SendMessageReducerProvider)
    viewModel<Presenter>(named("home"), definition = HomeReducerProvider)
    viewModel<Presenter>(named("navigate"), definition = NavigateReducerProvider)

    single { StringResolver(androidContext()) }
    single { AvatarColors(androidContext(), get()) }
    single { PresentationScheduler() }
    single { ArticleDataSource(get()) }
    single { ArticleCache() }
    single { ConversationSource(get(), get()) }
    single { ConversationStore(androidContext()) }
    single { ConversationMapper() }
    single { ConversationLoader(get()) }
    single { ConversationSettings(androidContext(), get()) }
    single { ReplyRepository(get()) }
    single { ConversationsDataSource(get(), get()) }
    single { ConversationsRepository() }
    single { ReplyDraftStore(androidContext()) }
    single { HomeDataSource(get(), get()) }
    single { ArticleRepository(get(), get()) }
    single { MessageSettings(get()) }
    single { ConversationDataSource(get()) }
    single { NavigateDataSource(get(), get(), get()) }
    single { MessageSender(androidContext(), get(), get()) }
    single { MessageRepository(get(), get(), get()) }
}
