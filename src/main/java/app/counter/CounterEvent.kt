/*
 * Holds one emitted event; the tests expect the payload's hash code (0 for null) and a counter id.
 */
package app.counter

data class CounterEvent(
    val hash: Int,
    val id: Int,
    val payload: Any?,
)
