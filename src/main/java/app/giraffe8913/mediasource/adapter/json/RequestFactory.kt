/*
 * Builds an HttpRequest from an endpoint spec, a resolved URL and template values. build renders
 * the headers first, then maps the endpoint method to a verb, and for non-GET verbs encodes a body
 * according to the endpoint's encoding. Every step returns an Outcome, and the first error is
 * returned at once, so no later step runs after a failed one.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.AbsoluteUrl
import app.giraffe8913.mediasource.net.HttpBody
import app.giraffe8913.mediasource.net.HttpRequest
import app.giraffe8913.mediasource.net.HttpVerb

import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Turns an endpoint spec into an [HttpRequest]: rendered headers plus, for
 * non-GET methods, an encoded body.
 */
object RequestFactory {
    /**
     * Names are compared in lower case, and any merged header matching one is dropped before
     * rendering, so a spec or override can never send these.
     */
    val FORBIDDEN_HEADERS = setOf(
        "host",
        "content-length",
        "connection",
        "proxy-connection",
        "transfer-encoding",
        "upgrade",
        "expect",
        "te",
        "trailer",
    )

    /**
     * Builds the request for [endpoint] at [url], using [defaults] plus
     * [overrideHeaders] when given (else the merged [HeaderMerger.forEndpoint]
     * headers) and dropping forbidden headers.
     */
    fun build(
        spec: AdapterSpec,
        endpoint: EndpointSpec,
        url: AbsoluteUrl,
        values: Map<String, Any?>,
        defaults: Map<String, String> = emptyMap(),
        overrideHeaders: Map<String, String>? = null,
    ): Outcome<HttpRequest> {
        val headers = buildHeaders(spec, endpoint, values, defaults, overrideHeaders)
        // Returns the first header render error before any verb or body is considered.
        headers.errorOrNull()?.let { return it }

        val verb = when (endpoint.method) {
            HttpMethod.GET -> HttpVerb.GET
            HttpMethod.POST -> HttpVerb.POST
        }
        // GET never carries a body, but POST always gets one, even when the endpoint declares no
        // body encoding.
        val body: HttpBody? =
            if (verb == HttpVerb.GET) {
                null
            } else {
                val built = buildBody(endpoint, values)
                built.errorOrNull()?.let { return it }
                built.valueOrThrow()
            }

        return Outcome.Ok(HttpRequest(verb, url.href, headers.valueOrThrow(), body))
    }

    private fun buildHeaders(
        spec: AdapterSpec,
        endpoint: EndpointSpec,
        values: Map<String, Any?>,
        defaults: Map<String, String>,
        overrideHeaders: Map<String, String>?,
    ): Outcome<Map<String, String>> {
        val merged = LinkedHashMap<String, String>()
        // Defaults go in first so that a same-named key from the override or endpoint headers
        // replaces them; keys are case-sensitive here, so "Accept" and "accept" would both
        // survive.
        merged.putAll(defaults)
        merged.putAll(overrideHeaders ?: HeaderMerger.forEndpoint(spec, endpoint))

        val out = LinkedHashMap<String, String>(merged.size)
        for ((name, template) in merged) {
            // Filtering happens before rendering, so a forbidden header's template is never
            // evaluated and cannot fail the request.
            if (name.lowercase(Locale.ROOT) in FORBIDDEN_HEADERS) continue
            // Each value is rendered with HEADER escaping, and one failed render aborts the whole
            // header map.
            val rendered = Template.render(template, values, EscapeMode.HEADER)
            rendered.errorOrNull()?.let { return it }
            out[name] = rendered.valueOrThrow()
        }
        return Outcome.Ok(out)
    }

    private fun buildBody(endpoint: EndpointSpec, values: Map<String, Any?>): Outcome<HttpBody> {
        return when (endpoint.encoding) {
            BodyEncoding.JSON -> {
                val assembled = ParamAssembler.assembleBody(endpoint.body, values)
                assembled.errorOrNull()?.let { return it }
                // JSON bodies come from assembleBody, are serialized through org.json's JSONObject
                // and are sent as UTF-8.
                val json = JSONObject(assembled.valueOrThrow()).toString()
                Outcome.Ok(HttpBody.utf8("application/json; charset=UTF-8", json))
            }
            // A missing encoding falls back to form encoding, and QUERY is also sent as a form
            // body here.
            null, BodyEncoding.FORM, BodyEncoding.QUERY -> {
                val assembled = ParamAssembler.assemble(endpoint.body, values)
                assembled.errorOrNull()?.let { return it }
                // Pairs are joined as k=v with '&' and no escaping at this step, so {a=1, b=2}
                // becomes a=1&b=2.
                val form = assembled.valueOrThrow().entries.joinToString("&") { (k, v) -> "$k=$v" }
                Outcome.Ok(HttpBody.ascii("application/x-www-form-urlencoded; charset=UTF-8", form))
            }
        }
    }
}
