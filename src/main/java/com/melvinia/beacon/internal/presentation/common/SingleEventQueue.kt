/*
 * Keeps events in a thread-safe queue and uses a LiveData of Unit only as a wake-up signal.
 * Several posts that merge into one notification therefore still deliver every event.
 */
package com.melvinia.beacon.internal.presentation.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Events wait here until an observer takes them, and each is delivered once.
 */
internal class SingleEventQueue<T> {
    private val events = ConcurrentLinkedQueue<T>()
    private val pending = MutableLiveData<Unit>()

    /** From any thread. */
    fun postEvent(event: T) {
        events.add(event)
        pending.postValue(Unit)
    }

    /** On the main thread; an active observer gets it at once. */
    fun setEvent(event: T) {
        events.add(event)
        pending.value = Unit
    }

    fun observe(owner: LifecycleOwner, onEvent: (T) -> Unit) {
        // Drains the queue until poll returns null; with two observers, the first one to run takes
        // every event.
        pending.observe(owner) { generateSequence { events.poll() }.forEach(onEvent) }
    }
}
