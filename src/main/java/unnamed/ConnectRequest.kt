/*
 * An empty interface with no members, used here only as a type.
 */
package unnamed

interface ConnectRequest
