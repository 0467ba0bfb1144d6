/*
 * Keeps all of Beacon's state in one private SharedPreferences file through three property
 * delegates: string(), flag() and stored(). The stored() delegate Java-serializes a value and
 * keeps it as Base64 text. Each delegate uses the Kotlin property's name as its key, so renaming a
 * property leaves its old value unread. Derived values such as authType, configWithOverrides, the
 * enabled switches and beaconUser are computed from those keys on every read, so the next read
 * sees any write. Writes go through apply() and return before reaching disk.
 */
package com.melvinia.beacon

import android.content.Context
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
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Lets callers build the datastore as if it had a constructor. Every instance opens the same
 * preferences file, so all instances share their state.
 */
internal fun BeaconDatastore(context: Context): BeaconDatastore = PreferencesBeaconDatastore(context)

/**
 * Keeps everything in the app's SharedPreferences, each value under its property's name, so it
 * survives a new process. Strings the public API reads (beacon id, email, signature) are "" when
 * unset.
 */
internal class PreferencesBeaconDatastore(private val context: Context) : BeaconDatastore {

    private val prefs = context.getSharedPreferences("com.melvinia.beacon.datastore", Context.MODE_PRIVATE)

    // Both configs are kept whole through stored(). The public side sees them only through
    // configWithOverrides, chatConfig and contactFormOptions.
    private var beaconConfig: BeaconConfigApi? by stored()
    private var configOverrides: BeaconConfigOverrides? by stored()
    // These default to null, unlike name, beaconId, email and signature, whose string() default is
    // the empty string.
    private var jobTitle by string(null)
    private var avatar by string(null)

    // No email gives ANONYMOUS, even when a signature is set. An email with a null or empty
    // signature gives BASIC, and an email with a signature gives SECURE.
    override val authType: BeaconAuthType
        get() = when {
            !userHasEmail() -> BeaconAuthType.ANONYMOUS
            signature.isNullOrEmpty() -> BeaconAuthType.BASIC
            else -> BeaconAuthType.SECURE
        }
    override var contactFormDraft: PreFilledForm? by stored()
    override var preFilledForm: PreFilledForm? by stored()
    // Each non-null override field replaces the config's field. For example, a config with
    // chatEnabled true and an override of false gives false, while an override of null keeps true.
    // With no stored config the result is null, whatever the overrides say.
    override val configWithOverrides: BeaconConfigApi?
        get() = beaconConfig?.let { config ->
            val overrides = configOverrides ?: return config
            config.copy(
                docsEnabled = overrides.docsEnabled ?: config.docsEnabled,
                messagingEnabled = overrides.messagingEnabled ?: config.messagingEnabled,
                chatEnabled = overrides.chatEnabled ?: config.chatEnabled,
                enablePreviousMessages = overrides.enablePreviousMessages ?: config.enablePreviousMessages,
                color = overrides.color ?: config.color
            )
        }
    override var companyName by string(null)
    // stored() needs a Serializable value, which List and Map are not, so the setters copy values
    // into an ArrayList or HashMap first.
    private var suggestions: ArrayList<SuggestedArticle>? by stored()
    override var suggestionArticles: List<SuggestedArticle>?
        get() = suggestions
        set(value) {
            suggestions = value?.let { ArrayList(it) }
        }
    override val messagingEnabled: Boolean get() = overrideMessagingEnabled
    // A user exists only when an email is set; the name and the other fields may still be null.
    override val beaconUser: BeaconUser?
        get() = if (userHasEmail()) BeaconUser(email.orEmpty(), name, companyName, jobTitle, avatar) else null
    override val appId: String? get() = context.packageName

    override var pushToken by string(null)
    override var pushTokenRegistered by flag()

    override val enablePreviousMessages: Boolean get() = configWithOverrides?.enablePreviousMessages ?: false
    // The messaging, docs and chat switches share one precedence: a value written by a setter
    // wins, then configWithOverrides, then false.
    override var overrideMessagingEnabled: Boolean
        get() = enabled("overrideMessagingEnabled", configWithOverrides?.messagingEnabled)
        set(value) = prefs.edit().putBoolean("overrideMessagingEnabled", value).apply()
    override val docsEnabled: Boolean get() = enabled("overrideDocsEnabled", configWithOverrides?.docsEnabled)
    override val chatEnabled: Boolean get() = enabled("overrideChatEnabled", configWithOverrides?.chatEnabled)

    private var userAttributeMap: HashMap<String, String>? by stored()
    // Reads never give null, because an unset map reads as an empty HashMap. Setting null removes
    // the key.
    override var userAttributes: Map<String, String>?
        get() = userAttributeMap ?: HashMap()
        set(value) {
            userAttributeMap = value?.let { HashMap(it) }
        }
    private var sessionAttributeMap: HashMap<String, String>? by stored()
    override var sessionAttributes: Map<String, String>?
        get() = sessionAttributeMap ?: HashMap()
        set(value) {
            sessionAttributeMap = value?.let { HashMap(it) }
        }

    override var name by string()
    override var beaconId by string()
    override var email by string()
    override var signature by string()
    // The id is created on first read and stored, so the same id comes back until the app's data
    // is removed.
    override val installId: String
        get() = prefs.getString("installId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("installId", it).apply() }
    // These are read from the stored config without overrides. With no config, a default-built
    // object is returned.
    override val chatConfig: ChatConfigApi get() = beaconConfig?.chat ?: ChatConfigApi()
    override val contactFormOptions: ContactFormConfigApi get() = beaconConfig?.contactForm ?: ContactFormConfigApi()
    override var hasPreviousConversations by flag()
    override var shouldIdentifyCustomer by flag()
    override var showPrefilledCustomFields by flag()
    override var logsEnabled by flag()

    override fun setConfig(config: BeaconConfigApi?) {
        beaconConfig = config
    }

    override fun setBeaconConfigOverrides(beaconConfigOverrides: BeaconConfigOverrides?) {
        configOverrides = beaconConfigOverrides
    }

    override fun setOverrideDocsEnabled(overrideDocsEnabled: Boolean) =
        prefs.edit().putBoolean("overrideDocsEnabled", overrideDocsEnabled).apply()

    override fun setOverrideChatEnabled(overrideChatEnabled: Boolean) =
        prefs.edit().putBoolean("overrideChatEnabled", overrideChatEnabled).apply()

    // Only email and name change here; the signature, company and other fields of a previous user
    // stay until logout.
    override fun login(email: String?, name: String?) {
        this.email = email
        this.name = name
    }

    override fun logout() {
        // These strings must equal the property names used as keys. Attributes, configs, drafts,
        // the push token and the flags all survive a logout.
        prefs.edit().apply { listOf("email", "name", "signature", "companyName", "jobTitle", "avatar").forEach { remove(it) } }.apply()
    }

    override fun clearSessionAttributes() {
        sessionAttributes = null
    }

    override fun clearPrefilledForm() {
        preFilledForm = null
    }

    override fun clearContactFormDraft() {
        contactFormDraft = null
    }

    /**
     * Forgets everything but the install id.
     */
    override fun clear() {
        // Reading installId first also creates it when missing. The value is then written back in
        // the same edit that wipes the file.
        val installId = installId
        prefs.edit().clear().putString("installId", installId).apply()
    }

    override fun userHasEmail(): Boolean = !email.isNullOrEmpty()

    override fun isVisitor(): Boolean = !userHasEmail()

    override fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?) {
        companyName = company
        this.jobTitle = jobTitle
        this.avatar = avatar
    }

    /**
     * An override set by the host wins; otherwise the config's value, false without a config.
     */
    private fun enabled(overrideKey: String, configValue: Boolean?) =
        if (prefs.contains(overrideKey)) prefs.getBoolean(overrideKey, false) else configValue ?: false

    private fun string(default: String? = "") = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(property.name, default)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    private fun flag() = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(property.name, false)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }

    /** A Serializable value, kept as Base64 of its serialized form; null removes it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Serializable> stored() = object : ReadWriteProperty<Any, T?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(property.name, null)?.let {
            // readObject rebuilds the class named in the stored bytes, so an incompatible change
            // to a stored class makes older values fail to read. The cast to T is unchecked.
            ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))).use { input -> input.readObject() as T }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
            // A null value removes the key, so a later read returns null without decoding
            // anything.
            if (value == null) return prefs.edit().remove(property.name).apply()
            // use closes the ObjectOutputStream first, which flushes its buffer into out before
            // toByteArray reads it.
            val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }
            prefs.edit().putString(property.name, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
        }
    }
}
