// Stand-in for the host's lifecycle contract that CombinedHandler names.
package lifecycle

interface Lifecycle : r2.b_2
