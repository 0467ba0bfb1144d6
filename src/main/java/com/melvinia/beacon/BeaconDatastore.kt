/*
 * Declares the contract for a store of Beacon state: the signed-in user's identity, the loaded
 * config and its overrides, flags for messaging, docs and chat, push-token registration, attribute
 * maps and form drafts. Callers read values through properties and change them through the mutable
 * properties or the set, login, logout and clear methods. The interface fixes no storage or call
 * order.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

internal interface BeaconDatastore {
    val authType: BeaconAuthType?
    var contactFormDraft: PreFilledForm?
    var preFilledForm: PreFilledForm?
    val configWithOverrides: BeaconConfigApi?
    val companyName: String?
    var suggestionArticles: List<SuggestedArticle>?
    val messagingEnabled: Boolean
    val beaconUser: BeaconUser?

    val appId: String?

    var pushToken: String?
    var pushTokenRegistered: Boolean

    val enablePreviousMessages: Boolean
    var overrideMessagingEnabled: Boolean
    val docsEnabled: Boolean
    val chatEnabled: Boolean

    var userAttributes: Map<String, String>?
    var sessionAttributes: Map<String, String>?

    var name: String?
    var beaconId: String?
    var email: String?
    var signature: String?
    val installId: String?
    val chatConfig: ChatConfigApi
    val contactFormOptions: ContactFormConfigApi
    var hasPreviousConversations: Boolean
    var shouldIdentifyCustomer: Boolean
    var showPrefilledCustomFields: Boolean
    var logsEnabled: Boolean

    /**
     * Accepts null, so the stored config can be emptied through this call as well as set.
     */
    fun setConfig(config: BeaconConfigApi?)
    fun setBeaconConfigOverrides(beaconConfigOverrides: BeaconConfigOverrides?)
    fun setOverrideDocsEnabled(overrideDocsEnabled: Boolean)
    fun setOverrideChatEnabled(overrideChatEnabled: Boolean)

    fun login(email: String?, name: String?)
    fun logout()
    fun clearSessionAttributes()
    fun clearPrefilledForm()
    fun clearContactFormDraft()

    fun clear()

    fun userHasEmail(): Boolean
    fun isVisitor(): Boolean

    fun addSpecialAttributes(
        company: String?,
        jobTitle: String?,
        avatar: String?
    )
}
