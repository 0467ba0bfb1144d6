/*
 * Creates a HomeReducer from five dependencies resolved out of the Koin scope and returns it
 * wrapped in a LegacyReducerHolder. Each invoke builds a new reducer. Whether its collaborators
 * are shared with other screens depends on how the scope registers them.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.core.domain.settings.MessageSettings
import com.melvinia.beacon.core.domain.source.ConversationDataSource
import com.melvinia.beacon.core.domain.source.HomeDataSource
import com.melvinia.beacon.core.domain.source.article.ArticleRepository
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // Lookups are by declared type, so an unregistered one throws and leaves no half-built
        // reducer.
        val homeDataSource: HomeDataSource = scope.get()
        val articleRepository: ArticleRepository = scope.get()
        val presentationScheduler: PresentationScheduler = scope.get()
        val messageSettings: MessageSettings = scope.get()
        val conversationDataSource: ConversationDataSource = scope.get()

        // Arguments follow the lookup order exactly.
        return LegacyReducerHolder(
            HomeReducer(
                homeDataSource, articleRepository,
                presentationScheduler, messageSettings, conversationDataSource
            )
        )
    }
}
