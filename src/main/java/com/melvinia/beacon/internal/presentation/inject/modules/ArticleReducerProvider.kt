/*
 * Resolves four collaborators from the given Koin scope and wraps a new ArticleReducer in a
 * LegacyReducerHolder. Every invoke builds a fresh reducer and holder.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.source.article.ArticleCache
import com.melvinia.beacon.core.domain.source.article.ArticleDataSource
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ArticleReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // Lookups go by the declared type, so a missing registration makes Koin throw before any
        // reducer exists.
        val articleDataSource: ArticleDataSource = scope.get()
        val articleCache: ArticleCache = scope.get()
        val datastore: BeaconDatastore = scope.get()
        val presentationScheduler: PresentationScheduler = scope.get()

        // The constructor order differs from the lookup order, with the scheduler coming before
        // the datastore.
        return LegacyReducerHolder(
            ArticleReducer(
                articleDataSource, articleCache, presentationScheduler, datastore
            )
        )
    }
}
