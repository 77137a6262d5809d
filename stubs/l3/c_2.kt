// Stand-in for the host's pair type: Kotlin's Pair.
package l3

typealias c_2<A, B> = Pair<A, B>
