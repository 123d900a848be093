package app.giraffe8913.mediasource.security

/**
 * 사용자 차단 리스트 — host 단위로 동작한다.
 *
 * 차단 리스트에 있는 호스트는 DNS 해석 전에 즉시 거부되며, 어댑터 단위 grant 가 있어도 거부된다.
 */
interface BlockList {
    /** [host] 가 사용자 차단 리스트에 있으면 `true` (즉 접속 거부). */
    fun isBlocked(host: String): Boolean
}
