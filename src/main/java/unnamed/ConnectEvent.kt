/*
 * An empty marker interface that declares no members or methods.
 */
package unnamed

interface ConnectEvent
