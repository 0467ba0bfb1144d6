/*
 * Adapts a chat state model into a ResultWrapper through the androidx Function interface, so it
 * fits wherever such a mapping is expected; the companion holds one shared instance.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.arch.core.util.Function
import com.melvinia.beacon.core.common.util.ResultWrapper
import com.melvinia.beacon.core.data.model.MessageSettings

internal class ChatStateWrapper : Function<MessageSettings.ChatStateModel, ResultWrapper<MessageSettings.ChatStateModel>> {
    companion object {
        val instance = ChatStateWrapper()
    }

    override fun apply(state: MessageSettings.ChatStateModel): ResultWrapper<MessageSettings.ChatStateModel> {
        return ResultWrapper(state)
    }
}
