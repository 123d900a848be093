package app.giraffe8913.mediasource.security

/**
 * 어댑터별 대상 엔드포인트 grant 제공자.
 */
interface GrantStore {

    /** 어댑터 [adapterId] 에 부여된 grant 목록. */
    fun grantsOf(adapterId: String): List<NetworkGrant>
}
