/*
 * Assembles a ComposeReplyReducer from four scope-resolved dependencies and returns it inside a
 * LegacyReducerHolder, creating new instances on each invoke.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.local.store.LocalDataSource
import com.melvinia.beacon.core.domain.source.conversation.ReplyRepository
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ComposeReplyReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // All four lookups run before construction, so one unregistered type aborts the whole
        // build with a Koin exception.
        val replyRepository: ReplyRepository = scope.get()
        val datastore: BeaconDatastore = scope.get()
        val localDataSource: LocalDataSource = scope.get()
        val replyDraftStore: ReplyDraftStore = scope.get()

        // ReplyDraftStore is also resolved by SendMessageReducerProvider; whether the two reducers
        // share one instance depends on how it is registered in the scope.
        return LegacyReducerHolder(
            ComposeReplyReducer(
                replyRepository, datastore,
                localDataSource, replyDraftStore
            )
        )
    }
}
