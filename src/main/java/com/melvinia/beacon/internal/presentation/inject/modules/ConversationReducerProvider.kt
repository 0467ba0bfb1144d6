/*
 * Wires the ConversationReducer from six scope-resolved dependencies and returns it wrapped in a
 * LegacyReducerHolder. The lookups run in one order and the constructor takes them in another.
 * Comparing the two blocks side by side shows which value lands in which slot.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.core.domain.source.conversation.ConversationMapper
import com.melvinia.beacon.core.domain.source.conversation.ConversationSettings
import com.melvinia.beacon.core.domain.source.conversation.ConversationSource
import com.melvinia.beacon.core.domain.source.conversation.ConversationStore
import com.melvinia.beacon.core.domain.source.loader.ConversationLoader
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // Each get is keyed only on the declared type; a failed lookup throws and stops the build
        // before the reducer is created.
        val conversationSource: ConversationSource = scope.get()
        val conversationStore: ConversationStore = scope.get()
        val conversationMapper: ConversationMapper = scope.get()
        val conversationLoader: ConversationLoader = scope.get()
        val conversationSettings: ConversationSettings = scope.get()
        val presentationScheduler: PresentationScheduler = scope.get()

        // Store comes before source here, the reverse of the lookup order above.
        return LegacyReducerHolder(
            ConversationReducer(
                conversationStore,
                conversationSource,
                conversationMapper,
                conversationLoader,
                conversationSettings,
                presentationScheduler
            )
        )
    }
}
