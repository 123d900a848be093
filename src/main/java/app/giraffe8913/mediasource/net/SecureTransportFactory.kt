/*
 * Builds transports that differ only in Adapter id. All of them get the same host policy, PinTable
 * and base OkHttp client, so pin state is shared across Adapters and can be cleared per Adapter.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.PinTable

import okhttp3.OkHttpClient

/**
 * Mints one per-Adapter [SecureHttpTransport]; all of them share the same
 * [PinTable] and base client.
 */
class SecureTransportFactory(
    private val hostPolicy: HostPolicy,
    private val pins: PinTable = PinTable(),
    private val baseClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * Each call returns a new instance that uses the default limit of three redirects.
     */
    fun forAdapter(adapterId: String): HttpTransport =
        SecureHttpTransport(adapterId, hostPolicy, pins, baseClient)

    /** Drops the Adapter's live pins. */
    fun releaseAdapter(adapterId: String) {
        pins.releaseAll(adapterId)
    }
}
