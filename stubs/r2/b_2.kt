// Stand-in for the host's engine lifecycle listener: a() before a restart, b() when destroyed.
package r2

interface b_2 {
    fun a()

    fun b()
}
