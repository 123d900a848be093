package app.giraffe8913.mediasource.security

/**
 * An `adapter<->IP` binding: the set of addresses an adapter may be contacted on.
 *
 * Pure — no `android.*`.
 */
data class IpBinding(
    val adapterId: String,
    val host: String,
    val port: Int,
    /** The adapter's full bound-address set. */
    val allowedIps: List<String>,
    /** Additional peer addresses granted to this adapter. */
    val grantedPeerIps: List<String> = emptyList(),
) {
    /**
     * The adapter's normalized [IpAddress] peer set — its own IPs plus granted
     * peers, without empty entries or duplicates.
     */
    val peers: List<String>
        get() = (allowedIps + grantedPeerIps)
            .map { IpAddress.normalize(it) }
            .filter { it.isNotEmpty() }
            .distinct()
}
