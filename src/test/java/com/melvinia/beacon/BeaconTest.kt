/*
 * Exercises Beacon's static API under Robolectric: setup, identity, attribute limits, form
 * prefill, config overrides, suggestions, push token and clearing. BeaconInitProvider runs before
 * each test, as at app start, so Beacon exists without a beacon id until build sets one. Koin is
 * stopped after each test so no container is left for the next one. Several checks read through a
 * new PreferencesBeaconDatastore, showing the values can be read back by a separate datastore
 * instance.
 */
package com.melvinia.beacon

import com.melvinia.beacon.data.local.store.repository.DataRepository
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.stubs.StubBeaconServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun autoInit() {
        // Runs the provider's auto-init, so the first assert in initialises sees Beacon present
        // but not enabled.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Builds Beacon with the given id, the test context and logs on; the id defaults to the one
     * most tests use.
     */
    private fun build(id: String = "beacon-1") = Beacon.Builder().withBeaconId(id).withContext(context).withLogsEnabled(true).build()

    @Test
    fun initialises() {
        assertFalse("auto-init ran, no id yet", Beacon.isEnabled())
        build()
        assertTrue(Beacon.isEnabled())
        assertEquals("beacon-1", Beacon.beaconId())
        assertTrue(Beacon.logsEnabled())
        // An empty beacon id is rejected at build time.
        assertThrows(SDKInitException::class.java) { Beacon.Builder().withBeaconId("").withContext(context).build() }
        // After init(null), even isEnabled throws instead of returning false.
        Beacon.init(null)
        assertThrows(SDKInitException::class.java) { Beacon.isEnabled() }
    }

    @Test
    fun identifiesAndForgetsTheUser() {
        // identify needs a beacon id, even though auto-init has already run.
        assertThrows("no beacon id yet", SDKInitException::class.java) { Beacon.identify("a@b.c") }
        build()
        // email throws while no user is identified, and identify rejects an empty email.
        assertThrows(SDKInitException::class.java) { Beacon.email() }
        assertThrows(SDKInitException::class.java) { Beacon.identify("") }
        Beacon.identify("ann@example.com", "Ann", "Acme", "CTO", "https://a/ann.png")
        assertEquals("ann@example.com", Beacon.email())
        assertTrue(Beacon.userHasEmail())
        // No signature was given, so it reads as empty and the auth type is BASIC; after logout
        // the type becomes ANONYMOUS.
        assertEquals("", Beacon.signature())
        assertEquals("BASIC", Beacon.authType().name)
        assertEquals("Acme", Beacon.datastore().beaconUser!!.company)
        Beacon.logout()
        assertFalse(Beacon.userHasEmail())
        assertEquals("ANONYMOUS", Beacon.authType().name)
        // login stores the email as identify does, and a fresh datastore reads it back.
        Beacon.login("bob@example.com")
        assertEquals("bob@example.com", PreferencesBeaconDatastore(context).email)
    }

    @Test
    fun keepsAttributesWithinTheirLimits() {
        build()
        // Thirty attributes fit; the thirty-first returns false and is not added.
        repeat(30) { assertTrue(Beacon.addAttributeWithKey("k$it", "v")) }
        assertFalse(Beacon.addAttributeWithKey("k30", "v"))
        // Removing returns whether the key existed, so a second remove of k0 gives false and 29
        // entries remain.
        assertTrue(Beacon.removeAttribute("k0"))
        assertFalse(Beacon.removeAttribute("k0"))
        assertEquals(29, PreferencesBeaconDatastore(context).userAttributes!!.size)
        Beacon.clearAttributes()
        assertTrue(Beacon.datastore().userAttributes!!.isEmpty())

        // Session attributes are set as a whole map: 20 entries pass, 21 are refused, and the
        // earlier 20 stay.
        assertTrue(Beacon.setSessionAttributes((1..20).associate { "s$it" to "v" }))
        assertFalse(Beacon.setSessionAttributes((1..21).associate { "s$it" to "v" }))
        assertEquals(20, Beacon.datastore().sessionAttributes!!.size)
    }

    @Test
    fun prefillsTheContactForm() {
        build()
        // Custom field values are keyed by field id, here field 1.
        val form = PreFilledForm("Ann", "Hello", "Body", mapOf(1 to "x"), "ann@example.com")
        Beacon.addPreFilledForm(form)
        Beacon.showPrefilledCustomFields(true)
        val datastore = PreferencesBeaconDatastore(context)
        assertEquals(form, datastore.preFilledForm)
        assertTrue(datastore.showPrefilledCustomFields)
        // A draft is stored so contactFormReset has something to clear; the two resets clear the
        // draft and the prefill separately.
        datastore.contactFormDraft = form
        Beacon.contactFormReset()
        Beacon.prefilledFormReset()
        assertEquals(null, datastore.contactFormDraft)
        assertEquals(null, datastore.preFilledForm)
    }

    @Test
    fun readsTheConfigWithOverrides() {
        build("beacon-9")
        // use closes the server even when an assert inside fails.
        StubBeaconServer.start().use { server ->
            server.putConfig("beacon-9", """{"docsEnabled":true,"messagingEnabled":true,"chatEnabled":false,
                "enablePreviousMessages":true,"color":"#123456","chat":{"emailTranscriptEnabled":true}}""")
            // Loads the config through the DataRepository Koin holds; afterwards the datastore's
            // chat settings and the feature flags reflect the served JSON.
            val config = KoinContextHandler.get().get<DataRepository>().loadConfig()!!
            assertEquals("#123456", config.color)
            assertTrue(Beacon.datastore().chatConfig.emailTranscriptEnabled)
            // Without overrides, docs, messaging, chat and previous messages equal the served
            // values true, true, false, true.
            assertEquals(listOf(true, true, false, true),
                listOf(Beacon.docsEnabled(), Beacon.messagingEnabled(), Beacon.chatEnabled(), Beacon.previousMessagesEnabled()))

            // Null fields in the overrides object keep served values, and the single-flag setters
            // then replace docs and messaging, giving false, false, true, false.
            Beacon.setConfigOverrides(BeaconConfigOverrides(chatEnabled = true, enablePreviousMessages = false, color = "#000000"))
            Beacon.setOverrideDocsEnabled(false)
            Beacon.setOverrideMessagingEnabled(false)
            assertEquals(listOf(false, false, true, false),
                listOf(Beacon.docsEnabled(), Beacon.messagingEnabled(), Beacon.chatEnabled(), Beacon.previousMessagesEnabled()))
            // A single-flag setter called after the object still wins, and the new chat value
            // reaches preferences.
            Beacon.setOverrideChatEnabled(false)
            assertFalse(PreferencesBeaconDatastore(context).chatEnabled)
            // configWithOverrides carries the overridden color, not the served one.
            assertEquals("#000000", Beacon.datastore().configWithOverrides!!.color)

            // With the server answering 500, loadConfig throws an IOException instead of
            // returning.
            server.failWith = 500
            assertThrows(java.io.IOException::class.java) { KoinContextHandler.get().get<DataRepository>().loadConfig() }
        }
    }

    @Test
    fun keepsSuggestionsTokenAndClears() {
        build()
        // Plain ids become SuggestedArticleWithId entries, kept in the given order.
        Beacon.setOverrideSuggestedArticles(listOf("a1", "a2"))
        assertEquals(listOf(SuggestedArticle.SuggestedArticleWithId("a1"), SuggestedArticle.SuggestedArticleWithId("a2")),
            PreferencesBeaconDatastore(context).suggestionArticles)
        // The mixed setter replaces the earlier list rather than appending, so one entry remains.
        Beacon.setOverrideSuggestedArticlesOrLinks(listOf(SuggestedArticle.SuggestedLink("Docs", "https://d")))
        assertEquals(1, Beacon.datastore().suggestionArticles!!.size)
        // Resetting leaves an empty list, not null.
        Beacon.resetSuggestedArticlesOverrides()
        assertTrue(Beacon.datastore().suggestionArticles!!.isEmpty())

        // An empty token is rejected.
        assertThrows(SDKInitException::class.java) { Beacon.setFirebaseCloudMessagingToken("") }
        Beacon.setFirebaseCloudMessagingToken("t1")
        Beacon.datastore().pushTokenRegistered = true
        // Sending the same token again keeps pushTokenRegistered; a different token clears it.
        Beacon.setFirebaseCloudMessagingToken("t1")
        assertTrue(Beacon.datastore().pushTokenRegistered)
        Beacon.setFirebaseCloudMessagingToken("t2")
        assertFalse(Beacon.datastore().pushTokenRegistered)

        // clear drops the setup and the user but keeps the install id, read back through a fresh
        // datastore.
        val installId = Beacon.datastore().installId
        Beacon.identify("ann@example.com")
        Beacon.clear()
        assertFalse(Beacon.isEnabled())
        assertFalse(Beacon.userHasEmail())
        assertEquals(installId, PreferencesBeaconDatastore(context).installId)
        assertEquals("2.2.2", Beacon.version())
    }
}
