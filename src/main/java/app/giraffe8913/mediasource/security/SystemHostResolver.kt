/*
 * Resolves a host name to address strings by running a blocking lookup on a separate executor and
 * waiting for it from a coroutine, with a bound on how long it waits. resolve normalizes the host
 * and submits the lookup, then waits on the dispatcher. Every failure path cancels the future: a
 * timeout throws DnsTimeoutException, a lookup that throws yields an empty list, and an executor
 * rejection becomes IOException.
 */
package app.giraffe8913.mediasource.security

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class SystemHostResolver(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MS,
    private val executor: ExecutorService = defaultExecutor(),
    private val lookup: (String) -> List<String> = ::systemLookup,
) : HostResolver {
    override suspend fun resolve(host: String): List<String> {
        val normalizedHost = normalizeHost(host)
        val future = submit(normalizedHost)
        return try {
            // The coroutine timeout leaves a small margin over the blocking get's own timeout.
            withTimeoutOrNull(timeoutMillis + OVERHEAD_MS) {
                runInterruptible(dispatcher) {
                    // The blocking get times out first, so with the defaults TimeoutException
                    // normally comes at 5000 ms, before the 5200 ms coroutine limit.
                    future.get(timeoutMillis, TimeUnit.MILLISECONDS)
                }
            } ?: run {
                // A null result here means only the coroutine timeout fired, because the get never
                // returns null.
                future.cancel(true)
                throw DnsTimeoutException(normalizedHost, timeoutMillis)
            }
        } catch (_: ExecutionException) {
            future.cancel(true)
            // Any exception thrown inside lookup is reported as no addresses rather than as an
            // error.
            emptyList()
        } catch (_: TimeoutException) {
            future.cancel(true)
            throw DnsTimeoutException(normalizedHost, timeoutMillis)
        } catch (cancellation: CancellationException) {
            future.cancel(true)
            throw cancellation
        }
    }

    private fun submit(host: String): Future<List<String>> =
        try {
            executor.submit(Callable<List<String>> { lookup(host) })
        } catch (rejected: RejectedExecutionException) {
            throw IOException("DNS_EXECUTOR_REJECTED: $host", rejected)
        }

    companion object {
        const val DEFAULT_TIMEOUT_MS: Long = 5_000
        private const val OVERHEAD_MS: Long = 200

        /**
         * Surrounding brackets and all trailing dots are removed after IpAddress.normalize runs.
         */
        fun normalizeHost(host: String): String =
            IpAddress
                .normalize(host)
                .removeSurrounding("[", "]")
                .trimEnd('.')

        private fun systemLookup(host: String): List<String> =
            try {
                InetAddress.getAllByName(host)
                    .mapNotNull { address -> address.hostAddress }
                    .map { address -> IpAddress.normalize(address) }
                    .distinct()
            } catch (_: UnknownHostException) {
                emptyList()
            }

        /**
         * Daemon threads keep a stuck lookup from holding the JVM open.
         */
        private fun defaultExecutor(): ExecutorService =
            Executors.newCachedThreadPool { runnable ->
                Thread(runnable, "mediasource-dns").apply { isDaemon = true }
            }
    }
}
