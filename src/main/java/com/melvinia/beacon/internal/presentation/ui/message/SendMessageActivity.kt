/*
 * Runs the message form screen as a view for a presenter: user input goes out as MessageAction
 * dispatches, the presenter's ViewState values come back through onState and one-off ViewEvents
 * through onEvent. Each state switches which of the loading, form, error and sent views is
 * visible. A collapsing app bar shows or hides its header details as it scrolls, using the nested
 * AppBarStateListener to turn raw offsets into state changes. onCreate must set the layout before
 * anything else, because every other step reaches its views through the synthetic layout
 * properties.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import com.melvinia.beacon.core.data.model.form.MissingFields
import com.melvinia.beacon.core.data.model.form.initFormModels
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.ShadowScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.extensions.ui.applySubtitleTheme
import com.melvinia.beacon.internal.presentation.extensions.ui.applyTextTheme
import com.melvinia.beacon.internal.presentation.extensions.ui.collapseAppBar
import com.melvinia.beacon.internal.presentation.extensions.ui.expandAppBar
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.makeVisible
import com.melvinia.beacon.internal.presentation.extensions.ui.openAttachmentPicker
import com.melvinia.beacon.internal.presentation.extensions.ui.openUri
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeTransitions
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_send_message.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import kotlin.math.abs

internal class SendMessageActivity : BeaconBaseActivity() {

    companion object {
        /**
         * Checked in onActivityResult: a result counts as a picked attachment only when it carries
         * this request code and RESULT_OK.
         */
        private const val IMAGE_REQUEST_CODE = 1009

        /**
         * Started for a result, so the caller is told through setResult when showMessageSent
         * reports RESULT_OK.
         */
        fun start(context: Activity) {
            context.startActivityForResult(
                createIntent(context),
                1003
            )
        }

        fun createIntent(context: Activity): Intent {
            return Intent(context, SendMessageActivity::class.java)
        }
    }

    /**
     * Resolved through Koin with the "message" qualifier, and overrides the base activity's
     * presenter, so every dispatch and state on this screen goes through it.
     */
    override val presenter: Presenter by viewModel(named("message"))
    /**
     * Lets only the first Form render expand the toolbar; later renders leave it alone, so a bar
     * the user or the keyboard collapsed is not reopened on each field change.
     */
    private var firstRenderDone = false

    /**
     * Runs when the activity object is constructed, so the form models are set up before onCreate
     * renders any form.
     */
    init {
        initFormModels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        setupToolbar(stringResolver().messageTitle())
        bindPresenter()
        setupListeners()
        setupNavigation()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupNavigation() {
        // When the policy refuses up navigation the toolbar gets a close action instead of the
        // back arrow.
        if (!navigationPolicy().canNavigateUp(this)) {
            setupCloseNavigation()
        } else {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }
    }

    private fun showFormWarning() {
        messageForm.showMessage(stringResolver().formWarning())
    }

    private fun showFormHint() {
        messageForm.showMessage(stringResolver().formHint())
    }

    private fun openAttachment(uri: Uri) {
        openUri(uri)
    }

    private fun showAttachmentError(exception: AttachmentUploadException) {
        exception.message?.let { messageForm.showMessage(it) }
    }

    private fun showLoadingState() {
        beaconLoading.show()
        messageSentView.hide()
        messageForm.hide()
        errorView.hide()
        beaconLoading.makeVisible()
        beaconBottomBar.hide()
    }

    private fun showSendingState() {
        messageSentView.hide()
        beaconLoading.hide()
        errorView.hide()
        messageForm.makeVisible()
        beaconBottomBar.makeVisible()
    }

    /**
     * Sends a snapshot of all current field values; both the bottom bar's send button and the
     * SendError retry use it.
     */
    private fun submitMessage() {
        presenter.dispatch(MessageAction.SendMessage(messageForm.formFieldValues()))
    }

    private fun showMissingFields(missingFields: MissingFields) {
        messageForm.renderMissingFields(missingFields)
    }

    private fun showToastMessage(message: String) {
        // Switches back to the form before the notice appears, so the notice never shows over the
        // loading or error view.
        showSendingState()
        contentRoot().showMessage(stringResolver().noticeText(message))
    }

    /**
     * Hides all content and shows the error view; a retry action is attached only when onRetry is
     * non-null, so the generic error branch shows no retry.
     */
    private fun renderError(errorState: ViewState.Error, onRetry: (() -> Unit)?) {
        beaconSentContainer.hide()
        beaconLoading.hide()
        messageForm.hide()
        beaconBottomBar.hide()

        errorView.setErrorType(
            BeaconErrorView.ErrorType.BeaconViewStateError(
                errorState.error,
                onRetry?.let { retry -> BeaconErrorView.ErrorAction(action = { retry() }) }
            )
        ).makeVisible()
    }

    /**
     * Shows the form for a Form state, then renders the agents, fields, bottom bar and
     * missing-field marks in that order.
     */
    private fun renderContent(content: MessageState.Form) {
        showSendingState()

        if (!firstRenderDone) {
            firstRenderDone = true
            setExpandedToolbarContent(true)
        }

        agentsHeader.renderAgents(content.agents)

        // Each callback turns a field edit into one presenter action, so the presenter's state
        // stays in step with what the user typed.
        messageForm.render(
            content,
            { attachment -> openAttachment(attachment.originalUriAsUri) },
            { attachmentState -> presenter.dispatch(MessageAction.AttachmentStateChanged(attachmentState)) },
            { dispatchEmailChanged() },
            { dispatchNameChanged() },
            { dispatchPhoneChanged() },
            { dispatchSubjectChanged() },
            { fieldKey, field ->
                dispatchCustomField(fieldKey, field)
            },
            content.customFieldValues
        )
        // Field validity is read after messageForm.render, so the send button reflects the content
        // just rendered.
        beaconBottomBar.render(
            content.config.allowAttachments,
            messageForm.areFieldsValid(),
            { presenter.dispatch(MessageAction.AddAttachment) },
            { submitMessage() }
        )

        // Runs last so the missing-field marks are applied on top of the freshly rendered form.
        showMissingFields(content.missingFields)
    }

    private fun dispatchEmailChanged() {
        // Reads the whole form snapshot but dispatches only the email; the other three dispatch
        // methods below do the same for their own field.
        presenter.dispatch(MessageAction.EmailChanged(messageForm.formFieldValues().email))
    }

    private fun dispatchNameChanged() {
        presenter.dispatch(MessageAction.NameChanged(messageForm.formFieldValues().name))
    }

    private fun dispatchPhoneChanged() {
        presenter.dispatch(MessageAction.PhoneChanged(messageForm.formFieldValues().phone))
    }

    private fun dispatchSubjectChanged() {
        presenter.dispatch(MessageAction.SubjectChanged(messageForm.formFieldValues().subject))
    }

    private fun dispatchCustomField(fieldKey: CustomField, field: CustomFieldValue) {
        presenter.dispatch(MessageAction.CustomFieldChanged(fieldKey, field))
    }

    private fun setupToolbar(title: String) {
        // IDLE is handled like EXPANDED, so the header details stay visible whenever the bar is
        // not fully collapsed; only full collapse moves the title into the toolbar.
        appBarLayout.addOnOffsetChangedListener(object : AppBarStateListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.EXPANDED, State.IDLE -> {
                        showHeaderDetails()
                    }
                    State.COLLAPSED -> {
                        hideHeaderDetails(title)
                    }
                }
            }
        })
        collapsingToolbar.title = title
        setSupportActionBar(toolbar())
    }

    private fun showHeaderDetails() {
        // A single-space title keeps the collapsing toolbar's text blank while the expanded header
        // shows its own title view.
        collapsingToolbar.title = " "
        toolbarSubtitle.visibility = View.VISIBLE
        toolbarSubtitle2.visibility = View.VISIBLE
        agentsHeader.visibility = View.VISIBLE
    }

    private fun hideHeaderDetails(title: String) {
        collapsingToolbar.title = title
        // INVISIBLE rather than gone keeps the header's layout space, so the bar's height does not
        // jump while collapsed.
        toolbarSubtitle.visibility = View.INVISIBLE
        toolbarSubtitle2.visibility = View.INVISIBLE
        agentsHeader.visibility = View.INVISIBLE
    }

    /**
     * Passing false only collapses the bar; the expanded content views stay visible for the next
     * time it expands.
     */
    private fun setExpandedToolbarContent(expanded: Boolean) {
        if (expanded) {
            toolbarExpandedContent.makeVisible()
            toolbarExpandedTitle.makeVisible()
            appBarLayout.expandAppBar()
        } else {
            appBarLayout.collapseAppBar()
        }
    }

    /**
     * Collapses and pins the bar, shows the sent view, and sets RESULT_OK for the caller; the
     * second callback opens conversations and closes this screen.
     */
    private fun showMessageSent(conversationsEnabled: Boolean) {
        appBarLayout.collapseAppBar()
        resetToolbarHeight()
        messageSentView.show()
        messageSentView.renderConversationSentSuccessfully(
            conversationsEnabled,
            { presenter.dispatch(MessageAction.CloseSentView) },
            {
                ConversationsActivity.start(this)
                finish()
            }
        )
        messageSentView.makeVisible()
        beaconLoading.hide()
        messageForm.hide()
        errorView.hide()
        beaconBottomBar.hide()
        setResult(Activity.RESULT_OK)
    }

    private fun resetToolbarHeight() {
        // Clearing the scroll flags stops the bar from collapsing or expanding on scroll; the
        // height falls back to the toolbar dimension when toolbar() returns null.
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = 0
        params.height = toolbar()?.height
            ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)
        collapsingToolbar.layoutParams = params
    }

    /* Theme & Text */

    override fun applyTheme() {
        // Takes every colour from beaconColors(), so the status bar, titles and bar backgrounds
        // all follow the configured theme.
        window.statusBarColor = beaconColors().statusBarColor()
        toolbarExpandedTitle.applyTextTheme(beaconColors())
        toolbarSubtitle.applyTextTheme(beaconColors())
        toolbarSubtitle2.applySubtitleTheme(beaconColors())
        collapsingToolbar.setCollapsedTitleTextColor(beaconColors().primaryTextColor())
        collapsingToolbar.setBackgroundColor(beaconColors().primaryColor())
        appBarLayout.setBackgroundColor(beaconColors().primaryColor())
        collapsingToolbar.setContentScrimColor(beaconColors().primaryColor())
    }

    override fun applyTexts() {
        // The same title string is used for the activity title and the expanded header title.
        title = stringResolver().messageTitle()
        toolbarSubtitle.text = stringResolver().messageSubtitle()
        toolbarSubtitle2.text = stringResolver().messageSecondarySubtitle()
        toolbarExpandedTitle.text = stringResolver().messageTitle()
    }

    /**
     * One-off events that are not kept as state; ReturnToHome starts the home screen and then
     * finishes this one.
     */
    override fun onEvent(event: ViewEvent) {
        when (event) {
            is MessageEvent.FormWarning -> showFormWarning()
            is MessageEvent.FormHint -> showFormHint()
            is MessageEvent.ReturnToHome -> {
                HomeActivity.start(this)
                finish()
            }
            is MessageEvent.Close -> finish()
            is MessageEvent.OpenAttachment -> openAttachment(event.uri)
            is MessageEvent.OpenAttachmentPicker -> openAttachmentPicker()
        }
    }

    override fun finish() {
        // Every path that closes the screen, including Close events and the move to conversations,
        // goes through here and gets the home exit transition.
        super.finish()
        HomeTransitions.applyExitTransition(this)
    }

    override fun onState(state: ViewState) {
        // A when picks the first matching branch, so the specific MessageState branches are
        // checked before the general ViewState.Error one; Idle starts the presenter with
        // Initialize.
        when (state) {
            is ViewState.Loading -> showLoadingState()
            is MessageState.Form -> renderContent(state)
            is MessageState.MessageSent -> showMessageSent(state.conversationsEnabled)
            is MessageState.SendError -> renderError(state, onRetry = { submitMessage() })
            is MessageState.LoadError -> renderError(state, onRetry = { presenter.dispatch(MessageAction.Retry) })
            is MessageState.Notice -> showToastMessage(state.text)
            is ViewState.Error -> renderError(state, null)
            is ViewState.Idle -> presenter.dispatch(MessageAction.Initialize)
        }
    }

    override fun onPause() {
        // Saves the current field values before pausing, so the presenter can restore the form
        // when the screen returns.
        presenter.dispatch(MessageAction.SaveForm(messageForm.formFieldValues()))
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with a null Intent or no data URI is dropped without dispatching
        // AttachmentSelected.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let {
                presenter.dispatch(MessageAction.AttachmentSelected(it))
            }
        }
        // Sent for every result, whatever its request code, and after any AttachmentSelected, so
        // the presenter sees the selection first.
        presenter.dispatch(MessageAction.ActivityResultReceived)
    }

    /**
     * Also applies the theme and texts once at creation, before the presenter's first state
     * arrives.
     */
    private fun setupListeners() {
        applyTheme()
        applyTexts()
        agentsHeader.setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        KeyboardVisibilityEvent.setEventListener(
            this,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // Opening the keyboard collapses the bar to make room for the form; closing it
                    // does not expand the bar again.
                    if (isOpen) {
                        setExpandedToolbarContent(false)
                    }
                }
            }
        )

        // Shows the shadow as the form content scrolls.
        scrollView.setOnScrollChangeListener(ShadowScrollListener(messageScrollableContentShadow))
    }

    /**
     * Turns continuous offset callbacks into three states and reports only changes, e.g. with
     * totalScrollRange 300: offset 0 gives EXPANDED, -150 gives IDLE, -300 gives COLLAPSED.
     */
    abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts as IDLE, so a first offset that also maps to IDLE triggers no callback.
         */
        private var currentState = State.IDLE

        enum class State { EXPANDED, COLLAPSED, IDLE }

        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: State)

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            val newState = when {
                verticalOffset == 0 -> State.EXPANDED
                // abs is needed because AppBarLayout reports collapsing offsets as negative
                // values.
                abs(verticalOffset) >= appBarLayout.totalScrollRange -> State.COLLAPSED
                else -> State.IDLE
            }

            // Comparing with the previous state stops repeated callbacks while the offset moves
            // within the same state.
            if (currentState != newState) onStateChanged(appBarLayout, newState)

            // Updated after the callback, so onStateChanged never sees the new state stored as
            // current.
            currentState = newState
        }
    }
}
