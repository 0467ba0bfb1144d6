package com.melvinia.beacon.example

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.stubs.StubBeaconServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
        Beacon.Builder().withBeaconId("example-beacon").withContext(RuntimeEnvironment.getApplication()).build()
        Beacon.identify("ann@example.com", "Ann")
        Beacon.addAttributeWithKey("plan", "pro")
        println("beacon ${Beacon.beaconId()}, user ${Beacon.email()}, attribute added again: ${Beacon.addAttributeWithKey("plan", "team")}")
    }
}
