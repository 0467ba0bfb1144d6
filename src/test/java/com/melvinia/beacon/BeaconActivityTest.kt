/*
 * Checks that BeaconActivity picks the first screen from the served config's docsEnabled flag, and
 * refuses to open once Beacon's setup is dropped. Each run stores a config in StubBeaconServer and
 * calls open. It then builds BeaconActivity from the intent open left in the application's
 * started-activity queue. After waiting for it to finish, it reads the class of the activity it
 * started.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconActivityTest : ScreenTest() {

    /** The screen the UI opened, once BeaconActivity finished. */
    private fun openUi(config: String): String? {
        server.putConfig(BEACON_ID, config)
        BeaconActivity.open(app)
        val activity = Robolectric.buildActivity(BeaconActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun opensHomeWhenDocsAreEnabled() {
        assertEquals(HomeActivity::class.java.name, openUi("""{"docsEnabled":true}"""))
        // Exactly one request follows the first open: the config fetch for this beacon.
        assertEquals("GET /beacons/$BEACON_ID", server.requests.single())
        assertEquals(SendMessageActivity::class.java.name, openUi("""{"docsEnabled":false}"""))
        Beacon.init(null)
        assertThrows(SDKInitException::class.java) { BeaconActivity.open(app) }
    }
}
