package app.giraffe8913.mediasource.security

/** [HostPolicy.resolveAndCheck] 판정 결과. */
sealed interface HostDecision {

    /** 접속 허용 — [binding] 으로 IP 고정. */
    data class Allow(val binding: IpBinding) : HostDecision

    /** 접속 거부 — [code] 가 사유 코드, [reason] 은 사람이 읽는 설명. */
    data class Deny(val code: DenyCode, val reason: String) : HostDecision
}
