/*
 * Base class for screen tests: each test gets a new StubBeaconServer, Beacon built with BEACON_ID,
 * and helpers to pump the main looper and find views. The server is made with the test instance
 * and closed, together with Koin, after each test. waitFor is how tests wait on background work,
 * since results reach views only through the main looper.
 */
package com.melvinia.beacon

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.melvinia.beacon.stubs.StubBeaconServer
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A started Beacon against a fresh stand-in server, for the screens' tests.
 */
abstract class ScreenTest {
    protected val server = StubBeaconServer.start()
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun startBeacon() {
        // FileProvider keeps each authority's root of the first app it met; every test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Auto-init runs first, as at app start, and then the builder sets the beacon id.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        Beacon.Builder().withBeaconId(BEACON_ID).withContext(app).build()
    }

    @After
    fun stopBeacon() {
        server.close()
        stopKoin()
    }

    /** Runs the main looper until the background work has given what the condition waits for. */
    protected fun waitFor(condition: () -> Boolean) {
        // Gives up after five seconds, so a load that never lands fails the test instead of
        // blocking it.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs queued main-thread tasks so posted results reach the views before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Non-null lookups: a missing view fails at once with a NullPointerException.
     */
    protected fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    protected fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    companion object {
        const val BEACON_ID = "beacon-1"
    }
}
