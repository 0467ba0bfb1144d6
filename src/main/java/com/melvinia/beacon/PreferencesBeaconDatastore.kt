package com.melvinia.beacon

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.UUID

internal fun BeaconDatastore(context: Context): BeaconDatastore = PreferencesBeaconDatastore(context)

/**
 * Keeps everything in the app's SharedPreferences, so it survives a new process. Strings the
 * public API reads (beacon id, email, signature) are "" when unset.
 */
internal class PreferencesBeaconDatastore(private val context: Context) : BeaconDatastore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.melvinia.beacon.datastore", Context.MODE_PRIVATE)

    private val config: BeaconConfigApi? get() = read(CONFIG)
    private val overrides: BeaconConfigOverrides? get() = read(OVERRIDES)

    override val authType: BeaconAuthType
        get() = when {
            !userHasEmail() -> BeaconAuthType.ANONYMOUS
            signature.isNullOrEmpty() -> BeaconAuthType.BASIC
            else -> BeaconAuthType.SECURE
        }
    override var contactFormDraft: PreFilledForm?
        get() = read(DRAFT)
        set(value) = write(DRAFT, value)
    override var preFilledForm: PreFilledForm?
        get() = read(PREFILLED)
        set(value) = write(PREFILLED, value)
    override val configWithOverrides: BeaconConfigApi?
        get() = config?.let { config ->
            val overrides = overrides ?: return config
            config.copy(
                docsEnabled = overrides.docsEnabled ?: config.docsEnabled,
                messagingEnabled = overrides.messagingEnabled ?: config.messagingEnabled,
                chatEnabled = overrides.chatEnabled ?: config.chatEnabled,
                enablePreviousMessages = overrides.enablePreviousMessages ?: config.enablePreviousMessages,
                color = overrides.color ?: config.color
            )
        }
    override val companyName: String? get() = prefs.getString(COMPANY, null)
    override var suggestionArticles: List<SuggestedArticle>?
        get() = read(SUGGESTIONS)
        set(value) = write(SUGGESTIONS, value?.let { ArrayList(it) })
    override val messagingEnabled: Boolean get() = overrideMessagingEnabled
    override val beaconUser: BeaconUser?
        get() = if (userHasEmail()) BeaconUser(email.orEmpty(), name, companyName, prefs.getString(JOB_TITLE, null), prefs.getString(AVATAR, null)) else null
    override val appId: String? get() = context.packageName

    override var pushToken: String?
        get() = prefs.getString(PUSH_TOKEN, null)
        set(value) = prefs.edit().putString(PUSH_TOKEN, value).apply()
    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) = prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()

    override val enablePreviousMessages: Boolean get() = configWithOverrides?.enablePreviousMessages ?: false
    override var overrideMessagingEnabled: Boolean
        get() = enabled(OVERRIDE_MESSAGING, configWithOverrides?.messagingEnabled)
        set(value) = prefs.edit().putBoolean(OVERRIDE_MESSAGING, value).apply()
    override val docsEnabled: Boolean get() = enabled(OVERRIDE_DOCS, configWithOverrides?.docsEnabled)
    override val chatEnabled: Boolean get() = enabled(OVERRIDE_CHAT, configWithOverrides?.chatEnabled)

    override var userAttributes: Map<String, String>?
        get() = read<HashMap<String, String>>(USER_ATTRIBUTES) ?: HashMap()
        set(value) = write(USER_ATTRIBUTES, value?.let { HashMap(it) })
    override var sessionAttributes: Map<String, String>?
        get() = read<HashMap<String, String>>(SESSION_ATTRIBUTES) ?: HashMap()
        set(value) = write(SESSION_ATTRIBUTES, value?.let { HashMap(it) })

    override var name: String?
        get() = prefs.getString(NAME, "")
        set(value) = prefs.edit().putString(NAME, value).apply()
    override var beaconId: String?
        get() = prefs.getString(BEACON_ID, "")
        set(value) = prefs.edit().putString(BEACON_ID, value).apply()
    override var email: String?
        get() = prefs.getString(EMAIL, "")
        set(value) = prefs.edit().putString(EMAIL, value).apply()
    override var signature: String?
        get() = prefs.getString(SIGNATURE, "")
        set(value) = prefs.edit().putString(SIGNATURE, value).apply()
    override val installId: String
        get() = prefs.getString(INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALL_ID, it).apply() }
    override val chatConfig: ChatConfigApi get() = config?.chat ?: ChatConfigApi()
    override val contactFormOptions: ContactFormConfigApi get() = config?.contactForm ?: ContactFormConfigApi()
    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) = prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, value).apply()
    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) = prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, false)
        set(value) = prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(LOGS_ENABLED, value).apply()

    override fun setConfig(config: BeaconConfigApi?) = write(CONFIG, config)

    override fun setBeaconConfigOverrides(beaconConfigOverrides: BeaconConfigOverrides?) =
        write(OVERRIDES, beaconConfigOverrides)

    override fun setOverrideDocsEnabled(overrideDocsEnabled: Boolean) =
        prefs.edit().putBoolean(OVERRIDE_DOCS, overrideDocsEnabled).apply()

    override fun setOverrideChatEnabled(overrideChatEnabled: Boolean) =
        prefs.edit().putBoolean(OVERRIDE_CHAT, overrideChatEnabled).apply()

    override fun login(email: String?, name: String?) {
        prefs.edit().putString(EMAIL, email).putString(NAME, name).apply()
    }

    override fun logout() {
        prefs.edit().apply { IDENTITY.forEach { remove(it) } }.apply()
    }

    override fun clearSessionAttributes() = write(SESSION_ATTRIBUTES, null)

    override fun clearPrefilledForm() = write(PREFILLED, null)

    override fun clearContactFormDraft() = write(DRAFT, null)

    /**
     * Forgets everything but the install id.
     */
    override fun clear() {
        val installId = installId
        prefs.edit().clear().putString(INSTALL_ID, installId).apply()
    }

    override fun userHasEmail(): Boolean = !email.isNullOrEmpty()

    override fun isVisitor(): Boolean = !userHasEmail()

    override fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?) {
        prefs.edit().putString(COMPANY, company).putString(JOB_TITLE, jobTitle).putString(AVATAR, avatar).apply()
    }

    /**
     * An override set by the host wins; otherwise the config's value, false without a config.
     */
    private fun enabled(overrideKey: String, configValue: Boolean?) =
        if (prefs.contains(overrideKey)) prefs.getBoolean(overrideKey, false) else configValue ?: false

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(key: String): T? = prefs.getString(key, null)?.let {
        ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))).use { input -> input.readObject() as T }
    }

    private fun write(key: String, value: Serializable?) {
        if (value == null) {
            prefs.edit().remove(key).apply()
            return
        }
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }
        prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
    }

    private companion object {
        const val CONFIG = "config"
        const val OVERRIDES = "configOverrides"
        const val DRAFT = "contactFormDraft"
        const val PREFILLED = "preFilledForm"
        const val SUGGESTIONS = "suggestionArticles"
        const val USER_ATTRIBUTES = "userAttributes"
        const val SESSION_ATTRIBUTES = "sessionAttributes"
        const val PUSH_TOKEN = "pushToken"
        const val PUSH_TOKEN_REGISTERED = "pushTokenRegistered"
        const val OVERRIDE_MESSAGING = "overrideMessagingEnabled"
        const val OVERRIDE_DOCS = "overrideDocsEnabled"
        const val OVERRIDE_CHAT = "overrideChatEnabled"
        const val NAME = "name"
        const val BEACON_ID = "beaconId"
        const val EMAIL = "email"
        const val SIGNATURE = "signature"
        const val COMPANY = "company"
        const val JOB_TITLE = "jobTitle"
        const val AVATAR = "avatar"
        const val INSTALL_ID = "installId"
        const val HAS_PREVIOUS_CONVERSATIONS = "hasPreviousConversations"
        const val SHOULD_IDENTIFY_CUSTOMER = "shouldIdentifyCustomer"
        const val SHOW_PREFILLED_CUSTOM_FIELDS = "showPrefilledCustomFields"
        const val LOGS_ENABLED = "logsEnabled"
        val IDENTITY = listOf(EMAIL, NAME, SIGNATURE, COMPANY, JOB_TITLE, AVATAR)
    }
}
