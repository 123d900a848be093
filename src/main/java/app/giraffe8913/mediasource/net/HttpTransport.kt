package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.model.Outcome

/**
 * The single egress point for every HTTP call.
 *
 * **Materialised-only.** [execute] always buffers the full body into an
 * [HttpResponse].
 */
interface HttpTransport {
    /**
     * Issue [request] under [policy] and return the materialised response.
     *
     * Failure mapping:
     *  - timeouts          -> [app.giraffe8913.mediasource.model.ErrorCode.TIMEOUT]
     *  - IO/connect errors -> [app.giraffe8913.mediasource.model.ErrorCode.NETWORK]
     *  - body over cap     -> [app.giraffe8913.mediasource.model.ErrorCode.PARSE_ERROR]
     *                         with reason `RESPONSE_TOO_LARGE`
     *  - redirect hit with `mapRedirectAsError` on -> NETWORK `REDIRECT_DISABLED`
     */
    suspend fun execute(
        request: HttpRequest,
        policy: RequestPolicy = RequestPolicy.DEFAULT,
    ): Outcome<HttpResponse>
}
