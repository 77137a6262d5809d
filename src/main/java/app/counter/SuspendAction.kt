/*
 * Declares a suspending callback over an untyped payload; as a fun interface it can be written as
 * a lambda.
 */
package app.counter

fun interface SuspendAction {
    suspend operator fun invoke(payload: Any?)
}
