/*
 * Pairs an unbounded event channel, where sends never suspend, with one State whose AtomicInteger
 * id counter is already created; currentState always returns that same State.
 */
package app.counter

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel

class EventHub {
    val channel = Channel<CounterEvent>(Channel.UNLIMITED)
    private val state = State(lazyOf(AtomicInteger()))

    fun currentState() = state

    class State(val idCounter: Lazy<AtomicInteger>)
}
