// Stand-ins for the host's method calls: s_2 handles q_2 and answers through t_2 (a result, b error,
// c not implemented).
package A2

interface s_2 {
    fun onMethodCall(call: q_2, result: t_2)
}

class q_2(@JvmField val a: String, private val arguments: Map<String, Any?>) {
    fun a(key: String) = arguments[key]
}

interface t_2 {
    fun a(result: Any?)

    fun b(code: String, message: String?, details: Any?)

    fun c()
}
