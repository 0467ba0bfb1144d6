/*
 * Walks through what a host app does: build Beacon for a beacon id, identify a user, add an
 * attribute, then open the UI and print which screen it reached. The config is put into
 * StubBeaconServer before building, so the first fetch finds it. Results are printed rather than
 * asserted, so the run reads as a usage sample. The server and Koin are shut down after the run,
 * as in the other tests.
 */
package com.melvinia.beacon.example

import android.os.Looper
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconActivity
import com.melvinia.beacon.stubs.StubBeaconServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a host app does with Beacon, run under Robolectric against the stand-in server:
 * mvn -B -ntp test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    private val server = StubBeaconServer.start()

    @After
    fun tearDown() {
        server.close()
        stopKoin()
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        server.putConfig("example-beacon", """{"docsEnabled":true}""")
        Beacon.Builder().withBeaconId("example-beacon").withContext(context).build()
        Beacon.identify("ann@example.com", "Ann")
        Beacon.addAttributeWithKey("plan", "pro")
        // The second call reuses the key plan, so the printed value shows what addAttributeWithKey
        // returns for a key already present.
        println("beacon ${Beacon.beaconId()}, user ${Beacon.email()}, attribute added again: ${Beacon.addAttributeWithKey("plan", "team")}")

        BeaconActivity.open(context)
        // Robolectric runs the activity the call started until it has opened the first screen.
        val start = Robolectric.buildActivity(BeaconActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // Advances the main looper in 10 ms steps until BeaconActivity finishes, having started
        // the next screen.
        while (!start.isFinishing) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // Prints only the simple class name of the screen that was started.
        println("opened ${shadowOf(start).nextStartedActivity.component?.className?.substringAfterLast('.')}")
    }
}
