/*
 * Declares a connector that accepts requests, reports a state and handles events, with plans that
 * each carry one request and may name a next plan, a result or a failure.
 */
package unnamed

/**
 * Connects requests by way of [ConnectPlan]s.
 */
internal interface Connector {
    fun accept(request: ConnectRequest): Boolean

    fun getState(): ConnectState

    fun handle(event: ConnectEvent): Boolean

    /**
     * One attempt at a connection.
     */
    interface ConnectPlan {
        fun getRequest(): ConnectRequest

        fun isReady(): Boolean

        fun getNextPlan(): ConnectPlan?

        fun getResult(): ConnectResult?

        fun cancel()

        fun getFailure(): ConnectResult?
    }

    /**
     * The next plan and throwable both default to null.
     */
    data class ConnectResult(
        val plan: ConnectPlan,
        val nextPlan: ConnectPlan? = null,
        val throwable: Throwable? = null
    )
}
