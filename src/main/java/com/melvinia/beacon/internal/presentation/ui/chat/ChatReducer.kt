/*
 * Runs the chat screen: it turns each ChatAction into ChatViewState changes or one-off
 * ChatEffects, and it reacts to two observed sources, the stored chat events and the ChatState
 * lifecycle model. Blocking work such as use cases, repository calls and help-bot replies is
 * launched on ioContext, and its results are handed back through setStateWith or emitEffectWith
 * with uiContext. onCreate starts chat initialisation only while the state still equals a fresh
 * initial state. onStart attaches both observers to the owner and restarts event synchronisation
 * when the chat is already active. Most handlers read the current state at the moment they run,
 * not when the action arrived.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.common.livedata.Event
import com.melvinia.beacon.core.common.livedata.EventObserver
import com.melvinia.beacon.core.data.repository.chat.ChatEventRepository
import com.melvinia.beacon.core.data.repository.chat.ChatMessageMapper
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.chat.HelpBot
import com.melvinia.beacon.core.domain.log
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CheckMaxAttachmentsUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ChatValidateEmailUseCase
import com.melvinia.beacon.core.domain.usecase.chat.ClearChatNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.CustomerTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.core.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.core.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.core.domain.usecase.chat.UserEndsChatUseCase
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentDownloadRequest
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Reducer for the chat screen. Every collaborator is passed in through the constructor. The two
 * coroutine contexts default to Main and IO and can be replaced, for example with a test
 * dispatcher.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
internal class ChatReducer(
    private val chatState: ChatState,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBot,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: ChatMessageMapper,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: RemoveChatDataUseCase,
    private val userEndsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatValidateEmailUseCase: ChatValidateEmailUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: ReplyDraftStore,
    private val downloadAttachmentUseCase: DownloadAttachmentUseCase,
    private val checkMaxAttachmentsUseCase: CheckMaxAttachmentsUseCase,
    private val clearChatNotificationUseCase: ClearChatNotificationUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseViewStateReducer<ChatAction, ChatViewState, ChatEffect>() {

    /**
     * The handler is built with a reference to this reducer, so it can reach the reducer's
     * members.
     */
    private val exceptionHandler = ChatExceptionHandler(this)
    /**
     * Every coroutine launched here carries exceptionHandler in its context. Because the scope is
     * GlobalScope, these coroutines are not cancelled when the lifecycle owner stops or is
     * destroyed.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Each read builds a new ChatViewState. Checks such as state == initialState therefore rely on
     * data-class equality, not identity.
     */
    override val initialState: ChatViewState
        get() = ChatViewState.create()

    /**
     * Ignores empty event lists and ignores any update once the chat has ended. Without this
     * guard, a late event emitted after the chat ended would switch the ENDED screen back to
     * MESSAGE.
     */
    private val eventsObserver = Observer<List<ChatEventDao.EventFull>> { events ->
        if (events.isNotEmpty() && !state.isEnded) {
            setState(
                state.copy(
                    screen = ChatScreen.MESSAGE,
                    messages = ChatMessages.create(events, mapper)
                )
            )
        }
    }

    /**
     * Each branch only starts work or changes state and yields Unit, so the when expression needs
     * no value beyond covering every action type.
     */
    override fun reduce(action: ChatAction, previousState: ChatViewState) {
        return when (action) {
            is ChatAction.SubmitMessage -> handleMessageSubmit(action.text)
            is ChatAction.SubmitEmail -> submitEmail(action.email)
            is ChatAction.CheckAttachmentLimit -> checkAttachmentLimit()
            is ChatAction.DownloadAttachment -> downloadAttachment(action.request)
            is ChatAction.ChatEnded -> applyEndReason(action.reason)
            is ChatAction.SendAttachment -> sendAttachment(action.id)
            is ChatAction.SendMessage -> sendMessage(action.text)
            is ChatAction.StartTyping -> startCustomerTyping()
            is ChatAction.StopTyping -> stopCustomerTyping()
            is ChatAction.EndChatByUser -> endChatByUser(true)
            is ChatAction.CloseBeacon -> sendBeaconCloseEvent()
            is ChatAction.RequestEndChat -> requestEndChat(action.value)
        }.log()
    }

    /**
     * Does nothing while the state still equals the initial state, or once the chat has already
     * ended. The Ended state model and the ChatEnded action can both arrive for the same chat, and
     * this check keeps the first end state.
     */
    private fun applyEndReason(reason: ChatState.EndReason) {
        if (state == initialState || state.isEnded) return

        setState(
            state.copy(
                screen = ChatScreen.ENDED,
                endState =
                    when (reason) {
                        // Both unassigned reasons map to fixed end states and never consult the
                        // datastore.
                        ChatState.EndReason.STALE_UNASSIGNED -> ChatViewState.EndState.StaleUnassigned
                        ChatState.EndReason.USER_END_CHAT_UNASSIGNED -> ChatViewState.EndState.UserEndedUnassigned
                        else -> {
                            // Both options require the user to have an email. For example, with an
                            // email set, transcripts disabled and previous messages enabled,
                            // isTranscriptAvailable is false and isHistoryPossible is true.
                            val hasEmail = beaconDatastore.userHasEmail()
                            ChatViewState.EndState.Ended(
                                isTranscriptAvailable = hasEmail && beaconDatastore.chatConfig.emailTranscriptEnabled,
                                isHistoryPossible = hasEmail && beaconDatastore.enablePreviousMessages
                            )
                        }
                    }
            )
        )
    }

    /**
     * distinctUntilChanged drops a model equal to the one before it, so a repeated emission does
     * not run the state handlers a second time. Each model that passes is wrapped in an Event
     * before it reaches stateObserver.
     */
    private val liveData = Transformations
        .map(
            chatState
                .liveState
                .distinctUntilChanged()
        ) { model ->
            Event(model)
        }

    private val stateObserver = EventObserver<ChatState.ChatStateModel> { stateModel ->
        Timber.w("ChatStateUpdate: ${stateModel::class.java.simpleName}")
        // One branch per ChatState model. Some branches update state directly, and others launch
        // work on ioContext first.
        when (stateModel) {
            is ChatState.ChatStateModel.Created -> scope.launch(ioContext) { helpBot.initChat() }
            is ChatState.ChatStateModel.Remote -> {
                // The help-bot reply runs before the screen switches to ON_REMOTE. The creating
                // and email-prompt flags are cleared in the same update.
                scope.launch(ioContext) {
                    helpBot.remoteChat()
                    setStateWith(
                        state.copy(
                            screen = ChatScreen.ON_REMOTE,
                            isCreatingChat = false,
                            isPromptingEmail = false
                        ), uiContext
                    )
                }
                // Starts synchronisation at once on the observer's thread, without waiting for the
                // launched coroutine above.
                chatEventSynchronizerService.start()
            }
            is ChatState.ChatStateModel.AgentLeft -> {
                // If no agent was ever assigned, the user is still waiting, so the screen shows
                // AWAITING_AGENT instead of AGENT_LEFT. The agent is cleared in both cases.
                val screen =
                    if (state.agent == null) {
                        ChatScreen.AWAITING_AGENT
                    } else {
                        ChatScreen.AGENT_LEFT
                    }
                setState(
                    state.copy(
                        screen = screen,
                        agent = null,
                        isCreatingChat = false,
                        isPromptingEmail = false
                    )
                )
            }
            is ChatState.ChatStateModel.AgentAssigned -> setState(
                state.copy(
                    screen = ChatScreen.AGENT_ASSIGNED,
                    agent = mapper.agentInfo(stateModel.agentId),
                    attachmentsAllowed = beaconDatastore.contactFormOptions.allowAttachments,
                    isPromptingEmail = false
                )
            )
            is ChatState.ChatStateModel.Ended -> {
                // Synchronisation stops first so no further events arrive, data removal is
                // launched, and then the end screen is applied. applyEndReason still skips this if
                // the chat is already ended.
                chatEventSynchronizerService.stop()
                removeChatData()
                applyEndReason(stateModel.reason)
            }
            is ChatState.ChatStateModel.MissingEmail -> scope.launch(ioContext) {
                helpBot.missingEmail()
                setStateWith(
                    state.copy(
                        screen = ChatScreen.MISSING_EMAIL,
                        isCreatingChat = false,
                        isPromptingEmail = true
                    ), uiContext
                )
            }
            is ChatState.ChatStateModel.Closed -> {
                // Closed only clears stored chat data and leaves the screen unchanged.
                removeChatData()
            }
        }.log()
    }

    /**
     * Unlike applyEndReason, this always replaces the screen, even when the chat has already
     * ended. The throwable is kept in the end state.
     */
    private fun handleUnrecoverableError(e: Throwable) {
        Timber.e(e, "ChatReducer unrecoverable exception caught: $e")
        setState(
            state.copy(
                screen = ChatScreen.ENDED,
                endState = ChatViewState.EndState.UnrecoverableError(e)
            )
        )
    }

    private fun endChatByUser(byUser: Boolean) {
        // The screen moves to ENDED immediately only when no chat is active. For an active chat,
        // the screen is left as it is and only the use cases below run.
        if (!chatState.isActive) {
            setState(
                state.copy(
                    screen = ChatScreen.ENDED,
                    endState = ChatViewState.EndState.ByUser(byUser)
                )
            )
        }
        // Runs in both cases: it shows the help-bot typing indicator, then asks the user-ends-chat
        // use case to finish.
        scope.launch(ioContext) {
            helpBotTypingUseCase.execute(true)
            userEndsChatUseCase.execute()
        }
    }

    /**
     * A valid address creates the chat with force set and no first message. An invalid address
     * only triggers a help-bot reply and changes no state.
     */
    private fun submitEmail(email: String) {
        scope.launch(ioContext) {
            chatValidateEmailUseCase.execute(email).let {
                when (it) {
                    ChatValidateEmailUseCase.Result.Valid -> createChat(force = true)
                    ChatValidateEmailUseCase.Result.Invalid -> helpBot.emailInvalid()
                }
            }
        }
    }

    private fun handleMessageSubmit(text: String) {
        // A new chat is created only when neither the ChatState nor the view state shows a started
        // chat. Otherwise the text goes to the existing chat.
        if (!chatState.isActive && !state.isChatStarted) {
            createChat(text)
        } else {
            sendChatMessage(text)
        }
    }

    /**
     * The order matters: set the creating flag, store the first message with SUBJECT status so it
     * precedes the chat, show the typing indicator, create the chat, hide the indicator, and clear
     * the flag.
     */
    private fun createChat(firstMessage: String? = null, force: Boolean = false) {
        scope.launch(ioContext) {
            // This emit sits outside the try below, so a failure here skips the flag handling in
            // the catch block.
            emitEffectWith(ChatEffect.SendingMessage, uiContext)

            try {
                setStateWith(
                    state.copy(screen = ChatScreen.CHAT_CREATION_UPDATE, isCreatingChat = true),
                    uiContext
                )

                firstMessage?.let {
                    sendChatMessageUseCase.execute(it, ChatEventStatus.SUBJECT)
                }

                helpBotTypingUseCase.execute(true)

                createChatUseCase.execute(force)

                helpBotTypingUseCase.execute(false)

                setStateWith(
                    state.copy(screen = ChatScreen.CHAT_CREATION_UPDATE, isCreatingChat = false),
                    uiContext
                )
            } catch (error: Throwable) {
                // The flag is reset and the error handled on uiContext. chatErrorHandler decides
                // whether handleUnrecoverableError runs.
                withContext(uiContext) {
                    setState(
                        state.copy(
                            screen = ChatScreen.CHAT_CREATION_UPDATE,
                            isCreatingChat = false
                        )
                    )
                    chatErrorHandler.handleError(error = error, onUnrecoverableError = {
                        handleUnrecoverableError(it)
                    })
                }
                // Hides the typing indicator that may have been turned on before the failure.
                helpBotTypingUseCase.execute(false)
            }
        }
    }

    private fun uploadAttachment(uri: Uri) {
        scope.launch(ioContext) {
            try {
                emitEffectWith(ChatEffect.AttachmentPending, uiContext)

                val attachment = attachmentHelper.prepare(uri)

                sendAttachmentUseCase.execute(
                    source = attachment.originalUriAsUri,
                    type = attachment.uploadType
                )
                emitEffectWith(ChatEffect.AttachmentUploadComplete, uiContext)
            } catch (e: AttachmentUploadException) {
                emitEffectWith(ChatEffect.AttachmentUploadFailed(e), uiContext)
            }
        }
    }

    /**
     * Maps the download result to a single effect and leaves the view state unchanged.
     */
    private fun downloadAttachment(request: AttachmentDownloadRequest) {
        scope.launch(ioContext) {
            val chatEffect =
                when (val result = downloadAttachmentUseCase.execute(request)) {
                    is DownloadAttachmentUseCase.Result.Success -> ChatEffect.AttachmentDownloaded(
                        result.value
                    )
                    is DownloadAttachmentUseCase.Result.Failure -> ChatEffect.DownloadFailed
                }

            emitEffectWith(chatEffect, uiContext)
        }
    }

    private fun requestEndChat(byUser: Boolean) {
        // An active chat needs the user's confirmation through an effect. Otherwise the chat ends
        // immediately, with the action's value as the byUser flag.
        if (chatState.isActive) {
            emitEffect(ChatEffect.ConfirmEndChat)
        } else {
            endChatByUser(byUser)
        }
    }

    /**
     * The attachment count is read from the state when the coroutine runs. The finally block
     * always emits AttachmentUploadComplete. So the Allowed path emits Pending then Complete,
     * NotAllowed emits LimitReached then Complete, and a thrown error is logged and followed by
     * Complete alone.
     */
    private fun sendAttachment(id: String) {
        scope.launch(ioContext) {
            try {
                emitEffectWith(
                    when (checkMaxAttachmentsUseCase.execute(state.attachmentCount)) {
                        CheckMaxAttachmentsUseCase.Result.Allowed -> {
                            // The message is sent only on the Allowed path.
                            chatEventRepository.sendMessage(id)
                            ChatEffect.AttachmentPending
                        }
                        CheckMaxAttachmentsUseCase.Result.NotAllowed -> ChatEffect.AttachmentLimitReached
                    },
                    uiContext
                )
            } catch (e: Throwable) {
                Timber.e(
                    e,
                    "Couldn't send attachment with id: $id. Reason: ${e.message}"
                )
            } finally {
                emitEffectWith(ChatEffect.AttachmentUploadComplete, uiContext)
            }
        }
    }

    private fun sendMessage(text: String) {
        scope.launch(ioContext) {
            try {
                // Failures are logged and dropped, and the UI gets no effect for them.
                chatEventRepository.sendMessage(text)
            } catch (e: Throwable) {
                Timber.e(e, "Couldn't send message with id: $text. Reason: ${e.message}")
            }
        }
    }

    /**
     * The effect is emitted right away on the calling thread, before the launched send has
     * finished. Errors from the send are not caught here, so they reach the scope's
     * exceptionHandler.
     */
    private fun sendChatMessage(text: String) {
        scope.launch(ioContext) {
            sendChatMessageUseCase.execute(text)
        }
        emitEffect(ChatEffect.SendingMessage)
    }

    /**
     * Uses the same count check as sendAttachment, but only reports the outcome and sends nothing.
     */
    private fun checkAttachmentLimit() {
        scope.launch(ioContext) {
            val checkResult = checkMaxAttachmentsUseCase.execute(state.attachmentCount).let {
                when (it) {
                    CheckMaxAttachmentsUseCase.Result.Allowed -> ChatEffect.AttachmentAllowed
                    CheckMaxAttachmentsUseCase.Result.NotAllowed -> ChatEffect.AttachmentLimitReached
                }
            }
            emitEffectWith(checkResult, uiContext)
        }
    }

    /**
     * Initialisation runs twice in order, first with history shown and then without. Each result
     * is applied as it arrives, so the second one's screen is the last one set.
     */
    private fun initChat() {
        scope.launch(ioContext) {
            helpBotTypingUseCase.execute(true)
            handleInitChatResult(initChatUseCase.execute(showHistory = true))
            handleInitChatResult(initChatUseCase.execute(showHistory = false))
            helpBotTypingUseCase.execute(false)
        }
    }

    /**
     * Switches to uiContext before touching state. Both success branches clear any previous end
     * state, so a chat that had ended can show agents again.
     */
    internal suspend fun handleInitChatResult(result: InitChatUseCase.Result) {
        return withContext(uiContext) {
            when (result) {
                is InitChatUseCase.Result.Loaded -> {
                    setState(
                        state.copy(
                            screen = ChatScreen.AGENTS_LOADED,
                            agents = result.agents,
                            endState = null
                        )
                    )
                }
                is InitChatUseCase.Result.AgentAssigned -> {
                    setState(
                        state.copy(
                            screen = ChatScreen.AGENT_ASSIGNED,
                            agent = result.agent,
                            attachmentsAllowed = result.allowAttachments,
                            endState = null
                        )
                    )
                }
                is InitChatUseCase.Result.Error -> handleUnrecoverableError(result.exception)
            }
            // Gives the block a Unit result whatever the when branches return.
            Unit
        }
    }

    private fun removeChatData() {
        // The removal is launched and not awaited, so callers continue before the data is gone.
        scope.launch(ioContext) {
            removeChatDataUseCase.execute()
        }
    }

    private fun sendBeaconCloseEvent() {
        scope.launch(ioContext) {
            // The close event is sent only for an active chat. Errors are logged at debug level
            // and ignored.
            if (chatState.isActive) {
                try {
                    chatEventRepository.sendCloseEvent()
                } catch (e: Throwable) {
                    Timber.d("Ignoring error sending beacon close event: ${e.message}")
                }
            }
        }
    }

    private fun startCustomerTyping() {
        // Each call launches its own coroutine, so a start and a stop issued close together are
        // not guaranteed to run in that order.
        scope.launch(ioContext) {
            customerTypingUseCase.execute(isTyping = true)
        }
    }

    private fun stopCustomerTyping() {
        scope.launch(ioContext) {
            customerTypingUseCase.execute(isTyping = false)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Initialisation runs only when the state is still the initial one. If the state has
        // already moved on when onCreate runs, no initialisation is done.
        if (state == initialState) {
            initChat()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // Both observers are bound to the owner, so LiveData removes them automatically when the
        // owner is destroyed.
        chatEventRepository.getEvents().observe(owner, eventsObserver)
        liveData.observe(owner, stateObserver)
        // Restarts synchronisation for a chat that was already active before this start.
        if (chatState.isActive) {
            chatEventSynchronizerService.start()
        }
        clearChatNotificationUseCase.execute()
    }
}
