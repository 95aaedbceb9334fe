/*
 * An empty interface; it declares no properties, members or methods.
 */
package unnamed

interface ConnectState
