/*
 * Registers a factory that builds a fresh chat header presenter on every lookup under the
 * "CV_CHAT_HEADER" qualifier, so each custom view gets its own state.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.MviPresenter
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewState
import org.koin.core.module.Module
import org.koin.core.qualifier.named

val customViewModule: Module.() -> Unit = {

    val qualifierChatHeaderCV = named("CV_CHAT_HEADER")

    factory<MviPresenter<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>>(qualifierChatHeaderCV) {
        val stringResolver: StringResolver = get()

        // The qualifier's string value doubles as the presenter's name, keeping the registration
        // key and the presenter's label the same.
        ChatHeaderReducer(stringResolver).let { reducer ->
            MviPresenter(qualifierChatHeaderCV.value, reducer)
        }
    }
}
