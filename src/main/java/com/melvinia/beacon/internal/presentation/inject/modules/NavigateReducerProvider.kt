/*
 * Wraps a CustomNavigateReducer, built from a single scope-resolved NavigateDataSource, in a
 * LegacyReducerHolder on each invoke.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyReducerHolder
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.NavigateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NavigateReducerProvider : (Scope, DefinitionParameters) -> LegacyReducerHolder {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegacyReducerHolder {
        // NavigateDataSource lives in the UI package rather than among the domain sources, yet it
        // resolves from the scope the same way; a missing registration throws here.
        val navigateDataSource: NavigateDataSource = scope.get()
        return LegacyReducerHolder(
            CustomNavigateReducer(
                navigateDataSource
            )
        )
    }
}
