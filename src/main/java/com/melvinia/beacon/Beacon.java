package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;
import com.melvinia.beacon.ui.BuildConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Beacon {

    public static final int ARTICLE_SUGGESTION_LIMIT = 5;
    private static BeaconDatastore DATASTORE;

    /**
     * The server limit on session attributes; see setSessionAttributes for how it is applied.
     */
    private static final int SERVER_LIMIT_OF_SESSION_ATTRIBUTES = 20;
    private static final int SERVER_LIMIT_OF_USER_ATTRIBUTES = 30;


    private Beacon(Builder builder) {

        if (builder.beaconId.isEmpty()) {
            throw new SDKInitException("A Beacon ID is required to initialize the library");
        }

        // This runs after build() has set up the datastore; otherwise the writes below would throw
        // SDKInitException.
        initDatastoreValues(builder);
    }

    /**
     * Add Attribute
     *
     * @param key   key
     * @param value value
     * @return true if we were able to add it successfully. false otherwise.
     */
    public static boolean addAttributeWithKey(String key, String value) {
        Map<String, String> userAttributes = datastore().getUserAttributes();
        // The check runs before the put, so at most 30 keys are stored: with 29 keys a new one is
        // added, but with 30 even overwriting an existing key returns false and nothing changes.
        if (userAttributes.size() < SERVER_LIMIT_OF_USER_ATTRIBUTES) {
            userAttributes.put(key, value);
            // The updated map is written back through the setter so the added key is persisted.
            datastore().setUserAttributes(userAttributes);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a PreFilled Form
     *
     * @param form {@link PreFilledForm}
     */
    public static void addPreFilledForm(PreFilledForm form) {
        datastore().setPreFilledForm(form);
    }

    public static BeaconAuthType authType() {
        return datastore().getAuthType();
    }

    /**
     * Get the currently set Beacon ID, throws if not set
     */
    public static String beaconId() {
        if (!isEnabled()) {
            throw new SDKInitException("Beacon Id must be set");
        }

        return datastore().getBeaconId();
    }


    /**
     * True if the chat should be enabled
     */
    public static Boolean chatEnabled() {
        return datastore().getChatEnabled();
    }

    public static void contactFormReset() {
        datastore().clearContactFormDraft();
    }

    public static void clear() {
        datastore().clear();
    }

    public static void clearAttributes() {
        // Replaces all user attributes at once with an empty map.
        datastore().setUserAttributes(new HashMap<>());
    }

    /**
     * Every static accessor goes through here, so all of them throw until init() or
     * Builder.build() with a context has run.
     */
    protected static BeaconDatastore datastore() {
        if (DATASTORE == null) {
            throw new SDKInitException("Beacon not initialized. If you have disabled auto initialization via manifest meta data, ensure Beacon is manually init using Beacon.Builder().withContext(context)");
        }

        return DATASTORE;
    }

    public static Boolean docsEnabled() {
        return datastore().getDocsEnabled();
    }

    /**
     * get email of authenticated used
     *
     * @return email or exception if empty
     */
    public static String email() {
        // An empty email means no identify() call has happened since the last logout or clear.
        if (datastore().getEmail().isEmpty()) {
            throw new SDKInitException("user Id (email) must be set, call Beacon.login()");
        }

        return datastore().getEmail();
    }

    /**
     * Entrypoint for beacon to know who the user is and have an identity
     *
     * @param email email
     */
    public static void identify(String email) {
        identify(email, "");
    }

    /**
     * Entrypoint for beacon to know who the user is and have an identity
     *
     * @param email email
     * @param name  name
     */
    public static void identify(String email, String name) {
        if (!isEnabled()) {
            throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        }

        if (email == null || email.isEmpty()) {
            throw new SDKInitException("Login called with null or empty email. Call logout instead!");
        }

        // A null name is stored as an empty string, the same as identify(email).
        if (name == null) {
            name = "";
        }

        datastore().login(email, name);
    }

    /**
     * Entrypoint for beacon to know who the user is and have an identity
     *
     * @param email    email
     * @param name     name
     * @param company  company
     * @param jobTitle job title
     * @param avatar   avatar URL
     */
    public static void identify(String email, String name, String company, String jobTitle, String avatar) {
        if (!isEnabled()) {
            throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        }

        if (email == null || email.isEmpty()) {
            throw new SDKInitException("identify() called with null or empty email. Call logout instead!");
        }

        if (name == null) {
            name = "";
        }

        datastore().login(email, name);
        // Login happens first, so the special attributes are stored for the identity just set.
        datastore().addSpecialAttributes(company, jobTitle, avatar);
    }

    protected static void init(BeaconDatastore beaconDatastore) {
        DATASTORE = beaconDatastore;
    }

    private void initDatastoreValues(Builder builder) {
        datastore().setBeaconId(builder.beaconId);
        datastore().setLogsEnabled(builder.logsEnabled);
    }

    /**
     * Check if Beacon has been enabled
     */
    public static boolean isEnabled() {
        // Before init this throws SDKInitException from datastore() rather than returning false;
        // after init it is false only while the stored Beacon ID is empty.
        return !datastore().getBeaconId().isEmpty();
    }

    /**
     * Entrypoint for beacon to know who the user is and have an identity
     *
     * @param email email
     *
     * @deprecated use identify(String email) instead
     */
    @Deprecated
    public static void login(String email) {
        identify(email, "");
    }

    /**
     * Entrypoint for beacon to know who the user is and have an identity
     *
     * @param email email
     * @param name  name
     *
     * @deprecated use identify(String email, String name) instead
     */
    @Deprecated
    public static void login(String email, String name) {
        identify(email, name);
    }

    public static void logout() {
        datastore().logout();
    }

    /**
     * Check if logs are enabled in the SDK
     */
    public static Boolean logsEnabled() {
        return datastore().getLogsEnabled();
    }

    public static Boolean messagingEnabled() {
        return datastore().getMessagingEnabled();
    }

    public static void prefilledFormReset() {
        datastore().clearPrefilledForm();
    }

    /**
     * Provide to the SDK a firebase token in order to receive push notifications
     *
     * @param token Firebase Cloud Messaging token
     */
    public static void setFirebaseCloudMessagingToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new SDKInitException("Firebase Token can't be null or empty");
        } else if (!token.equals(datastore().getPushToken())) {
            datastore().setPushTokenRegistered(false);
            datastore().setPushToken(token);
        }
    }


    public static Boolean previousMessagesEnabled() {
        return datastore().getEnablePreviousMessages();
    }

    /**
     * Remove Attribute
     *
     * @param key key
     * @return true if removed successfully
     */
    public static boolean removeAttribute(String key) {

        Map<String, String> userAttributes = datastore().getUserAttributes();
        // An absent key returns false and leaves the stored attributes untouched.
        if (userAttributes.containsKey(key)) {
            userAttributes.remove(key);
            datastore().setUserAttributes(userAttributes);

            return true;
        }

        return false;
    }

    public static void resetSuggestedArticlesOverrides() {
        // Stores an empty list, the same result as passing an empty list to
        // setOverrideSuggestedArticles.
        datastore().setSuggestionArticles(Collections.emptyList());
    }

    // Config Overrides

    public static void setConfigOverrides(BeaconConfigOverrides configOverrides) {
        datastore().setBeaconConfigOverrides(configOverrides);
    }

    public static void setOverrideChatEnabled(boolean isEnabled) {
        datastore().setOverrideChatEnabled(isEnabled);
    }


    public static void setOverrideDocsEnabled(boolean isEnabled) {
        datastore().setOverrideDocsEnabled(isEnabled);
    }

    public static void setOverrideMessagingEnabled(boolean isEnabled) {
        datastore().setOverrideMessagingEnabled(isEnabled);
    }


    /**
     * @param topArticleIds ids of the articles to suggest
     */
    public static void setOverrideSuggestedArticles(List<String> topArticleIds) {
        // Each id is wrapped as an id-only suggestion in the same order. An empty list stores no
        // suggestions.
        List<SuggestedArticle> articles = new ArrayList<>(topArticleIds.size());

        for (String topArticleId : topArticleIds) {
            articles.add(new SuggestedArticle.SuggestedArticleWithId(topArticleId));
        }

        datastore().setSuggestionArticles(articles);
    }

    /**
     * @param articlesOrLinks You can pass an article by Id or an {@link SuggestedArticle}
     */
    public static void setOverrideSuggestedArticlesOrLinks(List<SuggestedArticle> articlesOrLinks) {
        datastore().setSuggestionArticles(articlesOrLinks);
    }

    // Session Attributes

    /**
     * Set Session Attributes
     *
     * @param sessionAttributes a map of the session attribute that should be pre populated within
     *                          a session
     * @return true is set, false if we have go over the SERVER_LIMIT_OF_SESSION_ATTRIBUTES
     */
    public static boolean setSessionAttributes(Map<String, String> sessionAttributes) {
        // At most 20 entries are accepted. An accepted map
        // replaces the previous session attributes rather than merging with them.
        if (sessionAttributes.size() <= SERVER_LIMIT_OF_SESSION_ATTRIBUTES) {
            datastore().setSessionAttributes(sessionAttributes);
            return true;
        }

        return false;
    }

    public static void showPrefilledCustomFields(boolean showThoseFields) {
        datastore().setShowPrefilledCustomFields(showThoseFields);
    }

    /**
     * Get the currently set signature or empty if not set
     */
    public static String signature() {
        return datastore().getSignature();
    }

    /**
     * Check if user identity (email) is set
     */
    public static boolean userHasEmail() {
        return !datastore().getEmail().isEmpty();
    }

    /**
     * Get the SDK version
     */
    public static String version() {
        return BuildConfig.VERSION_NAME;
    }


    /** Use the Builder to customise the Beacon configuration */
    public static final class Builder {

        private boolean logsEnabled = false;
        private String beaconId = "";
        private Context context;

        public Builder() {
        }

        public Builder withBeaconId(String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Beacon build() {
            // The datastore is created only once, on the first build that has a context. Later
            // builds reuse it even if given another context. Building without a context before any
            // datastore exists fails in the constructor, because datastore() throws.
            if (context != null && DATASTORE == null) {
                init(BeaconInitProvider.Companion.initDataStore(context));
            }

            return new Beacon(this);
        }

        public Builder withContext(Context context) {
            // Only the application context is kept, so the builder holds no reference to an
            // Activity or other short-lived context.
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }
    }
}
