/*
 * Checks CounterEmitter against a real EventHub. The id is stored in the ref before the action
 * runs. A failing action still uses up an id. A call passed false sends nothing but still takes an
 * id, so the next event received carries id 4.
 */
package app.counter

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class CounterEmitterTest {
    @Test
    fun emitsTheIdFromTheSharedCounter() = runBlocking {
        val hub = EventHub()
        val ref = Ref.IntRef()
        val emit = CounterEmitter(hub)
        emit({ assertEquals(1, ref.element) }, ref, "a", true)
        assertEquals(CounterEvent("a".hashCode(), 1, "a"), hub.channel.receive())
        // The action's exception reaches the caller, yet the counter stays advanced to 2.
        assertThrows(IllegalStateException::class.java) { runBlocking { emit({ error("fails") }, ref, "b", true) } }
        assertEquals(2, ref.element)
        emit({}, ref, null, false)
        emit({}, ref, null, true)
        assertEquals(CounterEvent(0, 4, null), hub.channel.receive())
    }
}
