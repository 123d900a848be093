/*
 * Implementations turn a host name into the address strings that decide receives as resolvedIps.
 */
package app.giraffe8913.mediasource.security

/**
 * DNS resolution boundary. The policy rules consume resolved addresses only
 * through this interface so they stay pure and unit-testable.
 */
interface HostResolver {
    @Throws(DnsTimeoutException::class)
    suspend fun resolve(host: String): List<String>
}
