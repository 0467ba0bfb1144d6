/*
 * Builds the ConversationsReducer from two scope-resolved sources and returns it in a
 * LegacyReducerHolder, fresh on every invoke.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.core.domain.source.conversation.ConversationsRepository
import com.melvinia.beacon.core.domain.source.message.ConversationsDataSource
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationsReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // The data source and repository come from different packages; both must be registered in
        // this scope or Koin throws here.
        val conversationsDataSource: ConversationsDataSource = scope.get()
        val conversationsRepository: ConversationsRepository = scope.get()

        return LegacyReducerHolder(
            ConversationsReducer(
                conversationsDataSource, conversationsRepository
            )
        )
    }
}
