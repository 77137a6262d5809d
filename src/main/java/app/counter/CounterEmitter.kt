package app.counter

import kotlin.jvm.internal.Ref

class CounterEmitter(
    private val bus: EventHub
) {
    suspend operator fun invoke(action: SuspendAction, counterRef: Ref.IntRef, payload: Any?, notifyOnEmit: Boolean) {
        val state = bus.currentState()
        // The next id comes from the hub's shared counter and is kept in the caller's ref.
        val id = state.idCounter.value.incrementAndGet()
        // Set before the action runs, so the ref holds the id even if the action throws.
        counterRef.element = id
        action.invoke(payload)
        if (notifyOnEmit) {
            // Sends the ref's value rather than id; a null payload hashes to 0.
            bus.channel.send(CounterEvent(payload?.hashCode() ?: 0, counterRef.element, payload))
        }
    }
}
