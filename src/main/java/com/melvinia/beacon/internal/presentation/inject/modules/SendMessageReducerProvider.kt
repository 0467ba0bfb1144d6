/*
 * Builds a SendMessageReducer from four dependencies fetched from the Koin scope and returns it in
 * a LegacyReducerHolder, with a new instance per invoke.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.source.message.MessageRepository
import com.melvinia.beacon.core.domain.source.message.MessageSender
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SendMessageReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // One unregistered type among the four makes Koin throw before construction.
        val datastore: BeaconDatastore = scope.get()
        val messageSender: MessageSender = scope.get()
        val messageRepository: MessageRepository = scope.get()
        val replyDraftStore: ReplyDraftStore = scope.get()

        // Argument order matches the lookups. The draft store is the same type that
        // ComposeReplyReducerProvider resolves.
        return LegacyReducerHolder(
            SendMessageReducer(
                datastore, messageSender, messageRepository, replyDraftStore
            )
        )
    }
}
