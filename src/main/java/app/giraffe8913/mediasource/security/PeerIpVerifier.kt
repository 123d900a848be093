/*
 * Once OkHttp has connected, checks that the remote address is among the expected IPs and cancels
 * the call if it is not, storing the mismatch text in the shared reference for later reading.
 */
package app.giraffe8913.mediasource.security

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Protocol

/**
 * OkHttp [EventListener]：连接建立后检查远端 IP；若不在预期列表内，
 * 记录到 [lastMismatch] 并取消该 Call。
 */
class PeerIpVerifier(
    private val expectedIps: List<String>,
    private val lastMismatch: AtomicReference<String?>,
) : EventListener() {
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        val peer = inetSocketAddress.address?.hostAddress ?: return
        if (!isPeerAllowed(expectedIps, peer)) {
            lastMismatch.set("${IpAddress.normalize(call.request().url.host)} peer=$peer expected=$expectedIps")
            call.cancel()
        }
    }

    companion object {
        /**
         * 判定规整后的 [peer] 是否与 [pinned] 中任一地址规整后相同。
         */
        fun isPeerAllowed(pinned: List<String>, peer: String): Boolean {
            val p = IpCanon.of(peer)
            // Both sides pass through IpCanon.of, so different spellings of one address compare
            // equal; an empty pinned list allows no peer.
            return pinned.any { IpCanon.of(it) == p }
        }
    }
}
