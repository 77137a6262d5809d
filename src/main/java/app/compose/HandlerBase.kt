/*
 * Declares the host-call handler type as a plain extension of A2.s_2's onMethodCall.
 */
package app.compose

interface HandlerBase : A2.s_2
